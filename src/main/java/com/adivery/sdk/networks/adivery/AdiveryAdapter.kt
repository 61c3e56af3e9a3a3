/*
 * Connects the SDK's own ad network to the shared adapter contract: it fetches ad responses, keeps
 * backoff state per placement, and builds loaders for banner, native, rewarded, offer-wall,
 * interstitial and app-open placements. Each loader passes its placement type, the client's ad
 * cache, scope and downloader to AdObject.load, then turns the loaded object into a view, a native
 * ad or a show action for the caller's callback. Backoff state comes from a "policy" JSON object,
 * read in initialize and replaced whenever a fetched response carries one for this network. Each
 * show or impression path marks the tracked request row as shown when a track id is present.
 * initialize must run before vastUrl is read, since it is the only place that sets it.
 */
package com.adivery.sdk.networks.adivery

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.ViewGroup
import android.widget.FrameLayout
import com.adivery.sdk.ActivityShowCallback
import com.adivery.sdk.AdContainer
import com.adivery.sdk.AdDisplayAction
import com.adivery.sdk.AdFetcher
import com.adivery.sdk.AdLoadException
import com.adivery.sdk.AdNetworkAdapter
import com.adivery.sdk.AdPlacementType
import com.adivery.sdk.AdResponses
import com.adivery.sdk.AdiveryBannerCallback
import com.adivery.sdk.AdiveryCallback
import com.adivery.sdk.AdiveryClient
import com.adivery.sdk.AdiveryNativeCallback
import com.adivery.sdk.AppOpenLoader
import com.adivery.sdk.AssetStreams
import com.adivery.sdk.BannerLoader
import com.adivery.sdk.BannerSize
import com.adivery.sdk.ClickTracker
import com.adivery.sdk.DisplayUtils
import com.adivery.sdk.InterstitialLoader
import com.adivery.sdk.Logger
import com.adivery.sdk.NativeLoader
import com.adivery.sdk.OfferWallCallback
import com.adivery.sdk.OfferWallLoader
import com.adivery.sdk.PlacementState
import com.adivery.sdk.RequestIdProvider
import com.adivery.sdk.RewardedLoader
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.floor

internal class AdiveryAdapter : AdNetworkAdapter("ADIVERY", "com.adivery.sdk.Adivery") {

  /**
   * Backoff state per placement id, rebuilt as a whole by updateBackoffPolicy. Lookups take the
   * first matching entry, so a repeated id in the policy is shadowed by its earlier entry.
   */
  private val placements = ArrayList<PlacementState>()
  /**
   * Set only by initialize from the required "vast_url" param; reading it earlier throws
   * UninitializedPropertyAccessException.
   */
  lateinit var vastUrl: String

  override fun setLoggingEnabled(loggingEnabled: Boolean) {
    Logger.setEnabled(loggingEnabled)
  }

  /**
   * Ids are used unchanged for this network, and the network argument is not consulted.
   */
  override fun resolvePlacementId(placementId: String, network: AdResponses.Network) = placementId

  // Placements without a backoff policy are treated as active.
  override fun isPlacementActive(placementId: String): Boolean =
    placements.firstOrNull { it.placementId == placementId }?.isActive ?: true

  /**
   * Ids absent from the current policy are ignored, so their failures start no backoff.
   */
  override fun onPlacementFailed(placementId: String) {
    placements.firstOrNull { it.placementId == placementId }?.startBackoff()
  }

  /**
   * Unlike isPlacementActive, this also requires that no backoff is running. For example, an entry
   * with active=true that is backing off gives false, and an id not in the policy gives true.
   */
  override fun isPlacementReady(placementId: String): Boolean {
    val placement = placements.firstOrNull { it.placementId == placementId } ?: return true
    return placement.isActive && !placement.isBackingOff
  }

