// Stand-in for the ads SDK's rewarded video types (see ../Ads.kt): only what the app calls.
package com.google.android.gms.ads.reward

import com.google.android.gms.ads.AdRequest

interface RewardItem {
    val type: String
    val amount: Int
}

interface RewardedVideoAd {
    val isLoaded: Boolean
    fun setRewardedVideoAdListener(listener: RewardedVideoAdListener)
    fun loadAd(adUnitId: String, request: AdRequest)
    fun show()
}

interface RewardedVideoAdListener {
    fun onRewarded(reward: RewardItem)
    fun onRewardedVideoAdLeftApplication()
    fun onRewardedVideoAdClosed()
    fun onRewardedVideoAdFailedToLoad(errorCode: Int)
    fun onRewardedVideoAdLoaded()
    fun onRewardedVideoAdOpened()
    fun onRewardedVideoStarted()
    fun onRewardedVideoCompleted()
}
