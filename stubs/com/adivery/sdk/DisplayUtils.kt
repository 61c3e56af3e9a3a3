// Stand-in for the ad SDK's helpers (an ad service, which can't be had here): logging, the UI thread,
// sizes, cached asset streams, click handling and the container that shows an ad over an activity.
package com.adivery.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ViewGroup
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.io.InputStream

object Logger {
  private const val TAG = "Adivery"
  private var enabled = false

  fun setEnabled(enabled: Boolean) {
    this.enabled = enabled
  }

  fun debug(message: String) {
    if (enabled) Log.d(TAG, message)
  }

  fun info(message: String) {
    if (enabled) Log.i(TAG, message)
  }

  fun warn(message: String) {
    if (enabled) Log.w(TAG, message)
  }

  fun error(message: String, e: Throwable?) {
    if (enabled) Log.e(TAG, message, e)
  }
}

object DisplayUtils {
  /** Runs now on the UI thread, else posts there. */
  fun runOnUiThread(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post(block)
  }

  fun dpToPx(dp: Int, context: Context): Float = dp * context.resources.displayMetrics.density

  /** The drawable as a PNG stream, or null without one. */
  fun toStream(drawable: Drawable?): InputStream? {
    if (drawable == null) return null
    val width = drawable.intrinsicWidth.coerceAtLeast(1)
    val height = drawable.intrinsicHeight.coerceAtLeast(1)
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    drawable.setBounds(0, 0, width, height)
    drawable.draw(Canvas(bitmap))
    val out = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
    return ByteArrayInputStream(out.toByteArray())
  }
}

object AssetStreams {
  /** The stream of an asset that AdObject.load cached at `path`. */
  fun open(path: String): InputStream = FileInputStream(path)
}

object ClickTracker {
  fun handleClick(context: Context, url: String) {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
  }
}

/** Holds an ad's view port; show puts it over the activity's content. */
class AdContainer(val activity: Activity, val viewPort: ViewGroup) {
  fun prepare() {
    viewPort.setBackgroundColor(Color.BLACK)
    viewPort.isClickable = true
  }

  fun show(activity: Activity) {
    activity.findViewById<ViewGroup>(android.R.id.content)?.addView(viewPort,
      ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
  }
}
