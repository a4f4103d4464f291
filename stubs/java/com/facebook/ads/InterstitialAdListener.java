// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), which no registry serves:
// the listener of an interstitial ad. a(Ad) is called when an ad has loaded, onError when loading
// failed; b..e(Ad) are the SDK's other callbacks, which this stand-in never calls.
package com.facebook.ads;

public interface InterstitialAdListener {

    void a(Ad ad);

    void onError(Ad ad, AdError adError);

    void b(Ad ad);

    void c(Ad ad);

    void d(Ad ad);

    void e(Ad ad);
}
