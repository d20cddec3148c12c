// Stand-in for Google Mobile Ads' AdListener (com.google.android.gms.ads), a plain stand-in
// written for this project, with only the callbacks the app overrides.
package com.google.android.gms.ads;

public class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
