/*
 * Drives AdiveryAdapter end to end under Robolectric and prints each result instead of asserting
 * it. It builds an activity and writes PNG assets and JSON replies into a cache folder, and
 * AdFetcher.serverUrl points at that folder as a file URI. The adapter is initialized from its
 * params, fetches an ad for "home", and the first network's params from that reply are fed in turn
 * to the banner, native, rewarded, interstitial, offer wall and app-open loaders. Every load
 * reuses the dbId returned by requestAd as its track id, and the event tracker rows are printed
 * last.
 */
import android.app.Activity
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.adivery.sdk.ActivityShowCallback
import com.adivery.sdk.AdDisplayAction
import com.adivery.sdk.AdFetcher
import com.adivery.sdk.AdLoadException
import com.adivery.sdk.AdPlacementType
import com.adivery.sdk.AdiveryBannerCallback
import com.adivery.sdk.AdiveryClient
import com.adivery.sdk.AdiveryNativeCallback
import com.adivery.sdk.BannerSize
import com.adivery.sdk.OfferWallCallback
import com.adivery.sdk.networks.adivery.AdiveryAdapter
import com.adivery.sdk.networks.adivery.AdiveryNativeAd
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Does the ad SDK's part for AdiveryAdapter and prints what comes back. */
@RunWith(RobolectricTestRunner::class)
class AdSdkHostExample {

  /** The app's callback: prints each call and keeps what was loaded. */
  private class PrintingCallback(val name: String) : OfferWallCallback() {
    /**
     * Holds whatever the last load handed over: a display action, a show listener or the failure
     * reason; waitFor polls it for non-null.
     */
    var loaded: Any? = null
    override fun onAdLoaded(ad: AdDisplayAction) { println("$name: onAdLoaded(display action)"); loaded = ad }
    override fun onAdLoaded(ad: ActivityShowCallback) { println("$name: onAdLoaded(show listener)"); loaded = ad }
    /**
     * Storing the reason too means a failed load still ends waitFor, but the later cast to
     * AdDisplayAction or ActivityShowCallback then throws.
     */
    override fun onAdLoadFailed(reason: String) { println("$name: onAdLoadFailed($reason)"); loaded = reason }
    override fun onAdShown() = println("$name: onAdShown")
    override fun onAdClicked() = println("$name: onAdClicked")
  }

  // The client's scope loads on a background thread; the UI thread runs here.
  private fun waitFor(done: () -> Boolean) {
    // Gives up after 5000 ms without throwing, so a load that never calls back reaches the next
    // step with its value still null.
    val end = System.currentTimeMillis() + 5000
    while (!done() && System.currentTimeMillis() < end) {
      // Idling the main looper runs whatever was posted to it, and the 5 ms sleep gives the
      // background work time between checks.
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(5)
    }
  }

