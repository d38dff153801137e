// Stand-in for Flutter's plugin interface and engine (not served).
package io.flutter.embedding.engine.plugins

import android.content.Context

interface FlutterPlugin {
  fun onAttachedToEngine(binding: FlutterPluginBinding)
  fun onDetachedFromEngine(binding: FlutterPluginBinding)

  class FlutterPluginBinding(val applicationContext: Context, val flutterEngine: FlutterEngine)
}

class FlutterEngine {
  /**
   * A plain map here, not Flutter's DartExecutor.
   */
  val dartExecutor = io.flutter.plugin.common.BinaryMessenger()
}
