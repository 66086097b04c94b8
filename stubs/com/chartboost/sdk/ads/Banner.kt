// Stand-in for the Chartboost SDK, an ad service.
package com.chartboost.sdk.ads

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout

object Chartboost {
    private var started = false
    fun startWithAppId(context: Context, appId: String, appSignature: String, onStarted: (Exception?) -> Unit) {
        // Always succeeds at once here; the real SDK starts asynchronously.
        started = true
        onStarted(null)
    }
    fun isSdkStarted() = started
    fun getSDKVersion() = "9.8.0"
    fun addDataUseConsent(context: Context, consent: Boolean) = Unit
}

interface BannerCallback {
    fun onAdLoaded(cacheError: Exception?)
    fun onAdClicked()
    fun onImpressionRecorded()
}

class Banner(context: Context, location: String, size: BannerSize, private val callback: BannerCallback, mediation: String) :
    FrameLayout(context) {
    enum class BannerSize(val width: Int, val height: Int) { STANDARD(320, 50), MEDIUM(300, 250), LEADERBOARD(728, 90) }

    private var cached = false
    init {
        layoutParams = LayoutParams(size.width, size.height)
        setOnClickListener { callback.onAdClicked() }
    }
    fun cache() {
        // Always loads at once here; the real cache call loads asynchronously.
        cached = true
        callback.onAdLoaded(null)
    }
    fun isCached() = cached
    fun show() = callback.onImpressionRecorded()
    fun detach() = (parent as? ViewGroup)?.removeView(this)
}