  /**
   * A response passed in is returned as is, with no tracking row. Otherwise a row is inserted, the
   * fetch runs, and the row gets the elapsed time and response code on success or the exception's
   * code on failure.
   */
  override suspend fun requestAd(
    context: Context,
    adivery: AdiveryClient,
    placementId: String,
    placementType: AdPlacementType,
    response: AdResponses.AdResponse?,
    count: Int
  ): AdResponses.AdResponse {
    if (response != null) {
      return response
    }
    val requestStartTime = System.currentTimeMillis()
    // With no event tracker this is null, so both update branches are skipped and dbId stays null.
    val requestId = adivery.eventTracker?.insertRequest(requestStartTime.toString(), RequestIdProvider.requestId(), placementId, placementType.name)
    try {
      val adResponse = AdFetcher.fetch(context, adivery, placementId, placementType, count)
      val network = adResponse.networks.firstOrNull { it?.name == networkName }
      // Only this network's own entry can carry a policy; params without "policy" leave it as it is.
      val policy = network?.params?.optJSONObject("policy")
      if (policy != null) {
        updateBackoffPolicy(policy)
      }
      // The row id travels with the response; it is null when no row was inserted.
      adResponse.dbId = requestId
      if (requestId != null) {
        adivery.eventTracker?.updateRequest(
          requestId,
          responseTime = (System.currentTimeMillis() - requestStartTime).toString(),
          responseCode = adResponse.code.toString()
        )
      }
      return adResponse
    } catch (e: AdLoadException) {
      if (requestId != null) {
        adivery.eventTracker?.updateRequest(
          requestId,
          responseCode = e.code.toString(),
          responseTime = (System.currentTimeMillis() - requestStartTime).toString()
        )
      }
      // The failure is tracked first and then rethrown unchanged to the caller.
      throw e
    }
  }

  /**
   * Impression caps are optional, but "vast_url" is required: getString throws JSONException when
   * it is missing, which stops initialize before the policy is read. When caps are present, a null
   * impressionCapManager throws at the !! below.
   */
  override fun initialize() {
    Logger.debug("adivery initialize called")
    val impressionCapArray = params.optJSONArray("impression_caps")
    if (impressionCapArray != null) {
      client.impressionCapManager!!.setImpressionCaps(impressionCapArray)
    } else {
      Logger.info("No ImpressionCap found.")
    }
    vastUrl = params.getString("vast_url")
    val policy = params.optJSONObject("policy")
    if (policy != null) {
      updateBackoffPolicy(policy)
    }
  }

  @Throws(JSONException::class)
  fun updateBackoffPolicy(backoffPolicy: JSONObject) {
    // Clearing first makes a new policy replace the old one completely, dropping any running
    // backoff state. If a later entry fails to parse, the list keeps only the entries added before
    // it.
    placements.clear()
    val placementsConfig = backoffPolicy.getJSONArray("placements")
    val placementsList = (0 until placementsConfig.length()).map {
      placementsConfig.getJSONObject(it)
    }
    for (placementConfig in placementsList) {
      // Each entry needs "placement_id", "backoff" and "active"; a missing or wrongly typed key
      // throws JSONException.
      val placementId = placementConfig.getString("placement_id")
      val backoff = placementConfig.getInt("backoff")
      val active = placementConfig.getBoolean("active")
      placements.add(PlacementState(placementId, backoff, active))
    }
  }

  override fun createBannerLoader(bannerSize: BannerSize, onAdLoadedOrFailed: (Boolean) -> Unit): BannerLoader =
    buildBannerLoader(bannerSize)

  fun buildBannerLoader(bannerSize: BannerSize): BannerLoader {
    return object : BannerLoader {
      override fun load(
        context: Context,
        options: JSONObject,
        callback: AdiveryBannerCallback,
        trackId: Long?
      ) {
          AdObject.load(
              options, callback, client.adCache!!,
              AdPlacementType.BANNER,
              client.scope,
              client.downloader
          ) {
              // The view is built and delivered on the UI thread. Example: MATCH_PARENT by
              // WRAP_CONTENT on a screen 1080 px wide gives a width of 1080 px, and the height
              // comes from standardBannerHeight converted by dpToPx.
              DisplayUtils.runOnUiThread {
                  val viewPort = FrameLayout(context)
                  // These values are pixels. They are floored to ints below, so 52.5 px becomes 52.
                  val width = widthToPx(bannerSize.width, context)
                  val height = heightToPx(bannerSize.height, context)
                  viewPort.addView(AdView(context, it), FrameLayout.LayoutParams(
                      floor(width.toDouble()).toInt(),
                      floor(height.toDouble()).toInt()))
                  callback.onAdLoaded(viewPort)

                  // The banner counts as shown when its view is delivered; a null track id only
                  // logs a warning.
                  if (trackId != null) {
                      client.eventTracker?.updateRequest(trackId, shown = true, shownAt = System.currentTimeMillis().toString())
                  } else {
                      Logger.warn("DB ID should not be null!")
                  }
              }
          }
      }
    }
  }

