/*
 * Runs mediation banner adapters under Robolectric the way a host app would. hostListener builds
 * one proxy that answers both listener interfaces and reports each callback's name and first
 * argument. host loads a banner into a fresh Activity, attaches and clicks it, then invalidates
 * the adapter. BannerHostExample picks an adapter and extras from system properties and prints
 * every event. BannerAdaptersTest records event names across two hosts and the token requests and
 * compares them in order.
 */
package com.yandex.mobile.ads.mediation.banner

import android.app.Activity
import android.view.View
import com.monetization.ads.mediation.banner.MediatedBannerAdapter
import com.monetization.ads.mediation.banner.MediatedBannerAdapter.MediatedBannerAdapterListener
import com.monetization.ads.mediation.base.MediatedBidderTokenLoadListener
import com.monetization.ads.mediation.base.MediatedBidderTokenLoader
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * Every proxied call forwards the method name and its first argument, or null for no-argument
 * callbacks, and returns nothing; the result can be cast to either listener interface.
 */
fun hostListener(onEvent: (String, Any?) -> Unit) = Proxy.newProxyInstance(
    Activity::class.java.classLoader,
    arrayOf(MediatedBannerAdapterListener::class.java, MediatedBidderTokenLoadListener::class.java),
) { _, method, args -> onEvent(method.name, args?.get(0)) } as MediatedBannerAdapterListener

/**
 * The listener keeps the last View argument, which only onAdLoaded supplies. Only a view delivered
 * before loadBanner returns is attached, clicked and returned.
 */
fun MediatedBannerAdapter.host(local: Map<String, Any>, server: Map<String, String>, onEvent: (String, Any?) -> Unit): View? {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    var banner: View? = null
    loadBanner(activity, hostListener { name, arg -> if (arg is View) banner = arg; onEvent(name, arg) }, local, server)
    // The main looper is idled so that tasks posted while attaching run before the click.
    banner?.let { activity.addContentView(it, it.layoutParams); ShadowLooper.idleMainLooper(); it.performClick() }
    // onInvalidate runs even when no banner loaded. The returned view's attachment then shows
    // whether the adapter removed it.
    onInvalidate()
    return banner
}

@RunWith(RobolectricTestRunner::class)
class BannerHostExample {
    /**
     * Parses a "key=value,key=value" property; an entry without "=" maps to itself as both key and
     * value.
     */
    private fun extras(key: String) = System.getProperty(key).split(",").associate { it.substringBefore("=") to it.substringAfter("=") }

    @Test
    fun run() {
        // The class named by the "adapter" property is looked up in this test's package and needs
        // a no-argument constructor.
        val adapter = Class.forName("${javaClass.`package`.name}.${System.getProperty("adapter")}").newInstance() as MediatedBannerAdapter
        val print = { name: String, arg: Any? -> println("$name ${arg ?: ""}") }
        println(adapter.adapterInfo)
        // With token=true only the bidder token is requested, and the adapter must also implement
        // MediatedBidderTokenLoader.
        if (System.getProperty("token") == "true") {
            return (adapter as MediatedBidderTokenLoader).loadBidderToken(Activity(), extras("server"), hostListener(print) as MediatedBidderTokenLoadListener)
        }
        // A local value becomes an Int when numeric, then a Boolean only for exactly "true" or
        // "false", and otherwise stays a string. For example, "width=320,user_consent=true" gives
        // 320 and true, which the parsers' safe casts need.
        val local = extras("local").mapValues { (_, it) -> it.toIntOrNull() ?: it.toBooleanStrictOrNull() ?: it }
        // Prints null when no banner loaded.
        println("in a window after onInvalidate: ${adapter.host(local, extras("server"), print)?.isAttachedToWindow}")
    }
}

@RunWith(RobolectricTestRunner::class)
class BannerAdaptersTest {
    /**
     * Both hosts and the token calls in a test append to this one list, so each assertion checks
     * the whole sequence.
     */
    private val events = mutableListOf<Any?>()
    private val record = { name: String, _: Any? -> events += name }
    /**
     * At 800x90, Chartboost sizes 320x50 and 728x90 fit while 300x250 is too tall, so 728x90 has
     * the largest area.
     */
    private val size = mapOf("width" to 800, "height" to 90)

    @Test
    fun chartboostShowsTheLargestBannerThatFitsOnceCachedAndAttached() {
        val adapter = ChartboostBannerAdapter()
        val banner = adapter.host(size, mapOf("app_id" to "a", "app_signature" to "s"), record)
        adapter.onInvalidate()
        // The second host lacks app_signature and is expected to end in onAdFailedToLoad.
        adapter.host(size, mapOf("app_id" to "a"), record)
        // The expected null parent means invalidation must remove the first banner from its
        // window.
        assertEquals(listOf("onAdLoaded", "onAdImpression", "onAdClicked", "onAdFailedToLoad", 728, null, "chartboost"), events + banner?.width + banner?.parent + adapter.adapterInfo.networkName)
    }

    @Test
    fun inMobiShowsItsBannerTracksItsOwnImpressionsAndLoadsABidderToken() {
        val adapter = InMobiBannerAdapter()
        val ids = mapOf("account_id" to "ab12", "placement_id" to "1")
        val banner = adapter.host(size, ids, record)
        adapter.onInvalidate()
        // A non-numeric placement id is expected to fail the load.
        adapter.host(size, ids + ("placement_id" to "a"), record)
        val tokenListener = hostListener(record) as MediatedBidderTokenLoadListener
        // The first token request carries a size and is expected to load; the second lacks one and
        // is expected to fail.
        adapter.loadBidderToken(Activity(), ids + mapOf("width" to "320", "height" to "50"), tokenListener)
        adapter.loadBidderToken(Activity(), ids, tokenListener)
        val expected = listOf("onAdLoaded", "onAdImpression", "onAdClicked", "onAdLeftApplication", "onAdFailedToLoad")
        val tokens = listOf("onBidderTokenLoaded", "onBidderTokenFailedToLoad", null, false, "inmobi")
        // The adapter must report false here, since it tracks impressions itself.
        assertEquals(expected + tokens, events + banner?.parent + adapter.shouldTrackImpressionAutomatically() + adapter.adapterInfo.networkName)
    }
}
