// Stand-in for the ads SDK (com.google.android.gms.ads), which no registry here serves: only the
// members that the app calls. It reaches no network and draws nothing. A load marks the ad loaded
// and tells its listener; show() on a loaded ad tells the listener what the SDK would, in its
// order, and uses the ad up.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
    open fun onAdOpened() {}
    open fun onAdClosed() {}
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }

    companion object {
        const val ERROR_CODE_INTERNAL_ERROR = 0
        const val ERROR_CODE_INVALID_REQUEST = 1
        const val ERROR_CODE_NETWORK_ERROR = 2
        const val ERROR_CODE_NO_FILL = 3
    }
}

object MobileAds {
    /** Stand-in only, set by tests alone: every load then fails with ERROR_CODE_NO_FILL. */
    var failLoads = false

    fun getRewardedVideoAdInstance(context: Context): RewardedVideoAd = StandInRewardedVideoAd()
}

/** The banner. */
class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var isLoaded = false
        private set

    fun loadAd(request: AdRequest) {
        isLoaded = !MobileAds.failLoads
    }
}

class InterstitialAd(context: Context) {
    private var listener: AdListener? = null
    var isLoaded = false
        private set

    fun setAdUnitId(adUnitId: String) {}

    fun setAdListener(listener: AdListener) {
        this.listener = listener
    }

    fun loadAd(request: AdRequest) {
        if (MobileAds.failLoads) {
            listener?.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL)
        } else {
            isLoaded = true
            listener?.onAdLoaded()
        }
    }

    fun show() {
        if (!isLoaded) return
        isLoaded = false
        listener?.onAdOpened()
        listener?.onAdClosed()
    }
}

private class StandInRewardedVideoAd : RewardedVideoAd {
    private var listener: RewardedVideoAdListener? = null
    override var isLoaded = false

    override fun setRewardedVideoAdListener(listener: RewardedVideoAdListener) {
        this.listener = listener
    }

    override fun loadAd(adUnitId: String, request: AdRequest) {
        if (MobileAds.failLoads) {
            listener?.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL)
        } else {
            isLoaded = true
            listener?.onRewardedVideoAdLoaded()
        }
    }

    override fun show() {
        if (!isLoaded) return
        isLoaded = false
        listener?.run {
            onRewardedVideoAdOpened()
            onRewardedVideoStarted()
            onRewardedVideoCompleted()
            onRewarded(object : RewardItem {
                override val type = "reward"
                override val amount = 1
            })
            onRewardedVideoAdClosed()
        }
    }
}
