// Stand-in for Flutter's channels (not served): a messenger keeps handlers by channel name.
package io.flutter.plugin.common

import android.content.Context

typealias BinaryMessenger = HashMap<String, MethodChannel.MethodCallHandler?>

class MethodCall(val method: String, val arguments: Map<String, Any?>) {
  fun <T> argument(key: String) = arguments[key] as T?
}

class MethodChannel(val messenger: BinaryMessenger, val name: String) {
  fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.set(name, handler)

  interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
  }

  /**
   * Unlike Flutter's Result, this one has no error(), so failures can only be thrown.
   */
  interface Result {
    fun success(result: Any?)
    fun notImplemented()
  }
}

interface PluginRegistry {
  class Registrar(private val messenger: BinaryMessenger, private val context: Context) {
    fun messenger() = messenger
    fun context() = context
  }
}
