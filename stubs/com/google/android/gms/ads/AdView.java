// Stand-in for Google Mobile Ads' AdView (play-services-ads): this build shows no ads, so the banner view
// the launcher declares is a plain class with nothing in it.
package com.google.android.gms.ads;

public class AdView {
}
