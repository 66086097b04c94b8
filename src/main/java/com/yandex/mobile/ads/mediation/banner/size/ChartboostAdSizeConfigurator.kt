/*
 * Picks the largest-area banner size that fits within the local-extras width and height; a missing
 * dimension counts as 0, which gives null.
 */
package com.yandex.mobile.ads.mediation.banner.size

import com.chartboost.sdk.ads.Banner
import com.yandex.mobile.ads.mediation.base.ChartboostMediationDataParser

internal class ChartboostAdSizeConfigurator {

    fun calculateAdSize(parser: ChartboostMediationDataParser) = Banner.BannerSize.entries
        .filter { it.width <= (parser.parseWidth() ?: 0) && it.height <= (parser.parseHeight() ?: 0) }
        .maxByOrNull { it.width * it.height }
}
