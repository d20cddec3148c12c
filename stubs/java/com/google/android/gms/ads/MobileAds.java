// Stand-in for Google Mobile Ads' MobileAds (com.google.android.gms.ads), a plain stand-in of
// the ad service written for this project, with only the member the app calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {

    private static final String TAG = "MobileAds";

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
        Log.i(TAG, "initialize " + applicationId);
    }
}
