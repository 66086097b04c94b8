/*
 * Loads a Chartboost banner for the mediation framework and shows it once it is both cached and
 * attached to a window. loadBanner parses identifiers and size from the extras, initializes the
 * SDK, builds a Banner through the factory and passes it to a shared loader whose callbacks report
 * to the adapter listener. ChartboostBannerAdListener receives both the SDK callbacks and the view
 * attach events for the same Banner. It must be given that banner through setBannerAd before it
 * can show anything. onInvalidate detaches the held banner and drops it.
 */
package com.yandex.mobile.ads.mediation.banner

import android.content.Context
import android.view.View

import com.chartboost.sdk.ads.Banner
import com.chartboost.sdk.ads.BannerCallback
import com.monetization.ads.mediation.banner.MediatedBannerAdapter
import com.monetization.ads.mediation.banner.MediatedBannerAdapter.MediatedBannerAdapterListener
import com.monetization.ads.mediation.base.MediatedAdapterInfo
import com.yandex.mobile.ads.mediation.banner.size.ChartboostAdSizeConfigurator
import com.yandex.mobile.ads.mediation.base.ChartboostAdLoader
import com.yandex.mobile.ads.mediation.base.ChartboostAdapterErrorFactory
import com.yandex.mobile.ads.mediation.base.ChartboostAdapterInfoProvider
import com.yandex.mobile.ads.mediation.base.ChartboostInitializer
import com.yandex.mobile.ads.mediation.base.ChartboostLocationProvider
import com.yandex.mobile.ads.mediation.base.ChartboostMediationDataParser
import com.yandex.mobile.ads.mediation.base.ChartboostPrivacyPolicyConfigurator
import com.yandex.mobile.ads.mediation.base.ChartboostVersionProvider

internal class ChartboostBannerAdapter : MediatedBannerAdapter() {

    private val errorFactory = ChartboostAdapterErrorFactory()
    private val sizeConfigurator = ChartboostAdSizeConfigurator()

    private val chartboostVersionProvider = ChartboostVersionProvider()
    private val chartboostAdapterInfoProvider = ChartboostAdapterInfoProvider(
        versionProvider = chartboostVersionProvider,
    )
    private val chartboostPrivacyPolicyConfigurator = ChartboostPrivacyPolicyConfigurator()
    private val chartboostInitializer = ChartboostInitializer(
        privacyPolicyConfigurator = chartboostPrivacyPolicyConfigurator,
    )
    private val chartboostLocationProvider = ChartboostLocationProvider()
    private val bannerAdFactory = ChartboostBannerAdFactory()
    private val chartboostAdLoader = ChartboostAdLoader(errorFactory)

    /**
     * Set only when the factory returns a banner, cleared by onInvalidate, and overwritten by a
     * later loadBanner call.
     */
    private var bannerAd: Banner? = null

    override fun getAdapterInfo(): MediatedAdapterInfo = chartboostAdapterInfoProvider.getAdapterInfo()

    override fun loadBanner(
        context: Context,
        adapterListener: MediatedBannerAdapterListener,
        localExtras: Map<String, Any?>,
        serverExtras: Map<String, String>
    ) {
        val mediationDataParser = ChartboostMediationDataParser(localExtras, serverExtras)

        try {
            val identifiers = mediationDataParser.parseChartboostIdentifiers()

            val adSize = sizeConfigurator.calculateAdSize(mediationDataParser)

            // Both values are required. If either is missing, the request ends with an
            // invalid-parameters error that names both values, and nothing is initialized or
            // created.
            if (identifiers == null || adSize == null) {
                adapterListener.onAdFailedToLoad(
                    errorFactory.createInvalidParametersError(
                        "Invalid ad request parameters: identifiers - $identifiers, size - $adSize"
                    )
                )
                return
            }

            // Initialization runs before the banner is built, using the parsed app id and
            // signature and the same parser.
            chartboostInitializer.init(
                context = context,
                appId = identifiers.appId,
                appSignature = identifiers.appSignature,
                mediationDataParser = mediationDataParser,
            )

            val location = chartboostLocationProvider.getLocation(identifiers)
            val adListener = ChartboostBannerAdListener(adapterListener, errorFactory)

            // One listener object serves as the SDK callback and as the attach listener, and it is
            // given the banner, so either a cache result or an attach event can lead to showing.
            bannerAd = bannerAdFactory.createBannerAd(
                context = context,
                location = location,
                bannerSize = adSize,
                listener = adListener,
                mediation = chartboostAdapterInfoProvider.getMediation(),
            )?.also { bannerAd ->
                bannerAd.addOnAttachStateChangeListener(adListener)
                adListener.setBannerAd(bannerAd)
            }

            // On success the Banner itself is reported as the loaded view, and loader errors go to
            // the adapter listener unchanged.
            bannerAd?.let { bannerAd ->
                chartboostAdLoader.loadAd(
                    bannerAd = bannerAd,
                    onSuccess = { adapterListener.onAdLoaded(bannerAd) },
                    onError = adapterListener::onAdFailedToLoad
                )
            }
        } catch (error: Throwable) {
            // Any throw from parsing, initialization, creation or starting the load is reported as
            // an internal error carrying the throwable's message.
            adapterListener.onAdFailedToLoad(
                errorFactory.createInternalError(
                    errorMessage = error.message
                ),
            )
        }
    }

    /**
     * With no banner held, this only clears the field.
     */
    override fun onInvalidate() {
        bannerAd?.detach()
        bannerAd = null
    }

}

internal class ChartboostBannerAdFactory {

    fun createBannerAd(context: Context, location: String, bannerSize: Banner.BannerSize, listener: BannerCallback, mediation: String) =
        Banner(context, location, bannerSize, listener, mediation)
}

internal class ChartboostBannerAdListener(
    private val adapterListener: MediatedBannerAdapterListener,
    private val errorFactory: ChartboostAdapterErrorFactory,
) : BannerCallback, View.OnAttachStateChangeListener {

    private var bannerAd: Banner? = null

    fun setBannerAd(bannerAd: Banner) { this.bannerAd = bannerAd }

    /**
     * A null cacheError means caching succeeded. Otherwise its message becomes an internal load
     * error.
     */
    override fun onAdLoaded(cacheError: Exception?) =
        if (cacheError == null) showWhenCachedAndAttached() else adapterListener.onAdFailedToLoad(errorFactory.createInternalError(cacheError.message))

    override fun onAdClicked() = adapterListener.onAdClicked()
    override fun onImpressionRecorded() = adapterListener.onAdImpression()
    override fun onViewAttachedToWindow(view: View) = showWhenCachedAndAttached()
    override fun onViewDetachedFromWindow(view: View) = Unit

    /**
     * This is called from both the cache callback and the attach callback, so whichever of the two
     * happens last triggers show(). For example, a banner cached while off-window is shown only
     * when it is later attached. It does nothing before setBannerAd.
     */
    private fun showWhenCachedAndAttached() {
        bannerAd?.takeIf { it.isCached() && it.isAttachedToWindow }?.show()
    }
}
