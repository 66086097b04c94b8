// Stand-in for the host ad SDK's mediation types.
package com.monetization.ads.mediation.base

import android.content.Context

data class MediatedAdapterInfo(val adapterVersion: String, val networkName: String, val networkSdkVersion: String)

data class MediatedAdRequestError(val code: Int, val description: String?) {
    companion object { const val UNKNOWN_ERROR = 1; const val INVALID_REQUEST = 2 }
}

interface MediatedBidderTokenLoader {
    fun loadBidderToken(context: Context, extras: Map<String, String>, listener: MediatedBidderTokenLoadListener)
}

interface MediatedBidderTokenLoadListener {
    fun onBidderTokenLoaded(bidderToken: String)
    fun onBidderTokenFailedToLoad(failureReason: String)
}
