/*
 * Supports Chartboost and InMobi banner mediation: reading request extras, passing user consent,
 * starting each SDK once, describing the adapter, building errors, caching a banner and fetching
 * an InMobi bidder token. For Chartboost, the parser's identifiers and consent flow into
 * ChartboostInitializer, which applies consent before starting the SDK. ChartboostAdLoader then
 * refuses to cache until the SDK reports that it has started. For InMobi,
 * InMobiMediationDataParser turns both extras maps into InMobiRequestParams,
 * InMobiPrivacyConfigurator derives a consent JSON from them, and InMobiInitializer runs the SDK
 * init only while the SDK is not yet initialized.
 */
package com.yandex.mobile.ads.mediation.base

import android.content.Context

import com.chartboost.sdk.ads.Banner
import com.chartboost.sdk.ads.Chartboost
import com.inmobi.ads.InMobiSdk
import com.monetization.ads.mediation.banner.MediatedBannerSize
import com.monetization.ads.mediation.base.MediatedAdRequestError
import com.monetization.ads.mediation.base.MediatedAdapterInfo
import com.monetization.ads.mediation.base.MediatedBidderTokenLoadListener

import org.json.JSONObject

/**
 * location may be null; ChartboostLocationProvider then substitutes "Default".
 */
internal data class ChartboostIdentifiers(val appId: String, val appSignature: String, val location: String?)

/**
 * Every getter re-reads the maps on each call, and local values use safe casts, so a missing or
 * differently typed value yields null instead of throwing.
 */
internal class ChartboostMediationDataParser(private val localExtras: Map<String, Any?>, private val serverExtras: Map<String, String>) {

    fun parseChartboostIdentifiers(): ChartboostIdentifiers? {
        // A missing, empty or whitespace-only app id or signature returns null for the whole
        // result. location gets no such check, so an empty location survives.
        val appId = serverExtras["app_id"]?.ifBlank { null } ?: return null
        val appSignature = serverExtras["app_signature"]?.ifBlank { null } ?: return null
        return ChartboostIdentifiers(appId, appSignature, serverExtras["location"])
    }

    /**
     * Only a boxed Int passes; a Long or the string "320" gives null.
     */
    fun parseWidth() = localExtras["width"] as? Int
    fun parseHeight() = localExtras["height"] as? Int
    fun parseUserConsent() = localExtras["user_consent"] as? Boolean
}

internal class ChartboostPrivacyPolicyConfigurator {

    fun configure(context: Context, parser: ChartboostMediationDataParser) {
        // Consent is forwarded only when the extras hold a Boolean; otherwise the SDK's consent is
        // left as it was.
        parser.parseUserConsent()?.let { Chartboost.addDataUseConsent(context, it) }
    }
}

internal class ChartboostInitializer(private val privacyPolicyConfigurator: ChartboostPrivacyPolicyConfigurator) {

    fun init(context: Context, appId: String, appSignature: String, mediationDataParser: ChartboostMediationDataParser) {
        // Consent is applied on every call and before the start check, so it also reaches an SDK
        // that is already running.
        privacyPolicyConfigurator.configure(context, mediationDataParser)
        // The start callback is empty, so the outcome shows only through the isSdkStarted check in
        // ChartboostAdLoader.
        if (!Chartboost.isSdkStarted()) Chartboost.startWithAppId(context, appId, appSignature) {}
    }
}

internal class ChartboostLocationProvider {

    /**
     * Only null falls back; an empty location string is returned as it is.
     */
    fun getLocation(identifiers: ChartboostIdentifiers) = identifiers.location ?: "Default"
}

internal class ChartboostVersionProvider {

    fun getSdkVersion() = Chartboost.getSDKVersion()
}

internal class ChartboostAdapterInfoProvider(private val versionProvider: ChartboostVersionProvider) {

    /**
     * Adapter version and network name are fixed; only the SDK version is read at runtime.
     */
    fun getAdapterInfo() = MediatedAdapterInfo("9.8.0.0", "chartboost", versionProvider.getSdkVersion())
    fun getMediation() = "mediation 9.8.0.0"
}

internal class ChartboostAdapterErrorFactory {

