/*
 * Loads an InMobi banner for the mediation framework and supplies bidder tokens for given banner
 * sizes. loadBanner parses the extras, maps them into BannerRequestParams and starts SDK
 * initialization. Only the init success callback applies privacy policies and calls load, which
 * creates the InMobiBanner and starts it through InMobiBannerLoader. InMobiBannerListener forwards
 * SDK events to the adapter listener, and failures at each stage go through the same error
 * converter. The adapter keeps only a weak reference to the banner, which onInvalidate uses to
 * destroy it.
 */
package com.yandex.mobile.ads.mediation.banner

import android.content.Context

import androidx.annotation.VisibleForTesting

import com.inmobi.ads.BannerAdEventListener
import com.inmobi.ads.InMobiBanner
import com.monetization.ads.mediation.banner.MediatedBannerAdapter
import com.monetization.ads.mediation.banner.MediatedBannerAdapter.MediatedBannerAdapterListener
import com.monetization.ads.mediation.banner.MediatedBannerSize
import com.monetization.ads.mediation.base.MediatedAdapterInfo
import com.monetization.ads.mediation.base.MediatedBidderTokenLoadListener
import com.monetization.ads.mediation.base.MediatedBidderTokenLoader
import com.yandex.mobile.ads.mediation.base.InMobiAdapterErrorConverter
import com.yandex.mobile.ads.mediation.base.InMobiAdapterInfoProvider
import com.yandex.mobile.ads.mediation.base.InMobiBidderTokenLoader
import com.yandex.mobile.ads.mediation.base.InMobiInitializer
import com.yandex.mobile.ads.mediation.base.InMobiMediationDataParser
import com.yandex.mobile.ads.mediation.base.InMobiPrivacyConfigurator
import com.yandex.mobile.ads.mediation.base.InMobiRequestParams

import java.lang.ref.WeakReference

internal class InMobiBannerAdapter @JvmOverloads constructor(
    private val initializer: InMobiInitializer = InMobiInitializer(),
    private val bannerLoader: InMobiBannerLoader = InMobiBannerLoader(),
    @VisibleForTesting
    internal val errorConverter: InMobiAdapterErrorConverter = InMobiAdapterErrorConverter(),
    private val adapterInfoProvider: InMobiAdapterInfoProvider = InMobiAdapterInfoProvider(),
    private val requestParamsMapper: InMobiRequestParamsMapper = InMobiRequestParamsMapper(),
    private val inMobiBannerFactory: InMobiBannerFactory = InMobiBannerFactory(),
    private val privacyConfigurator: InMobiPrivacyConfigurator = InMobiPrivacyConfigurator(),
    private val dataParser: InMobiMediationDataParser = InMobiMediationDataParser(),
    private val bidderTokenLoader: InMobiBidderTokenLoader = InMobiBidderTokenLoader(initializer, dataParser)
) : MediatedBannerAdapter(), MediatedBidderTokenLoader {

    /**
     * Being weak, this does not keep the banner alive, so it may be empty by the time onInvalidate
     * runs.
     */
    private var banner: WeakReference<InMobiBanner>? = null

    /**
     * Impressions reach the adapter listener through InMobiBannerListener's onAdImpression
     * instead.
     */
    override fun shouldTrackImpressionAutomatically(): Boolean = false

    override fun getAdapterInfo(): MediatedAdapterInfo = adapterInfoProvider.getAdapterInfo()

    override fun loadBanner(
        context: Context,
        mediatedBannerAdapterListener: MediatedBannerAdapterListener,
        localExtras: MutableMap<String, Any>,
        serverExtras: MutableMap<String, String>
    ) {
        try {
            val requestParams = dataParser.parseRequestParams(localExtras, serverExtras)
            // getOrThrow rethrows the mapper's failure, such as a blank account id, into the catch
            // below.
            val bannerRequestParams = requestParamsMapper.mapToBannerRequestParams(requestParams).getOrThrow()
            val consent = privacyConfigurator.getConsentObject(requestParams)

            // The consent object computed above is reused for updatePrivacyPolicies after a
            // successful init, and loading starts only from that callback.
            initializer.initialize(
                context,
                bannerRequestParams.accountId,
                consent,
                initSuccessListener = {
                    privacyConfigurator.updatePrivacyPolicies(requestParams, consent)
                    load(context, mediatedBannerAdapterListener, bannerRequestParams)
                },
                initErrorListener = { error ->
                    mediatedBannerAdapterListener.onAdFailedToLoad(errorConverter.toAdRequestError(error))
                },
            )
        } catch (throwable: Throwable) {
            mediatedBannerAdapterListener.onAdFailedToLoad(errorConverter.toAdRequestError(throwable))
        }
    }

    private fun load(
        context: Context,
        mediatedBannerAdapterListener: MediatedBannerAdapterListener,
        requestParams: BannerRequestParams,
    ) {
        try {
            val adapterListener = InMobiBannerListener(mediatedBannerAdapterListener, errorConverter)

            // The banner is remembered only after loadInMobiBanner returns. If creation or loading
            // throws, the previous reference stays.
            val banner = inMobiBannerFactory.create(context, requestParams.placementId)

            bannerLoader.loadInMobiBanner(
                banner,
                adapterListener,
                requestParams,
            )
            this.banner = WeakReference(banner)
        } catch (exception: Exception) {
            mediatedBannerAdapterListener.onAdFailedToLoad(errorConverter.toAdRequestError(exception))
        }
    }

    override fun loadBidderToken(
        context: Context,
        extras: Map<String, String>,
        listener: MediatedBidderTokenLoadListener,
    ) {
        // Sizes arrive as strings. "320" and "50" give a 320x50 size, while a missing or
        // non-numeric value such as "320px" fails the token request.
        val width = extras["width"]?.toIntOrNull()
        val height = extras["height"]?.toIntOrNull()

        if (width != null && height != null) {
            val mediatedBannerSize = MediatedBannerSize(width, height)
            bidderTokenLoader.loadBidderToken(context, extras, listener, mediatedBannerSize)
        } else {
            listener.onBidderTokenFailedToLoad("Invalid ad request parameters")
        }
    }

    override fun onInvalidate() {
        // get() returns null if the banner was already collected, in which case only the reference
        // is cleared.
        banner?.get()?.destroy()
        banner?.clear()
        banner = null
    }
}

