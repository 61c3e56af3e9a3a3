// Stand-in for the ad SDK's ad objects and ad views (an ad service, which can't be had here): the
// types that AdiveryAdapter uses from its own package.
package com.adivery.sdk.networks.adivery

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.adivery.sdk.AdPlacementType
import com.adivery.sdk.AdiveryCallback
import com.adivery.sdk.DisplayUtils
import com.adivery.sdk.Downloader
import com.adivery.sdk.AdContainer
import com.adivery.sdk.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.File
import java.io.InputStream

/** An ad from the server's options: content, assets by name (cached paths once loaded), click URL, extra ads. */
class AdObject(val callback: AdiveryCallback, val type: AdPlacementType, options: JSONObject) {
  val content: JSONObject = options.getJSONObject("content")
  // A copy: the cached paths replace the URLs here, not in the server's options.
  val assets = JSONObject((options.optJSONObject("assets") ?: JSONObject()).toString())
  val clickUrl: String = options.optString("click_url")
  var extraAds: List<AdObject>? = null
  val eventReporter = EventReporter()

  /** Reports the ad's tracking events (click, impression); `events` keeps them. */
  class EventReporter {
    val events = ArrayList<String>()

    fun report(event: String) {
      Logger.debug("ad event: $event")
      events.add(event)
    }
  }

  companion object {
    /**
     * Parses the ad, downloads its assets into `cache`, then runs `block` on the UI thread; calls
     * callback.onAdLoadFailed when the ad or an asset can't be had.
     */
    fun load(options: JSONObject, callback: AdiveryCallback, cache: File, type: AdPlacementType,
             scope: CoroutineScope, downloader: Downloader, block: (AdObject) -> Unit) {
      scope.launch {
        val ad = try {
          parse(options, callback, cache, type, downloader)
        } catch (e: Exception) {
          Logger.error("Failed to load ad", e)
          null
        }
        DisplayUtils.runOnUiThread { if (ad != null) block(ad) else callback.onAdLoadFailed("Ad unavailable.") }
      }
    }

    private fun parse(options: JSONObject, callback: AdiveryCallback, cache: File, type: AdPlacementType,
                      downloader: Downloader): AdObject {
      val ad = AdObject(callback, type, options)
      for (name in ad.assets.keys().asSequence().toList()) {
        val url = ad.assets.getString(name)
        val file = File(cache, Integer.toHexString(url.hashCode()))
        downloader.download(url, file)
        ad.assets.put(name, file.path)
      }
      val extra = options.optJSONArray("extra_ads")
      if (extra != null) {
        ad.extraAds = (0 until extra.length()).map { parse(extra.getJSONObject(it), callback, cache, type, downloader) }
      }
      return ad
    }
  }
}

/** Shows an ad's content and image; the app-open form also the app's name and icon, and a close. */
class AdView(context: Context, adObject: AdObject) : LinearLayout(context) {
  private val appIcon = ImageView(context)

  init {
    orientation = VERTICAL
    addView(TextView(context).apply { text = adObject.content.optString("headline") })
    addView(TextView(context).apply { text = adObject.content.optString("description") })
    val image = adObject.assets.optString("image")
    if (image.isNotEmpty()) addView(ImageView(context).apply { setImageBitmap(BitmapFactory.decodeFile(image)) })
  }

  constructor(context: Context, adObject: AdObject, containerCallback: ContainerCallback, appName: String,
              appIcon: InputStream?) : this(context, adObject) {
    addView(this.appIcon, 0)
    addView(TextView(context).apply { text = appName }, 1)
    addView(Button(context).apply {
      text = "Close"
      setOnClickListener { containerCallback.close() }
    })
  }

  fun setAppIconRes(icon: InputStream) {
    appIcon.setImageBitmap(BitmapFactory.decodeStream(icon))
  }
}

/** Closes the ad's container: its view port leaves the activity. */
class ContainerCallback(private val adContainer: AdContainer) {
  fun close() {
    (adContainer.viewPort.parent as? ViewGroup)?.removeView(adContainer.viewPort)
  }
}

/** The ad screen: shows one ad's AdView. */
class AdActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val ad = ads.remove(intent.getIntExtra(EXTRA_AD, -1)) ?: return finish()
    setContentView(AdView(this, ad))
  }

  companion object {
    private const val EXTRA_AD = "ad"
    private val ads = HashMap<Int, AdObject>()
    private var next = 0

    fun start(context: Context, adObject: AdObject) {
      val id = synchronized(ads) { next++.also { ads[it] = adObject } }
      val intent = Intent(context, AdActivity::class.java).putExtra(EXTRA_AD, id)
      if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      context.startActivity(intent)
    }
  }
}

/** A native ad: the app lays out its fields; extra ads come with it. */
abstract class AdiveryNativeAd {
  private var extras: List<AdiveryNativeAd>? = null

  fun setExtraAds(ads: List<AdiveryNativeAd>?) {
    extras = ads
  }

  fun getExtraAds() = extras

  abstract fun getHeadline(): String
  abstract fun getCallToAction(): String
  abstract fun getDescription(): String
  abstract fun getAdvertiser(): String
  abstract fun getIconUrl(): String
  abstract fun getImageUrl(): String
  abstract fun getIcon(): Drawable?
  abstract fun getImage(): Drawable?
  abstract fun recordClick()
  abstract fun recordImpression()
}
