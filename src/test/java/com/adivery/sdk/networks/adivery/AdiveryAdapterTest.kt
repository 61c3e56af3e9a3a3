/*
 * Unit tests for AdiveryAdapter under Robolectric. The client runs on an Unconfined coroutine
 * scope, so fetches and loads finish on the test thread and can be asserted right after each call.
 * The adapter's params give a VAST URL, a cap of 3 for p1 and a policy with p1 active and "off"
 * inactive; tests that depend on them call initialize first. Ads are JSON with PNG assets written
 * to a cache folder, and fetch replies are <placement>.json files in that folder served through
 * AdFetcher.serverUrl. trackId inserts a tracker row, and row reads back what loaders wrote to it.
 */
package com.adivery.sdk.networks.adivery

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdiveryAdapterTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Dispatchers.Unconfined starts coroutines on the calling thread, so these tests need none of
   * the example's waiting on the looper.
   */
  private val client = AdiveryClient(app, CoroutineScope(Dispatchers.Unconfined))
  private val server = File(app.cacheDir, "server").apply { mkdirs() }
  private val tracker = client.eventTracker!!
  private val adapter = AdiveryAdapter().also {
    it.client = client
    it.params = JSONObject().put("vast_url", "https://vast.example/v")
      .put("impression_caps", JSONArray().put(JSONObject().put("placement_id", "p1").put("cap", 3)))
      .put("policy", policy("p1" to true, "off" to false))
  }

  private fun policy(vararg placements: Pair<String, Boolean>) = JSONObject().put("placements", JSONArray().apply {
    placements.forEach { put(JSONObject().put("placement_id", it.first).put("backoff", 30).put("active", it.second)) }
  })

  private fun png(name: String): String {
    val file = File(server, name)
    file.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file.toURI().toString()
  }

  private fun ad(headline: String? = "Hello") = JSONObject()
    .put("content", JSONObject().put("headline", headline).put("call_to_action", "Install"))
    .put("assets", JSONObject().put("icon", png("icon.png")).put("image", png("image.png")))
    .put("click_url", "https://ads.example/click")

  /**
   * Inserts a request row for p1 and returns its id, which loaders take as their track id.
   */
  private fun trackId() = tracker.insertRequest("0", "r", "p1", "BANNER")

  /**
   * Row ids start at 1 and rows are only appended, so id 1 is at index 0 and id n at index n - 1.
   */
  private fun row(id: Long) = tracker.rows[(id - 1).toInt()]

  /** Records what a full-screen or app-open loader hands over. */
  private class Recorder : OfferWallCallback() {
    val events = ArrayList<String>()
    var action: AdDisplayAction? = null
    var showListener: ActivityShowCallback? = null
    override fun onAdLoaded(ad: AdDisplayAction) { action = ad }
    override fun onAdLoaded(ad: ActivityShowCallback) { showListener = ad }
    override fun onAdLoadFailed(reason: String) { events.add("failed $reason") }
    override fun onAdShown() { events.add("shown") }
    override fun onAdClicked() { events.add("clicked") }
  }

  @Test fun initializeReadsCapsVastUrlAndPolicy() {
    adapter.initialize()
    assertEquals("https://vast.example/v", adapter.vastUrl)
    assertEquals(3, client.impressionCapManager!!.caps!!.getJSONObject(0).getInt("cap"))
    assertFalse(adapter.isPlacementActive("off"))
    // Without vast_url, initialize throws JSONException, so that key is required.
    adapter.params.remove("vast_url")
    assertThrows(JSONException::class.java) { adapter.initialize() }
  }

  /**
   * The policy gives p1 a backoff of 30: after a failure p1 stays active but is not ready until
   * more than 30 seconds pass.
   */
  @Test fun placementsFollowTheBackoffPolicy() {
    adapter.initialize()
    assertTrue(adapter.isPlacementReady("p1"))
    adapter.onPlacementFailed("p1")
    assertTrue(adapter.isPlacementActive("p1"))
    assertFalse(adapter.isPlacementReady("p1"))
    // Moving the clock 31 s, one past the backoff, makes p1 ready again.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(31))
    assertTrue(adapter.isPlacementReady("p1"))
    assertFalse(adapter.isPlacementReady("off"))
    // A placement that is not in the policy stays active and ready even after a failure.
    adapter.onPlacementFailed("unlisted")
    assertTrue(adapter.isPlacementActive("unlisted") && adapter.isPlacementReady("unlisted"))
  }

  @Test fun requestAdFetchesAppliesThePolicyAndRecordsTheRequest() = runBlocking {
    adapter.initialize()
    AdFetcher.serverUrl = server.toURI().toString()
    // Two networks each carry a policy, OTHER marking p1 inactive and ADIVERY marking p2 inactive,
    // to show which one the adapter applies.
    File(server, "p1.json").writeText(JSONObject().put("code", 200).put("networks", JSONArray()
      .put(JSONObject().put("name", "OTHER").put("params", JSONObject().put("policy", policy("p1" to false))))
      .put(JSONObject().put("name", "ADIVERY").put("params", JSONObject().put("policy", policy("p2" to false))))).toString())
    val response = adapter.requestAd(app, client, "p1", AdPlacementType.BANNER, null, 1)
    assertEquals(200, response.code)
    // dbId is the id of the tracker row this request inserted, the first one here.
    assertEquals(1L, response.dbId)
    assertEquals("200", row(1)["response_code"])
    assertNotNull(row(1)["response_time"])
    // The new policy dropped "off" and named "p2" inactive; only ADIVERY's own entry counts.
    assertTrue(adapter.isPlacementActive("off") && adapter.isPlacementActive("p1"))
    assertFalse(adapter.isPlacementActive("p2"))
    // Passing an earlier response returns that same object without fetching, so no row is added.
    assertSame(response, adapter.requestAd(app, client, "p1", AdPlacementType.BANNER, response, 1))
    assertEquals(1, tracker.rows.size)
    // Params without a policy leave the policy as it was.
    File(server, "p3.json").writeText(JSONObject().put("code", 200).put("networks", JSONArray()
      .put(JSONObject().put("name", "ADIVERY").put("params", JSONObject()))).toString())
    assertEquals(200, adapter.requestAd(app, client, "p3", AdPlacementType.BANNER, null, 1).code)
    // The second fetch wrote row 2, and p2 stays inactive because this reply carried no policy.
    assertEquals("200", row(2)["response_code"])
    assertFalse(adapter.isPlacementActive("p2"))
  }

  @Test fun failedFetchIsRecordedAndRethrown() = runBlocking {
    AdFetcher.serverUrl = server.toURI().toString()
    File(server, "p5.json").writeText("""{"code": 500}""")
    // A missing reply file should give code -1, and a reply with code 500 should give 500; both
    // times the code is recorded in the last row and rethrown.
    for ((placement, code) in listOf("missing" to -1, "p5" to 500)) {
      val e = assertThrows(AdLoadException::class.java) { runBlocking { adapter.requestAd(app, client, placement, AdPlacementType.REWARDED, null, 1) } }
      assertEquals(code, e.code)
      assertEquals(code.toString(), tracker.rows.last()["response_code"])
    }
  }

  @Test fun bannerHandsASizedViewAndMarksItShown() {
    val density = app.resources.displayMetrics.density
    val metrics = app.resources.displayMetrics
    // Expected WRAP_CONTENT height: 50 dp when the screen height in dp is at most 720, otherwise
    // 90; with density 1 and a 640 px high screen, that gives 50 px.
    val wrapHeight = if (metrics.heightPixels / density <= 720) 50 else 90
    // A 320x50 dp banner is expected at 320 * density by 50 * density px, and MATCH_PARENT width
    // at the full screen width in pixels.
    for ((size, expected) in listOf(BannerSize(320, 50) to Pair((320 * density).toInt(), (50 * density).toInt()),
        BannerSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) to
          Pair(metrics.widthPixels, (wrapHeight * density).toInt()))) {
      var loaded: View? = null
      val id = trackId()
      adapter.createBannerLoader(size) {}.load(app, ad(), object : AdiveryBannerCallback() {
        override fun onAdLoaded(view: View) { loaded = view }
      }, id)
      val child = (loaded as FrameLayout).getChildAt(0)
      assertTrue(child is AdView)
      assertEquals(expected, Pair(child.layoutParams.width, child.layoutParams.height))
      // Loading a banner marks its row as shown, with no separate show call.
      assertEquals(true, row(id)["shown"])
    }
  }

  @Test fun nativeAdCarriesItsFieldsExtraAdsClicksAndImpressions() {
    var native: AdiveryNativeAd? = null
    val events = ArrayList<String>()
    val callback = object : AdiveryNativeCallback() {
      override fun onAdLoaded(ad: AdiveryNativeAd) { native = ad }
      override fun onAdLoadFailed(reason: String) { events.add("failed $reason") }
      override fun onAdClicked() { events.add("clicked") }
      override fun onAdShown() { events.add("shown") }
    }
    val loaded = ArrayList<Boolean>()
    val id = trackId()
    // The loader's lambda gets true here; the callback gets the ad with the extra ad as a nested
    // ad.
    adapter.createNativeLoader { loaded.add(it) }.load(app, ad().put("extra_ads", JSONArray().put(ad("Second"))), callback, id)
    val ad = native!!
    assertEquals(listOf("Hello", "Install", "Second"), listOf(ad.getHeadline(), ad.getCallToAction(), ad.getExtraAds()!![0].getHeadline()))
    assertNotNull(ad.getIcon())
    assertNotNull(ad.getImage())
    // recordClick is expected to open an ACTION_VIEW activity and report "clicked";
    // recordImpression reports "shown" and marks the row.
    ad.recordClick()
    ad.recordImpression()
    assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
    assertEquals(listOf("clicked", "shown"), events)
    assertEquals(true, row(id)["shown"])

    // With a null headline the load fails: the lambda gets false and the callback gets "Internal
    // error.".
    adapter.createNativeLoader { loaded.add(it) }.load(app, ad(headline = null), callback, id)
    assertEquals(listOf(true, false), loaded)
    assertEquals("failed Internal error.", events.last())
  }

  @Test fun fullScreenAdsOpenTheAdScreenWhenShown() {
    val recorder = Recorder()
    for (loader in listOf(adapter.createRewardedLoader()::load, adapter.createInterstitialLoader()::load)) {
      val id = trackId()
      loader(app, ad(), recorder, id)
      // show has to start AdActivity, which is built from the started Intent to check that its
      // content is an AdView.
      recorder.action!!.show {}
      val screen = Robolectric.buildActivity(AdActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
      assertTrue(screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) is AdView)
      assertEquals(true, row(id)["shown"])
      // Clearing the action makes the next pass's !! prove that the next loader handed over its
      // own action.
      recorder.action = null
    }
    val id = trackId()
    adapter.createOfferWallLoader().load(app, ad(), recorder, id)
    recorder.action!!.show {}
    // For the offer wall only the started activity's class is checked, along with the shown flag.
    assertEquals(AdActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    assertEquals(true, row(id)["shown"])
  }

  @Test fun appOpenShowsTheContainerWithTheAppNameAndIcon() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val recorder = Recorder()
    val id = trackId()
    adapter.createAppOpenLoader().load(activity, ad(), recorder, id)
    // show adds a container as the last child of the activity's content view, with the AdView as
    // its first child.
    recorder.showListener!!.show(activity)
    val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
    val adView = (content.getChildAt(content.childCount - 1) as ViewGroup).getChildAt(0) as AdView
    // The AdView's second child shows the app's label and its first child the icon.
    assertEquals("Sample App", (adView.getChildAt(1) as android.widget.TextView).text.toString())
    assertNotNull((adView.getChildAt(0) as android.widget.ImageView).drawable)
    // Showing alone gives "shown" and no click or failure event.
    assertEquals(listOf("shown"), recorder.events)
    assertEquals(true, row(id)["shown"])
  }
}