  // A width of MATCH_PARENT takes the full screen width.
  private fun widthToPx(width: Int, context: Context) = if (width == ViewGroup.LayoutParams.MATCH_PARENT) {
    screenWidth(context).toFloat()
  } else {
    DisplayUtils.dpToPx(width, context)
  }

  /**
   * Uses the width in pixels from the context's current display metrics.
   */
  private fun screenWidth(context: Context): Int {
    val metrics = context.resources.displayMetrics
    return metrics.widthPixels
  }

  // A height of WRAP_CONTENT picks a banner height that fits the screen.
  private fun heightToPx(height: Int, context: Context) = if (height == ViewGroup.LayoutParams.WRAP_CONTENT) {
    adaptiveBannerHeight(context)
  } else {
    DisplayUtils.dpToPx(height, context)
  }

  private fun adaptiveBannerHeight(context: Context) = DisplayUtils.dpToPx(standardBannerHeight(context), context)

  /**
   * Screen height in dp is heightPixels divided by density, truncated. Example: 1920 px at density
   * 3 is 640 dp, giving 50; 2400 px at density 2 is 1200 dp, giving 90.
   */
  private fun standardBannerHeight(context: Context): Int {
    val metrics = context.resources.displayMetrics
    val screenHeight = (metrics.heightPixels / metrics.density).toInt()
    return if (screenHeight <= 720) {
      50
    } else {
      90
    }
  }

  /**
   * Unlike the banner loader, this passes onAdLoadedOrFailed on, so it hears true after the native
   * callback gets its ad and false on a parse failure.
   */
  override fun createNativeLoader(onAdLoadedOrFailed: (Boolean) -> Unit) = object : NativeLoader {
    override fun load(
      context: Context,
      options: JSONObject,
      callback: AdiveryNativeCallback,
      trackId: Long?
    ) {
        AdObject.load(
            options, callback, client.adCache!!,
            AdPlacementType.NATIVE,
            client.scope,
            client.downloader
        ) {
            loadNativeAds(context, it, trackId, onAdLoadedOrFailed)
        }
    }
  }

  /**
   * The rewarded callback gets a show action that opens AdActivity only when show is called.
   */
  override fun createRewardedLoader() = object : RewardedLoader {
    override fun load(
      context: Context,
      options: JSONObject,
      callback: AdiveryCallback,
      trackId: Long?
    ) {
        AdObject.load(
            options, callback, client.adCache!!,
            AdPlacementType.REWARDED,
            client.scope,
            client.downloader
        ) {
            Logger.debug("calling on ad loaded")
            callback.onAdLoaded(RewardedShowAction(context, it, trackId, this@AdiveryAdapter))
        }
    }
  }

  /**
   * Same flow as the rewarded loader, with an offer-wall callback and OfferWallShowAction.
   */
  override fun createOfferWallLoader() = object : OfferWallLoader {
    override fun load(
      context: Context,
      options: JSONObject,
      callback: OfferWallCallback,
      trackId: Long?
    ) {
        AdObject.load(
            options, callback, client.adCache!!,
            AdPlacementType.OFFER_WALL,
            client.scope,
            client.downloader
        ) {
            Logger.debug("calling on ad loaded")
            callback.onAdLoaded(OfferWallShowAction(context, it, trackId, this@AdiveryAdapter))
        }
    }
  }

  /**
   * Interstitial ads are shown through AppOpenShowAction, which opens AdActivity and marks the
   * request shown.
   */
  override fun createInterstitialLoader() = object : InterstitialLoader {
    override fun load(
      context: Context,
      options: JSONObject,
      callback: AdiveryCallback,
      trackId: Long?
    ) {
        AdObject.load(
            options, callback, client.adCache!!,
            AdPlacementType.INTERSTITIAL,
            client.scope,
            client.downloader
        ) {
            callback.onAdLoaded(AppOpenShowAction(context, it, trackId, this@AdiveryAdapter))
        }
    }
  }

