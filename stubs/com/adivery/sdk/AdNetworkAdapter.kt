// Stand-in for the ad SDK that loads network adapters (an ad service, which can't be had here): the
// adapter base, placement types, banner sizes, loaders, callbacks and display actions that
// AdiveryAdapter uses, and no more.
package com.adivery.sdk

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import com.adivery.sdk.networks.adivery.AdiveryNativeAd
import org.json.JSONObject

/** The base of every network adapter; the SDK sets `client` and the network's `params`. */
abstract class AdNetworkAdapter(val networkName: String, val className: String) {
  lateinit var client: AdiveryClient
  lateinit var params: JSONObject

  /** The app's icon. */
  val appIcon: Drawable?
    get() = client.context.applicationInfo.loadIcon(client.context.packageManager)

  abstract fun initialize()
  abstract fun setLoggingEnabled(loggingEnabled: Boolean)
  abstract fun resolvePlacementId(placementId: String, network: AdResponses.Network): String
  abstract fun isPlacementActive(placementId: String): Boolean
  abstract fun isPlacementReady(placementId: String): Boolean
  abstract fun onPlacementFailed(placementId: String)
  abstract suspend fun requestAd(
    context: Context, adivery: AdiveryClient, placementId: String, placementType: AdPlacementType,
    response: AdResponses.AdResponse?, count: Int
  ): AdResponses.AdResponse
  abstract fun createBannerLoader(bannerSize: BannerSize, onAdLoadedOrFailed: (Boolean) -> Unit): BannerLoader
  abstract fun createNativeLoader(onAdLoadedOrFailed: (Boolean) -> Unit): NativeLoader
  abstract fun createRewardedLoader(): RewardedLoader
  abstract fun createInterstitialLoader(): InterstitialLoader
  abstract fun createOfferWallLoader(): OfferWallLoader
  abstract fun createAppOpenLoader(): AppOpenLoader
}

enum class AdPlacementType { BANNER, NATIVE, REWARDED, INTERSTITIAL, OFFER_WALL, APP_OPEN }

/** Width and height in dp, or ViewGroup.LayoutParams.MATCH_PARENT / WRAP_CONTENT. */
class BannerSize(val width: Int, val height: Int)

/** Loads an ad from the server's options and hands it to a callback of type C. */
interface AdLoader<C : AdiveryCallback> {
  fun load(context: Context, options: JSONObject, callback: C, trackId: Long?)
}

interface BannerLoader : AdLoader<AdiveryBannerCallback>
interface NativeLoader : AdLoader<AdiveryNativeCallback>
interface RewardedLoader : AdLoader<AdiveryCallback>
interface InterstitialLoader : AdLoader<AdiveryCallback>
interface OfferWallLoader : AdLoader<OfferWallCallback>
interface AppOpenLoader : AdLoader<AdiveryCallback>

/** The app's callback for an ad; each loader hands over what it loaded. */
open class AdiveryCallback {
  open fun onAdLoaded(ad: AdDisplayAction) {}
  open fun onAdLoaded(ad: ActivityShowCallback) {}
  open fun onAdLoadFailed(reason: String) {}
  open fun onAdShown() {}
  open fun onAdClicked() {}
}

open class AdiveryBannerCallback : AdiveryCallback() {
  open fun onAdLoaded(view: View) {}
}

open class AdiveryNativeCallback : AdiveryCallback() {
  open fun onAdLoaded(ad: AdiveryNativeAd) {}
}

open class OfferWallCallback : AdiveryCallback()

/** A loaded full-screen ad; `show` displays it. */
abstract class AdDisplayAction {
  abstract fun show(callback: () -> Unit)
}

/** A loaded ad that is shown over the given activity. */
abstract class ActivityShowCallback {
  abstract fun show(activity: Activity)
}
