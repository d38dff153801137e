/*
 * Drives UmengPlugin as the app's Dart side would, under Robolectric and stubbed Flutter channels.
 * Each Host registers the plugin when it is built, either through onAttachedToEngine or through
 * the legacy registerWith, and both paths put a handler under "umeng" in the engine's messenger
 * map. send then calls that handler directly and returns the value passed to success,
 * "notImplemented", or the exception thrown. UmengPluginTest checks these replies, UMConfigure's
 * static state and MobclickAgent log output, while UmengExample replays calls read from a file.
 */
package com.example.umeng

import com.umeng.commonsdk.UMConfigure.*
import io.flutter.embedding.engine.plugins.*
import io.flutter.plugin.common.*
import java.io.File
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowLog

/** The app's Flutter side; [legacy]: through the old embedding's registerWith. */
open class Host(val legacy: Boolean) : MethodChannel.Result {
  val app = RuntimeEnvironment.getApplication()
  val engine = FlutterEngine()
  val binding = FlutterPlugin.FlutterPluginBinding(app, engine)
  val plugin = UmengPlugin()
  /**
   * Written only by the Result callbacks, so it holds the latest reply of the current send.
   */
  var reply: Any? = null

  init {
    if (legacy) register() else plugin.onAttachedToEngine(binding)
  }

  fun register() = UmengPlugin.registerWith(PluginRegistry.Registrar(engine.dartExecutor, app))

  override fun success(result: Any?) { reply = result }
  override fun notImplemented() { reply = "notImplemented" }

  /** A call on "umeng": its reply, or else what it threw (an error reply). */
  fun send(method: String, vararg args: Pair<String, Any?>): Any? {
    // Cleared first so that a reply left by an earlier call is not returned when this call throws
    // or gives no reply.
    reply = null
    // The !! sits inside runCatching, so a missing "umeng" handler comes back as a
    // NullPointerException rather than failing the test here.
    val thrown = runCatching { engine.dartExecutor["umeng"]!!.onMethodCall(MethodCall(method, mapOf(*args)), this) }
    // A reply of success(null) looks the same as no reply, so that case returns the exception or
    // null.
    return reply ?: thrown.exceptionOrNull()
  }
}

@RunWith(RobolectricTestRunner::class)
class UmengPluginTest : Host(false) {
  /**
   * mapOf keeps the last value for a repeated key, so each pair in changes overrides the matching
   * default.
   */
  fun init(vararg changes: Pair<String, Any?>) =
    send("umengInit", "appkey" to "key", "channel" to "ch", "deviceType" to 1, "pushSecret" to "", *changes)

  @Test
  fun attachAnswersUntilDetached() {
    assertEquals("Android 15", send("getPlatformVersion"))
    assertEquals("notImplemented", send("unknown"))
    plugin.onDetachedFromEngine(binding)
    assertNull(engine.dartExecutor["umeng"])
  }

  @Test
  fun initThroughRegisterWithStartsTheSdk() {
    UmengPlugin::class.java.getDeclaredField("mApplication").apply { isAccessible = true }.set(null, null)
    register()
    val sdk = listOf(init(), getInitStatus(), sAppkey, sChannel, "$AUTO_ACTIVITY_PAGE_COLLECTION")
    assertEquals(listOf("Android umengInit", true, "key", "ch", "AUTO"), sdk)
  }

  @Test
  fun logProfileAndEventsReachTheSdk() {
    assertEquals("Android logEnabled", send("logEnabled", "isEnabled" to true))
    init()
    send("profileSignIn", "provider" to "wx", "id" to "u42")
    send("umengEvent", "evenname" to "buy", "evendata" to "book")
    send("umengEvent", "evenname" to "open", "evendata" to "")
    send("umengEvent", "evenname" to "look")
    send("profileSignOff")
    // Drops the ts, ds and pn fields so the text can be compared exactly, e.g.
    // {"id":"buy","ts":17,"buy":"book"} becomes {"id":"buy","buy":"book"}.
    val log = { ShadowLog.getLogsForTag("MobclickAgent").joinToString { it.msg }.replace(Regex(""","(ts|ds|pn)":[^,}]+"""), "") }
    // Waits at most 400 × 50 ms = 20 s for "ekv" to appear, then skips the sleep on the remaining
    // rounds.
    repeat(400) { if ("ekv" !in log()) Thread.sleep(50) }
    assertTrue(log(), """{"provider":"wx","puid":"u42"}""" in log() && """[{"id":"buy","buy":"book"},{"id":"open"},{"id":"look"}]""" in log())
  }

  @Test
  fun missingOrMistypedArgumentsThrowWithNoReply() {
    // Each call has a mistyped, null or missing argument, and send returns a RuntimeException only
    // when the plugin gave no reply.
    listOf(
      init("appkey" to "other", "deviceType" to "1"),
      init("appkey" to "other", "pushSecret" to null),
      send("umengEvent", "evendata" to "book"),
      send("umengEvent"),
    ).forEach { assertTrue("$it", it is RuntimeException) }
    // Checks that the rejected appkey "other" never reached the SDK.
    assertNotEquals("other", sAppkey)
  }
}

/** The start: plays the app's Dart side, as README tells. */
@RunWith(RobolectricTestRunner::class)
class UmengExample : Host(System.getProperty("legacy") != null) {
  @Test
  fun run() {
    ShadowLog.stream = System.out
    for (line in File(System.getProperty("calls")).readLines()) {
      // Each line is a method name, optionally followed by a space and a JSON object of arguments,
      // e.g. umengEvent {"evenname":"buy"}; a line with no space gets {}.
      val json = JSONObject(line.substringAfter(' ', "{}"))
      println("$line -> " + send(line.substringBefore(' '), *json.keys().asSequence().map { it to json[it] }.toList().toTypedArray()))
    }
    Thread.sleep(3000)
    // Only the attached path is detached, since the legacy path went through registerWith instead
    // of onAttachedToEngine.
    if (!legacy) plugin.onDetachedFromEngine(binding)
  }
}