/**
 * These are the values load needs. Only InMobiRequestParamsMapper builds this class here.
 */
internal data class BannerRequestParams(val accountId: String, val placementId: Long, val width: Int, val height: Int)

internal class InMobiRequestParamsMapper {

    /**
     * Each invalid field becomes a failed Result carrying the error() message. Examples are a
     * blank account id, a placement id that does not parse as a Long such as "abc", or a null
     * width or height.
     */
    fun mapToBannerRequestParams(params: InMobiRequestParams) = runCatching {
        BannerRequestParams(
            params.accountId?.ifBlank { null } ?: error("Invalid account id"),
            params.placementId?.toLongOrNull() ?: error("Invalid placement id: ${params.placementId}"),
            params.width ?: error("No width"),
            params.height ?: error("No height"),
        )
    }
}

internal class InMobiBannerFactory {

    fun create(context: Context, placementId: Long) = InMobiBanner(context, placementId)
}

internal class InMobiBannerLoader {

    /**
     * All configuration happens before load(). Auto refresh is turned off, and the size comes from
     * the request params.
     */
    fun loadInMobiBanner(banner: InMobiBanner, listener: BannerAdEventListener, params: BannerRequestParams) = with(banner) {
        setEnableAutoRefresh(false)
        setBannerSize(params.width, params.height)
        setListener(listener)
        load()
    }
}

internal class InMobiBannerListener(
    private val adapterListener: MediatedBannerAdapterListener,
    private val errorConverter: InMobiAdapterErrorConverter,
) : BannerAdEventListener {

    /**
     * The InMobiBanner itself is passed on as the loaded view. SDK load errors go through the same
     * converter as adapter-side failures.
     */
    override fun onAdLoaded(ad: InMobiBanner) = adapterListener.onAdLoaded(ad)
    override fun onAdLoadFailed(error: Error) = adapterListener.onAdFailedToLoad(errorConverter.toAdRequestError(error))
    override fun onAdClicked() = adapterListener.onAdClicked()
    override fun onAdImpression() = adapterListener.onAdImpression()
    override fun onUserLeftApplication() = adapterListener.onAdLeftApplication()
}
