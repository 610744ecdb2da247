/*
 * Stands in for Flutter's embedding in tests. The plugin registers its method and event handlers
 * here by channel name, and call and listen invoke them directly with a Result or EventSink that
 * turns each answer into a line. Every line goes through out, so it is stored in lines and also
 * handed to log. Time moves only through the main looper: call idles it once the handler returns,
 * and advance runs whatever falls due within the span. Construction resets NimServer and registers
 * the plugin, so each Host starts from the SDK's empty state.
 */
package com.teltevan.plugin.nim.example

import android.app.Activity
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import android.telephony.TelephonyManager
import com.netease.nimlib.sdk.NimServer
import com.netease.nimlib.sdk.avchat.AVChatManager
import com.teltevan.plugin.nim.NimPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

/**
 * Flutter's part and no more, under Robolectric: the Registrar over the application and an
 * activity, and the messenger that keeps each channel's handler by name. It starts from the SDK's
 * fresh state, as an app does, and registers the plugin. Every answer and event goes to log as a
 * line and is kept in [lines].
 */
class Host(private val log: (String) -> Unit = {}) : PluginRegistry.Registrar, BinaryMessenger {
    // Keyed by channel name. The value is whatever the plugin set, and call and listen cast it
    // back to its type.
    private val handlers = mutableMapOf<String, Any>()
    private val viewDestroyListeners = mutableListOf<PluginRegistry.ViewDestroyListener>()
    // setup() drives the activity through create, start and resume, so the plugin gets a live
    // activity.
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val lines = mutableListOf<String>()

    init {
        // The device knows every media source as lasting MEDIA_MS.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(MEDIA_MS, 0) }
        // The reset runs before registration, so the plugin never sees accounts or messages left
        // by an earlier Host.
        NimServer.reset()
        NimPlugin.registerWith(this)
    }

    override fun activity(): Activity = activity
    override fun context(): Context = activity.application
    override fun messenger(): BinaryMessenger = this
    override fun lookupKeyForAsset(asset: String, packageName: String) = "flutter_assets/packages/$packageName/$asset"
    override fun addViewDestroyListener(listener: PluginRegistry.ViewDestroyListener) {
        viewDestroyListeners.add(listener)
    }
    override fun setMessageHandler(channel: String, handler: Any) {
        handlers[channel] = handler
    }

    // Returns the line so callers can also collect it, as call does for its answers.
    private fun out(line: String): String {
        lines.add(line)
        log(line)
        return line
    }

    /** Calls a method as Flutter does; returns the answers it got. */
    fun call(method: String, args: Map<String, Any?> = mapOf()): List<String> {
        val answers = mutableListOf<String>()
        // getValue throws if the plugin registered no method handler under this name.
        val handler = handlers.getValue("com.teltevan.plugin.nim/method") as MethodChannel.MethodCallHandler
        handler.onMethodCall(MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) { answers.add(out("reply $method $result")) }
            // Only the error code reaches the line, as in "error sendMessage Missing Params"; the
            // message and details are dropped.
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answers.add(out("error $method $errorCode")) }
            override fun notImplemented() { answers.add(out("notImplemented $method")) }
        })
        // As an app's main thread does once the handler returns: what is due now runs.
        shadowOf(Looper.getMainLooper()).idle()
        return answers
    }

    fun listen() {
        val handler = handlers.getValue("com.teltevan.plugin.nim/event") as EventChannel.StreamHandler
        handler.onListen(null, EventChannel.EventSink { out("event $it") })
    }

    /** The events so far, as their JSON. */
    fun events() = lines.filter { it.startsWith("event ") }.map { it.removePrefix("event ") }

    // Runs every main-looper task that falls due within ms and moves the shadow clock on by ms, so
    // advance(1000) fires a 1000 ms timer.
    fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The phone's call state: 0 idle, 1 ringing, 2 off-hook. */
    fun phone(state: Int) = shadowOf(activity.getSystemService(TelephonyManager::class.java)).setCallState(state, "")

    fun headset(connected: Boolean) {
        // The output device list is set before audioDeviceChanged is reported, so AudioManager
        // already lists the headset, or nothing, when the change arrives.
        shadowOf(activity.getSystemService(AudioManager::class.java)).setOutputDevices(
            if (connected) listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()) else listOf()
        )
        AVChatManager.getInstance().audioDeviceChanged(1, connected)
    }

    // The listeners get null for the view.
    fun viewDestroy() = viewDestroyListeners.forEach { it.onViewDestroy(null) }

    companion object {
        /**
         * Every media source played under Host lasts this many milliseconds, and the tests also
         * use it as their unit of waiting time.
         */
        const val MEDIA_MS = 1000
    }
}
