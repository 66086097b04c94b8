// Stand-in for the host ad SDK's banner size.
package com.monetization.ads.mediation.banner

data class MediatedBannerSize(val width: Int, val height: Int)
