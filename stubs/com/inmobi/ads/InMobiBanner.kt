// Stand-in for the InMobi SDK, an ad service: init needs a hexadecimal account id; a placement id below 1 has no ad.
package com.inmobi.ads

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import org.json.JSONObject

object InMobiSdk {
    private var initialized = false
    fun init(context: Context, accountId: String, consent: JSONObject?, listener: (Error?) -> Unit) {
        initialized = accountId.matches(Regex("[0-9a-f]+"))
        listener(if (initialized) null else Error("Invalid account id: $accountId"))
    }
    fun isSDKInitialized() = initialized
    fun updateGDPRConsent(consent: JSONObject) = Unit
    fun getToken(extras: Map<String, String>, keywords: String?) = if (initialized) "${extras.values}${System.nanoTime()}" else null
    fun getVersion() = "10.8.0"
}

class InMobiBanner(context: Context, private val placementId: Long) : FrameLayout(context) {
    private lateinit var listener: BannerAdEventListener
    init {
        setOnClickListener { listener.onAdClicked(); listener.onUserLeftApplication() }
    }
    fun setListener(listener: BannerAdEventListener) { this.listener = listener }
    fun setBannerSize(width: Int, height: Int) { layoutParams = LayoutParams(width, height) }
    fun setEnableAutoRefresh(enabled: Boolean) = Unit
    /**
     * Answers synchronously from the placement id alone, with no request; the real InMobiBanner
     * loads over the network and calls back later.
     */
    fun load() = if (placementId > 0) listener.onAdLoaded(this) else listener.onAdLoadFailed(Error("No fill"))
    override fun onAttachedToWindow() = super.onAttachedToWindow().also { listener.onAdImpression() }
    fun destroy() = (parent as? ViewGroup)?.removeView(this)
}

interface BannerAdEventListener {
    fun onAdLoaded(ad: InMobiBanner)
    fun onAdLoadFailed(error: Error)
    fun onAdClicked()
    fun onAdImpression()
    fun onUserLeftApplication()
}
