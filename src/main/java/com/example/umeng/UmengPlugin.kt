/*
 * Bridges a Flutter method channel named "umeng" to the Umeng analytics SDK on Android. Either
 * registration path stores an application Context in the companion and installs a handler.
 * onMethodCall then dispatches each call by name to UMConfigure or MobclickAgent and answers with
 * a fixed string. Any call that reads the Context fails if it arrives before registration has set
 * it.
 */
package com.example.umeng

import android.content.Context
import android.os.Build

import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.Registrar

/** UmengPlugin */
class UmengPlugin: FlutterPlugin, MethodCallHandler {
  companion object {
    /**
     * Registration path for the older embedding; like onAttachedToEngine, it stores the Context
     * before any call can reach the handler.
     */
    @JvmStatic
    fun registerWith(registrar: Registrar) {
      mApplication = registrar.context()
      val channel = MethodChannel(registrar.messenger(), "umeng")
      channel.setMethodCallHandler(UmengPlugin())
    }
    /**
     * Set in onAttachedToEngine or registerWith, and read later by init and onEvent.
     */
    private lateinit var mApplication: Context
  }

  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private lateinit var channel: MethodChannel
  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    // Assigned before the handler is set, so umengInit and umengEvent never read the lateinit
    // field before it has a value.
    mApplication = flutterPluginBinding.applicationContext
    channel = MethodChannel(flutterPluginBinding.flutterEngine.dartExecutor, "umeng")
    channel.setMethodCallHandler(this);
  }

  /**
   * Matches call.method against fixed names; any other name gets notImplemented.
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    if (call.method == "getPlatformVersion") {
      result.success("Android ${Build.VERSION.RELEASE}")
    } else if(call.method == "umengInit") {
      val appkey = call.argument("appkey") as String?
      val channel = call.argument("channel") as String?
      val deviceType = call.argument("deviceType") as Int?
      val pushSecret = call.argument("pushSecret") as String?
      UMConfigure.init(mApplication, appkey!!, channel!!, deviceType!!, pushSecret!!)

      println("Android umengInit ")
      // Page collection is switched to automatic mode only after init has run.
      MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)

      result.success("Android umengInit")
    } else if(call.method == "logEnabled") {
      val islog = call.argument("isEnabled") as Boolean?

      UMConfigure.setLogEnabled(islog!!)

      println("Android logEnabled ")

      result.success("Android logEnabled")
    } else if(call.method == "profileSignIn") {
      val type = call.argument("provider") as String?
      val id = call.argument("id") as String?

      MobclickAgent.onProfileSignIn(type!!, id!!)

      println("Android profileSignIn ")

      result.success("Android profileSignIn")
    } else if(call.method == "profileSignOff") {
      
      MobclickAgent.onProfileSignOff();

      println("Android profileSignOff ")

      result.success("Android profileSignOff")
    } else if(call.method == "umengEvent") {
      val eventName = call.argument("evenname") as String?;
      val eventParam = call.argument("evendata") as String?;

      // A missing or empty evendata picks the overload without parameters, so "" and null log the
      // same way.
      if(eventParam == "" || eventParam == null) {
        MobclickAgent.onEvent(mApplication, eventName!!);
      } else {
        MobclickAgent.onEvent(mApplication, eventName!!, eventParam );
      }
      
      println("umeng 统计事件")

      result.success("Android onEvent")
    }else {
      result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Only the handler is cleared; the stored Context stays in the companion.
    channel.setMethodCallHandler(null)
  }
}
