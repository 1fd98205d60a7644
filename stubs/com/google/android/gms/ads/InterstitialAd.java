// Stand-in for Google Mobile Ads' InterstitialAd (play-services-ads): this build shows no ads, so the
// full-screen ad the launcher declares is a plain class with nothing in it.
package com.google.android.gms.ads;

public class InterstitialAd {
}
