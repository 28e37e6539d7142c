// Stand-in for the interstitial ad service: there is no ad network here, so no ad is ever loaded
// and showInterstitialAd returns false (the caller then goes on by itself).
package com.dortedor.app.utils

import android.app.Activity

object AdManager {
    fun preloadInterstitialAd(activity: Activity) {}

    /** Would call onAdDismissed after showing an ad; with no ad it returns false and never calls it. */
    fun showInterstitialAd(activity: Activity, onAdDismissed: () -> Unit): Boolean = false
}
