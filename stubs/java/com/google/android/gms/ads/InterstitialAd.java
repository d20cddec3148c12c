// Stand-in for Google Mobile Ads' InterstitialAd (com.google.android.gms.ads), a plain stand-in
// of the ad service written for this project, with only the members the app calls: loading
// posts onAdLoaded() on the main looper (onAdFailedToLoad(loadError) once a test sets loadError),
// and a shown ad closes at once (onAdClosed() posted).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {

    private static final String TAG = "InterstitialAd";

    /** The error code loads fail with (3: no fill), set by a test; -1, loads succeed. */
    public static int loadError = -1;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        Log.i(TAG, "loadAd " + adUnitId);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null && loadError >= 0) {
                    adListener.onAdFailedToLoad(loadError);
                } else if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    public void show() {
        Log.i(TAG, "show " + adUnitId);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdClosed();
                }
            }
        });
    }
}