  @Test fun run() {
    // setup() takes the activity through create, start and resume, so it can serve as both context
    // and display target for every loader.
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val server = File(activity.cacheDir, "ad-server").apply { mkdirs() }
    // Writes an 8x8 PNG under the given name and returns its file URI; each call to ad() rewrites
    // icon.png and image.png.
    fun asset(name: String) = File(server, name).also { file ->
      file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }.toURI().toString()
    // One ad's JSON: text content, asset URIs and the click URL that recordClick opens later.
    fun ad(headline: String) = JSONObject()
      .put("content", JSONObject().put("headline", headline).put("call_to_action", "Install").put("description", "An ad"))
      .put("assets", JSONObject().put("icon", asset("icon.png")).put("image", asset("image.png")))
      .put("click_url", "https://ads.example/click")
    // Builds a placements array in which each entry has a backoff of 60 and the given active flag;
    // policy("home" to true, "shop" to false) gives two entries.
    fun policy(vararg placements: Pair<String, Boolean>) = JSONObject().put("placements", JSONArray().apply {
      placements.forEach { put(JSONObject().put("placement_id", it.first).put("backoff", 60).put("active", it.second)) }
    })

    // The client's scope does the loading off the main thread, which is why each load below is
    // followed by waitFor.
    val client = AdiveryClient(activity)
    val adapter = AdiveryAdapter()
    // The client has to be set before initialize, which stores the impression caps on it.
    adapter.client = client
    // initialize reads all three keys: the VAST URL, a cap of 5 for home, and the starting policy
    // with home active and shop inactive.
    adapter.params = JSONObject().put("vast_url", "https://vast.example/vast")
      .put("impression_caps", JSONArray().put(JSONObject().put("placement_id", "home").put("cap", 5)))
      .put("policy", policy("home" to true, "shop" to false))
    adapter.setLoggingEnabled(true)
    adapter.initialize()
    println("initialize: vastUrl=${adapter.vastUrl} caps=${client.impressionCapManager!!.caps}")
    println("home active=${adapter.isPlacementActive("home")} ready=${adapter.isPlacementReady("home")}, " +
      "shop active=${adapter.isPlacementActive("shop")}")
    // A failure keeps home active but makes it not ready, because its 60 backoff has not yet run
    // out.
    adapter.onPlacementFailed("home")
    println("after a failure: home active=${adapter.isPlacementActive("home")} ready=${adapter.isPlacementReady("home")}")

    // requestAd for a placement reads <placement>.json from this folder, so home reads home.json.
    AdFetcher.serverUrl = server.toURI().toString()
    // A reply with code 200 and one ADIVERY network whose params are an ad plus a policy that
    // names only home; that policy replaces the starting one, so shop prints as active afterwards.
    File(server, "home.json").writeText(JSONObject().put("code", 200).put("networks", JSONArray().put(
      JSONObject().put("name", "ADIVERY").put("params", ad("Play now").put("policy", policy("home" to true)))))
      .toString())
    // Passing null as the previous response forces a real fetch and a new tracker row, whose id
    // comes back as dbId.
    val response = runBlocking { adapter.requestAd(activity, client, "home", AdPlacementType.BANNER, null, 1) }
    println("requestAd: code=${response.code} dbId=${response.dbId}, shop active now=${adapter.isPlacementActive("shop")}")
    try {
      // No lobby.json exists, so the fetch fails and requestAd throws AdLoadException instead of
      // returning.
      runBlocking { adapter.requestAd(activity, client, "lobby", AdPlacementType.BANNER, null, 1) }
    } catch (e: AdLoadException) {
      println("requestAd without a reply: AdLoadException code=${e.code}")
    }
    // The ADIVERY network's params are the ad JSON itself, reused as the options of every loader
    // below.
    val options = response.networks[0]!!.params!!
    val trackId = response.dbId

    var banner: View? = null
    // The size is given in dp, and the callback overrides only onAdLoaded, so other banner events
    // go unseen.
    adapter.createBannerLoader(BannerSize(320, 50)) {}.load(activity, options, object : AdiveryBannerCallback() {
      override fun onAdLoaded(view: View) { banner = view }
    }, trackId)
    waitFor { banner != null }
    // The loaded view is a container whose first child is the ad view; its layout size is printed
    // in pixels.
    val bannerAd = (banner as ViewGroup).getChildAt(0)
    println("banner: ${bannerAd.javaClass.simpleName} ${bannerAd.layoutParams.width}x${bannerAd.layoutParams.height} px")

    var native: AdiveryNativeAd? = null
    val nativeCallback = object : AdiveryNativeCallback() {
      override fun onAdLoaded(ad: AdiveryNativeAd) { native = ad }
      override fun onAdClicked() = println("native: onAdClicked")
      override fun onAdShown() = println("native: onAdShown")
    }
    // Copying options through toString keeps extra_ads out of the options that the later loaders
    // receive.
    adapter.createNativeLoader { println("native loaded: $it") }
      .load(activity, JSONObject(options.toString()).put("extra_ads", JSONArray().put(ad("Second ad"))), nativeCallback, trackId)
    waitFor { native != null }
    native!!.run {
      println("native: ${getHeadline()} / ${getCallToAction()} / ${getDescription()}, icon=${getIcon() != null}, " +
        "extra=${getExtraAds()!!.map { it.getHeadline() }}")
      // recordClick starts an activity for the click URL, whose data is printed below.
      recordClick()
      recordImpression()
    }
    println("click opened: ${shadowOf(activity).nextStartedActivity.data}")

    // Bound load references of the three full-screen loaders share one signature, so one loop can
    // drive all three.
    val loaders = listOf("rewarded" to adapter.createRewardedLoader()::load,
      "interstitial" to adapter.createInterstitialLoader()::load, "offer wall" to adapter.createOfferWallLoader()::load)
    for ((name, load) in loaders) {
      val callback = PrintingCallback(name)
      load(activity, options, callback, trackId)
      waitFor { callback.loaded != null }
      (callback.loaded as AdDisplayAction).show {}
      println("$name: opened ${shadowOf(activity).nextStartedActivity.component!!.shortClassName}")
    }

    val appOpen = PrintingCallback("app-open")
    adapter.createAppOpenLoader().load(activity, options, appOpen, trackId)
    waitFor { appOpen.loaded != null }
    (appOpen.loaded as ActivityShowCallback).show(activity)
    val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
    // The view that show added is the last child of the content view, and the ad view is that
    // container's first child.
    val adView = (content.getChildAt(content.childCount - 1) as ViewGroup).getChildAt(0) as ViewGroup
    println("app-open view: " + (0 until adView.childCount).joinToString { i ->
      adView.getChildAt(i).let { if (it is android.widget.TextView) "'${it.text}'" else it.javaClass.simpleName } })

    // Prints every row the tracker holds, including those from requestAd and from each loader's
    // track id.
    client.eventTracker!!.rows.forEach { println("event tracker row: $it") }
  }
}