    /**
     * Bad parameters map to INVALID_REQUEST. Anything else below maps to UNKNOWN_ERROR, with a
     * message that may be null.
     */
    fun createInvalidParametersError(message: String) = MediatedAdRequestError(MediatedAdRequestError.INVALID_REQUEST, message)
    fun createInternalError(errorMessage: String?) = MediatedAdRequestError(MediatedAdRequestError.UNKNOWN_ERROR, errorMessage)
}

internal class ChartboostAdLoader(private val errorFactory: ChartboostAdapterErrorFactory) {

    fun loadAd(bannerAd: Banner, onSuccess: () -> Unit, onError: (MediatedAdRequestError) -> Unit) {
        // Returning onError's Unit ends the call, so cache is never reached while the SDK is not
        // started.
        if (!Chartboost.isSdkStarted()) return onError(errorFactory.createInternalError("SDK not started"))
        bannerAd.cache()
        // Success is reported as soon as cache() returns, independent of the banner's own load
        // callback.
        onSuccess()
    }
}

/**
 * Every field is nullable; the parser validates nothing and leaves missing values as null.
 */
internal data class InMobiRequestParams(val accountId: String?, val placementId: String?, val width: Int?, val height: Int?, val consent: Boolean?)

internal class InMobiMediationDataParser {

    fun parseRequestParams(localExtras: Map<String, Any>, serverExtras: Map<String, String>) = InMobiRequestParams(
        serverExtras["account_id"],
        serverExtras["placement_id"],
        localExtras["width"] as? Int,
        localExtras["height"] as? Int,
        localExtras["user_consent"] as? Boolean,
    )
}

internal class InMobiPrivacyConfigurator {

    /**
     * Null consent gives no object; true becomes {"gdpr_consent_available":true}.
     */
    fun getConsentObject(params: InMobiRequestParams) = params.consent?.let { JSONObject().put("gdpr_consent_available", it) }
    /**
     * Calls the SDK only with a non-null consent object and otherwise returns null.
     */
    fun updatePrivacyPolicies(params: InMobiRequestParams, consent: JSONObject?) = consent?.let(InMobiSdk::updateGDPRConsent)
}

internal class InMobiInitializer {

    /**
     * An already initialized SDK succeeds at once, so a later account id or consent is not applied
     * by a second init. Otherwise the init callback routes a non-null Error to initErrorListener
     * and null to initSuccessListener.
     */
    fun initialize(context: Context, accountId: String, consent: JSONObject?, initSuccessListener: () -> Unit, initErrorListener: (Throwable) -> Unit) =
        if (InMobiSdk.isSDKInitialized()) initSuccessListener()
        else InMobiSdk.init(context, accountId, consent) { error -> error?.let(initErrorListener) ?: initSuccessListener() }
}

internal class InMobiAdapterErrorConverter {

    fun toAdRequestError(throwable: Throwable) = MediatedAdRequestError(MediatedAdRequestError.UNKNOWN_ERROR, throwable.message)
}

internal class InMobiAdapterInfoProvider {

    fun getAdapterInfo() = MediatedAdapterInfo("10.8.0.0", "inmobi", InMobiSdk.getVersion())
}

internal class InMobiBidderTokenLoader(private val initializer: InMobiInitializer, private val dataParser: InMobiMediationDataParser) {

    /**
     * Only serverExtras are read, so a missing account_id goes to init as an empty string. The
     * token is requested only after init succeeds, with the size as strings; for example, 320x50
     * gives width "320" and height "50".
     */
    fun loadBidderToken(context: Context, extras: Map<String, String>, listener: MediatedBidderTokenLoadListener, size: MediatedBannerSize) {
        val accountId = dataParser.parseRequestParams(emptyMap(), extras).accountId.orEmpty()
        initializer.initialize(context, accountId, null, initSuccessListener = {
            val token = InMobiSdk.getToken(mapOf("width" to "${size.width}", "height" to "${size.height}"), null)
            if (token != null) listener.onBidderTokenLoaded(token) else listener.onBidderTokenFailedToLoad("No bidder token")
        }) { error -> listener.onBidderTokenFailedToLoad("${error.message}") }
    }
}
