/*
 * Connects the IronSource SDK to the mediation framework for rewarded and interstitial ads.
 * initialize reads app_key, the proxy flag and an optional mediation URL from config. It starts
 * IronSource only when an activity is tracked, and its completion callback sets the initialized
 * flag through markInitialized. The rewarded loader refuses to load until that flag is set, while
 * the interstitial loader can start IronSource itself from an Activity context. IronSource is
 * driven through static calls, so the ad instances show and check whichever rewarded video or
 * interstitial the SDK currently holds.
 */
package com.adivery.sdk.networks.ironsource

import android.app.Activity
import android.content.Context
import com.adivery.mediation.ISURL
import com.adivery.mediation.URL
import com.adivery.sdk.AdInstance
import com.adivery.sdk.AdNetworkAdapter
import com.adivery.sdk.AdPlacementType
import com.adivery.sdk.AdResponses
import com.adivery.sdk.AdiveryCallback
import com.adivery.sdk.AdiveryClient
import com.adivery.sdk.InterstitialLoader
import com.adivery.sdk.Logger
import com.adivery.sdk.RewardedLoader
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.logger.IronSourceLogger
import org.json.JSONObject

class ISNetwork : AdNetworkAdapter("IRONSOURCE", "com.ironsource.mediationsdk.IronSource") {
    /**
     * Written only through setInitialized, and read by both loaders before they load.
     */
    private var initialized = false
    override fun getAdUnitId(
        placementId: String, network: AdResponses.AdObject
    ): String {
        // The placement id is returned unchanged; the response's ad object is not consulted.
        return placementId

    }

    fun setInitialized(initialized: Boolean) {
        this.initialized = initialized
    }

    override fun createLoader(): RewardedLoader? {
        val url = config.optString("mediation_url")
        if (url.isNotEmpty()) URL.MEDIATION_URL = url
        // This read is not wrapped in a try, so if reading "local" throws, the exception escapes
        // createLoader before any loader is made.
        ISURL.useProxy = config.getBoolean("local")

        return ISRewardedLoader(this)
    }

    override fun initialize() {
        val appKey = config.getString("app_key")
        ISURL.useProxy = config.getBoolean("local")
        val url = config.optString("mediation_url")
        if (url.isNotEmpty()) URL.MEDIATION_URL = url
        // With no tracked activity IronSource is not started and the flag stays false, so rewarded
        // loads fail until the interstitial loader initializes from an Activity.
        if (client.activityTracker.activity != null) {
            Logger.instance.info("IS appKey: $appKey")
            IronSource.init(
                client.activityTracker.activity,
                appKey
            ) { markInitialized(this) }
        }

    }

    class ISRewardedLoader(private val network: ISNetwork) :
        RewardedLoader() {

        override fun loadAd(
            context: Context, params: JSONObject,
            callback: AdiveryCallback, timeout: Long?
        ) {
            // Fails at once with a message rather than waiting for the init callback to arrive.
            if (!network.isInitialized()) {
                callback.onAdLoadFailed("Ironsource not initialized")
                return
            }
            // The listener, bound to this call's callback, is installed before loadRewardedVideo
            // so that it is in place for this load.
            IronSource.setManualLoadRewardedVideo(
                ISRewardedListener(
                    callback,
                    this,
                    network
                )
            )
            IronSource.loadRewardedVideo()


        }

        class ISRewardedAd(private val network: ISNetwork) :
            AdInstance() {
            override fun show(callback: () -> Unit) {
                // The callback argument is not invoked here.
                IronSource.showRewardedVideo()
            }

            override fun isReady(): Boolean {
                return IronSource.isRewardedVideoAvailable()
            }

            override fun getPlacementId(): String {
                // Returns the adapter's network name, not an IronSource placement.
                return network.networkName
            }

        }

    }

    class ISInterstitialAd(private val network: ISNetwork) :
        AdInstance() {
        override fun show(callback: () -> Unit) {
            IronSource.showInterstitial()
        }

        override fun isReady(): Boolean {
            return IronSource.isInterstitialReady()
        }

        override fun getPlacementId(): String {
            return network.networkName
        }

    }

    fun isInitialized(): Boolean {
        return initialized
    }

    override fun setLoggingEnabled(loggingEnabled: Boolean) {
        // Passing false installs nothing and leaves any listener set earlier in place.
        if (loggingEnabled)
            IronSource.setLogListener(Companion::logSdkMessage)
    }

    override fun createInterstitialLoader(): InterstitialLoader? {
        return object : InterstitialLoader() {
            override fun loadAd(
                context: Context,
                params: JSONObject,
                callback: AdiveryCallback,
                timeout: Long?
            ) {
                // Starts the SDK only when it is not yet marked initialized and the context is an
                // Activity; otherwise it loads with whatever state IronSource is already in.
                if (!this@ISNetwork.isInitialized() && context is Activity) {
                    val appKey = this@ISNetwork.config.getString("app_key")
                    IronSource.init(context, appKey)
                    // Unlike initialize, the flag is set as soon as init returns rather than from
                    // a completion callback.
                    this@ISNetwork.setInitialized(true)
                }
                // Each load installs a new interstitial listener bound to this call's callback.
                IronSource.setInterstitialListener(ISInterstitialListener(callback, this@ISNetwork))
                IronSource.loadInterstitial()
            }

        }
    }

    override suspend fun requestAds(
        context: Context,
        adivery: AdiveryClient,
        placementId: String,
        placementType: AdPlacementType,
        response: AdResponses.Response,
        count: Int
    ): Any? {
        return null
    }

    companion object {
        @JvmStatic
        fun markInitialized(network: ISNetwork) {
            Logger.instance.debug("IronSource initialized")
            network.setInitialized(true)
        }

        @JvmStatic
        fun logSdkMessage(logTag: IronSourceLogger.IronSourceTag?, logMessage: String?, logLevel: Int) {
            // For example, a null tag, message "x" and level 1 are logged as "null: x - 1".
            Logger.instance.debug("$logTag: $logMessage - $logLevel")
        }
    }
}
