// Stand-in for Google Mobile Ads' AdRequest (play-services-ads): this build shows no ads, so no request is
// ever built or sent.
package com.google.android.gms.ads;

public class AdRequest {
}
