/*
 * Connects the Chartboost SDK to the mediation framework, for rewarded video only. initialize
 * applies consent, the proxy flag and an optional mediation URL from config, then starts the SDK
 * with app_id and signature_id. createLoader applies the proxy flag and URL again, since both live
 * in the shared ChartboostURL and URL objects, and then hands out a loader. The loader caches a
 * video for the ad_unit_id in the request params. It registers a delegate that turns Chartboost's
 * rewarded-video events for that placement into AdiveryCallback calls and tracker events.
 */
package com.adivery.sdk.networks.charboost

import android.content.Context
import com.adivery.mediation.ChartboostURL
import com.adivery.mediation.URL
import com.adivery.sdk.AdNetworkAdapter
import com.adivery.sdk.AdPlacementType
import com.adivery.sdk.AdResponses
import com.adivery.sdk.AdiveryCallback
import com.adivery.sdk.AdiveryClient
import com.adivery.sdk.Logger
import com.adivery.sdk.RewardedLoader
import com.chartboost.sdk.Chartboost
import com.chartboost.sdk.ChartboostDelegate
import com.chartboost.sdk.Libraries.CBLogging
import com.chartboost.sdk.Model.CBError
import org.json.JSONObject

class ChartboostAdapter :
    AdNetworkAdapter("CHARTBOOST", "com.chartboost.sdk.Chartboost") {
    override fun initialize() {
        Logger.instance.info("chartoost initialize called")
        // Consent is only ever set to YES_BEHAVIORAL here; without consent no consent call is made
        // at all.
        if (hasConsent()) {
            Chartboost.setPIDataUseConsent(
                client.context,
                Chartboost.CBPIDataUseConsent.YES_BEHAVIORAL
            )
        }
        // If reading "local" throws, the exception is swallowed and the shared proxy flag keeps
        // whatever value it had before.
        try {
            ChartboostURL.useProxy = config.getString("local") == "true"
        } catch (ignored: Throwable) {
        }

        // An empty value leaves the global mediation URL unchanged, so it is only overwritten when
        // config supplies one.
        val url = config.optString("mediation_url")
        if (url.isNotEmpty()) URL.MEDIATION_URL = url

        Chartboost.startWithAppId(
            client.context,
            config.getString("app_id"),
            config.getString("signature_id")
        )
        // These SDK-wide settings are applied after startWithAppId; logging is fixed at ALL here,
        // and setLoggingEnabled does not change it.
        Chartboost.setShouldPrefetchVideoContent(true)
        Chartboost.setAutoCacheAds(true)
        Chartboost.setLoggingLevel(CBLogging.Level.ALL)
    }

    override fun createLoader(): RewardedLoader? {
        // Repeats the proxy and mediation URL setup from initialize, so the shared values match
        // config at the moment a loader is created.
        try {
            ChartboostURL.useProxy = config.getString("local") == "true"
        } catch (ignored: Throwable) {
        }
        val url = config.optString("mediation_url")
        if (url.isNotEmpty()) URL.MEDIATION_URL = url
        return ChartboostRewardedLoader(this)
    }

    /**
     * Does nothing for this network.
     */
    override fun setLoggingEnabled(loggingEnabled: Boolean) {
    }

    override suspend fun requestAds(
        context: Context,
        adivery: AdiveryClient,
        placementId: String,
        placementType: AdPlacementType,
        response: AdResponses.Response,
        count: Int
    ): Any? {
        // Always returns null whatever the arguments; ads are fetched through the loader from
        // createLoader instead.
        return null
    }

    class ChartboostRewardedLoader(private val adapter: ChartboostAdapter) :
        RewardedLoader() {

        override fun loadAd(
            context: Context, params: JSONObject,
            callback: AdiveryCallback, timeout: Long?
        ) {
            val placementId = params.optString("ad_unit_id")
            // Without an ad_unit_id the method returns without touching the callback, so the
            // caller hears neither a load nor a failure.
            if (placementId.isEmpty()) return
            // Chartboost holds a single static delegate, so each delegate compares the event
            // location with its own placementId and ignores events for other placements.
            Chartboost.setDelegate(
                ChartboostRewardedDelegate(
                    placementId,
                    callback,
                    this,
                    adapter
                )
            )
            // The result arrives later, through didCacheRewardedVideo or
            // didFailToLoadRewardedVideo on the delegate set just above.
            Chartboost.cacheRewardedVideo(placementId)
        }

        class ChartboostRewardedDelegate(
            private val placementId: String,
            private val callback: AdiveryCallback,
            private val loader: ChartboostRewardedLoader,
            private val adapter: ChartboostAdapter
        ) : ChartboostDelegate() {

            override fun didDisplayRewardedVideo(location: String?) {
                if (location == placementId) {
                    callback.onAdShown()
                    val placement = adapter.getPlacement(placementId)
                    placement?.adObject?.tracker?.track("impression")
                }
            }

            /**
             * Dismissal is not reported; closing reaches the callback through
             * didCloseRewardedVideo.
             */
            override fun didDismissRewardedVideo(location: String?) {}

            override fun didFailToLoadRewardedVideo(
                location: String?,
                error: CBError.CBImpressionError?
            ) {
                if (location == placementId) {
                    // A null error becomes the text "null" through Kotlin's nullable toString.
                    callback.onAdLoadFailed(error.toString())
                    val placement = adapter.getPlacement(placementId)
                    placement?.failureHandler?.notifyFailed()
                }
            }

            override fun didCompleteRewardedVideo(
                location: String?,
                reward: Int
            ) {
                if (location == placementId) {
                    // The reward amount is not used; only the loader's isRewarded flag is set, and
                    // then the complete event is tracked.
                    loader.isRewarded = true
                    val placement = adapter.getPlacement(placementId)
                    placement?.adObject?.tracker?.track("complete")
                }
            }

            override fun didCacheRewardedVideo(location: String?) {
                if (location == placementId) {
                    // The cached location becomes the ad instance handed to onAdLoaded.
                    val ad =
                        ChartboostRewardedAd(location)
                    callback.onAdLoaded(ad)
                }
            }

            override fun didClickRewardedVideo(location: String?) {
                if (location == placementId) {
                    callback.onAdClicked()
                }
            }

            override fun didCloseRewardedVideo(location: String?) {
                if (location == placementId) {
                    // The ad passed on closing comes from the loader, not from this delegate.
                    callback.onAdClosed(loader.getAd())
                }
            }

        }

    }

    override fun getAdUnitId(
        placementId: String, network: AdResponses.AdObject
    ): String {
        // Reads the same ad_unit_id key that loadAd takes from its params.
        return network.params.getString("ad_unit_id")
    }
}