  /**
   * Unlike the other full-screen loaders, the ad view is built here before onAdLoaded; see
   * showAdOnUiThread.
   */
  override fun createAppOpenLoader() = object : AppOpenLoader {
    override fun load(
      context: Context,
      options: JSONObject,
      callback: AdiveryCallback,
      trackId: Long?
    ) {
        AdObject.load(
            options, callback, client.adCache!!,
            AdPlacementType.APP_OPEN,
            client.scope,
            client.downloader
        ) {
            showAdOnUiThread(context, it, callback, trackId)
        }
    }
  }

  /**
   * The main ad and every extra ad share one track id. A JSONException from any of them fails the
   * whole load, so no partial set is delivered. The cast assumes the callback came from the native
   * loader.
   */
  private fun loadNativeAds(
    context: Context,
    adObject: AdObject,
    trackId: Long?,
    loadCallback: (Boolean) -> Unit
  ) {
    try {
      val ad = buildNativeAd(context, adObject, trackId)
      val extraAds = adObject.extraAds?.map { buildNativeAd(context, it, trackId) }
      // A null extraAds list is passed on as null.
      ad.setExtraAds(extraAds)
      (adObject.callback as AdiveryNativeCallback).onAdLoaded(ad)
      loadCallback(true)
    } catch (e: JSONException) {
      Logger.error("Failed to parse ad object", e)
      adObject.callback.onAdLoadFailed("Internal error.")
      loadCallback(false)
    }
  }

  /**
   * "headline" and "call_to_action" are required and throw JSONException when absent; description,
   * advertiser, icon and image fall back to optString's default.
   */
  @Throws(JSONException::class)
  private fun buildNativeAd(context: Context, adObject: AdObject, trackId: Long?): AdiveryNativeAd {
    val content = adObject.content
    return NativeAdFromAdObject(
      content.getString("headline"),
      content.getString("call_to_action"),
      content.optString("description"),
      content.optString("advertiser"),
      this@AdiveryAdapter,
      adObject.assets.optString("icon"),
      adObject.assets.optString("image"),
      adObject, trackId,
      context
    )
  }

  /**
   * Opens AdActivity for the ad object, then marks the tracked request shown with the current
   * time.
   */
  private class AppOpenShowAction(
    private val context: Context,
    private val adObject: AdObject,
    private val trackId: Long?,
    private val adapter: AdiveryAdapter
  ) : AdDisplayAction() {
    override fun show(callback: () -> Unit) {
      AdActivity.start(context, adObject)
      if (trackId != null) {
        adapter.client.eventTracker?.updateRequest(trackId, shown = true, shownAt = System.currentTimeMillis().toString())
      } else {
        Logger.warn("DB ID should not be null!")
      }
    }
  }

  private class OfferWallShowAction(
    private val context: Context,
    private val adObject: AdObject,
    private val trackId: Long?,
    private val adapter: AdiveryAdapter
  ) : AdDisplayAction() {
    override fun show(callback: () -> Unit) {
      AdActivity.start(context, adObject)
      if (trackId != null) {
        adapter.client.eventTracker?.updateRequest(trackId, shown = true, shownAt = System.currentTimeMillis().toString())
      } else {
        Logger.warn("DB ID should not be null!")
      }
    }
  }

  /**
   * The order is to show the container in the given activity, notify onAdShown, then update the
   * tracked row.
   */
  private class ActivityAdShowListener(
    private val adContainer: AdContainer,
    private val callback: AdiveryCallback,
    private val trackId: Long?,
    private val adapter: AdiveryAdapter
  ) : ActivityShowCallback() {
    override fun show(activity: Activity) {
      adContainer.show(activity)
      callback.onAdShown()
      if (trackId != null) {
        adapter.client.eventTracker?.updateRequest(trackId, shown = true, shownAt = System.currentTimeMillis().toString())
      } else {
        Logger.warn("DB ID should not be null!")
      }
    }
  }

