// Stand-in for the ad SDK's client side (an ad service, which can't be had here): the client with its
// event tracker, impression caps, ad cache and downloader, the ad server fetch, and placement state.
package com.adivery.sdk

import android.content.Context
import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.URL
import java.util.UUID

class AdiveryClient(
  val context: Context,
  val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
) {
  val eventTracker: EventTracker? = EventTracker()
  val impressionCapManager: ImpressionCapManager? = ImpressionCapManager()
  val adCache: File? = File(context.cacheDir, "adivery").apply { mkdirs() }
  val downloader = Downloader()
}

/** Rows of ad requests: insertRequest adds one and returns its id; updateRequest sets named fields. */
class EventTracker {
  val rows = ArrayList<MutableMap<String, Any?>>()

  @Synchronized
  fun insertRequest(time: String, requestId: String, placementId: String, placementType: String): Long {
    rows.add(mutableMapOf("time" to time, "request_id" to requestId, "placement_id" to placementId,
      "placement_type" to placementType))
    return rows.size.toLong()
  }

  @Synchronized
  fun updateRequest(id: Long, responseTime: String? = null, responseCode: String? = null,
                    shown: Boolean? = null, shownAt: String? = null) {
    val row = rows[(id - 1).toInt()]
    mapOf("response_time" to responseTime, "response_code" to responseCode, "shown" to shown,
      "shown_at" to shownAt).forEach { (name, value) -> if (value != null) row[name] = value }
  }
}

class ImpressionCapManager {
  var caps: JSONArray? = null
    private set

  fun setImpressionCaps(caps: JSONArray) {
    this.caps = caps
  }
}

class Downloader {
  /** Copies the bytes at `url` into `target`. */
  fun download(url: String, target: File) {
    URL(url).openStream().use { input -> target.outputStream().use { input.copyTo(it) } }
  }
}

class AdResponses {
  class Network(val name: String, val params: JSONObject?)

  class AdResponse(val code: Int, val networks: List<Network?>, var dbId: Long? = null)

  companion object {
    const val SUCCESS = 200
    const val NO_REPLY = -1
  }
}

class AdLoadException(val code: Int) : Exception("ad load failed with code $code")

/** The ad server. Its reply for a placement is read from `<serverUrl><placementId>.json`. */
object AdFetcher {
  /** The server's location, a setting (the system property adivery.server.url by default). */
  var serverUrl: String? = System.getProperty("adivery.server.url")

  suspend fun fetch(
    context: Context, adivery: AdiveryClient, placementId: String, placementType: AdPlacementType, count: Int
  ): AdResponses.AdResponse = withContext(Dispatchers.IO) {
    val reply = try {
      URL(URL(serverUrl), "$placementId.json").readText()
    } catch (e: Exception) {
      throw AdLoadException(AdResponses.NO_REPLY)
    }
    val json = JSONObject(reply)
    val code = json.getInt("code")
    if (code != AdResponses.SUCCESS) throw AdLoadException(code)
    val networks = json.optJSONArray("networks") ?: JSONArray()
    AdResponses.AdResponse(code, (0 until networks.length()).map {
      val network = networks.getJSONObject(it)
      AdResponses.Network(network.getString("name"), network.optJSONObject("params"))
    })
  }
}

/** A placement's backoff policy: after a failure it backs off for `backoff` seconds. */
class PlacementState(val placementId: String, private val backoff: Int, val isActive: Boolean) {
  private var backoffUntil = 0L

  val isBackingOff: Boolean
    get() = SystemClock.elapsedRealtime() < backoffUntil

  fun startBackoff() {
    backoffUntil = SystemClock.elapsedRealtime() + backoff * 1000L
  }
}

object RequestIdProvider {
  fun requestId(): String = UUID.randomUUID().toString()
}