  private class RewardedShowAction(
    private val context: Context,
    private val adObject: AdObject,
    private val trackId: Long?,
    private val adapter: AdiveryAdapter
  ) : AdDisplayAction() {
    override fun show(callback: () -> Unit) {
      AdActivity.start(context, adObject)
      if (trackId != null) {
        adapter.client.eventTracker?.updateRequest(trackId, shown = true, shownAt = System.currentTimeMillis().toString())
      } else {
        Logger.warn("DB ID should not be null!")
      }
    }
  }

  /**
   * The text getters return values fixed at build time. getIcon and getImage decode the asset
   * again on each call and may return null. recordClick reports "click", opens the click URL, then
   * notifies the callback.
   */
  private class NativeAdFromAdObject(
    private val headline: String,
    private val callToAction: String,
    private val description: String,
    private val advertiser: String,
    private val adapter: AdiveryAdapter,
    private val iconUrl: String,
    private val imageUrl: String,
    private val adObject: AdObject,
    private val trackId: Long?,
    private val context: Context
  ) : AdiveryNativeAd() {
    override fun getHeadline() = headline
    override fun getCallToAction() = callToAction
    override fun getDescription() = description
    override fun getAdvertiser() = advertiser
    override fun getIconUrl() = iconUrl
    override fun getImageUrl() = imageUrl
    override fun getIcon() = adapter.loadImageAsset(iconUrl)
    override fun getImage() = adapter.loadImageAsset(imageUrl)
    override fun recordClick() {
      adObject.eventReporter.report("click")
      ClickTracker.handleClick(context, adObject.clickUrl)
      adObject.callback.onAdClicked()
    }

    /**
     * Reports "impression", notifies onAdShown, then marks the tracked row shown; calling it twice
     * reports twice.
     */
    override fun recordImpression() {
      adObject.eventReporter.report("impression")
      adObject.callback.onAdShown()
      if (trackId != null) {
        adapter.client.eventTracker?.updateRequest(trackId, shown = true, shownAt = System.currentTimeMillis().toString())
      } else {
        Logger.warn("DB ID should not be null!")
      }
    }
  }

  /**
   * Any failure, including a missing path, is logged and yields null. Each call opens the stream
   * again and closes it.
   */
  private fun loadImageAsset(imagePath: String): Drawable? {
    return try {
      AssetStreams.open(imagePath).use { inputStream -> Drawable.createFromStream(inputStream, null) }
    } catch (e: Exception) {
      Logger.error(String.format("Failed to load image asset from path %s", imagePath), e)
      null
    }
  }

  /**
   * The context must be an Activity: the cast throws ClassCastException before any UI work
   * otherwise.
   */
  private fun showAdOnUiThread(
    context: Context,
    adObject: AdObject,
    callback: AdiveryCallback,
    trackId: Long?
  ) {
    val activity = context as Activity
    DisplayUtils.runOnUiThread {
      val viewPort = FrameLayout(context)
      // Fall back to the non-localized label when the label resource can't be read.
      val appName = try {
          client.context.getString(client.context.applicationInfo.labelRes)
      } catch (e: Throwable) {
          client.context.applicationInfo.nonLocalizedLabel.toString()
      }
      // The container wraps viewPort, so the ad view added below is what it later shows.
      val adContainer = AdContainer(activity, viewPort)
      // The icon is converted once; when it yields null, the view is built without setting an app
      // icon.
      val iconUri = DisplayUtils.toStream(appIcon)
      // This writes into the ad object's own content JSON before AdView reads it, so the change
      // stays with that object.
      adObject.content.put("sdk_version", "4.10.0-alpha.1")
      val adView = AdView(context, adObject, ContainerCallback(adContainer), appName, iconUri)
      if (iconUri != null) {
        adView.setAppIconRes(iconUri)
      }
      viewPort.addView(adView, ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
      ))
      // The container is prepared before the listener is handed out, so the caller's later show
      // call works on a prepared container.
      adContainer.prepare()
      callback.onAdLoaded(ActivityAdShowListener(adContainer, callback, trackId, this@AdiveryAdapter))
    }
  }
}
