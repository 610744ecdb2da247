/*
 * Plays one voice message at a time through MediaPlayer and tells Flutter, through the event sink,
 * how each playback ended. play stops the current player first, so a replaced message is reported
 * stopped with source user before the new one starts. Completion and failure both release the
 * player, so a later stop sends nothing for that message. setOutputMode changes AudioManager's
 * routing at once, and the audio usage it selects applies from the next play.
 */
package com.teltevan.plugin.nim

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.util.Log
import com.google.gson.Gson
import io.flutter.plugin.common.EventChannel

/**
 * Plays voice messages. Flutter hears through the event sink, as {"type":"AudioPlayer",...}, when a
 * playback completes (onPlayCompleted) and when one is stopped or fails (onPlayStopped, with the
 * source "user" or "error"), each with the message's msgId.
 */
class NimAudioPlayer private constructor(context: Context, private val eventSink: EventChannel.EventSink) {
    enum class OutputMode {
        RECEIVER, // 听筒
        SPEAKER,  // 扬声器
    }

    companion object {
        fun create(context: Context, eventSink: EventChannel.EventSink): NimAudioPlayer {
            return NimAudioPlayer(context, eventSink)
        }
    }

    private val tag = "NimAudioPlayer"
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var player: MediaPlayer? = null
    private var msgId = ""
    private var outputMode = OutputMode.SPEAKER

    /** A new play stops the one playing. */
    fun play(path: String, msgId: String) {
        // The previous message is ended while the field still holds its msgId, so its
        // onPlayStopped names it and not the new one.
        stop()
        this.msgId = msgId
        val player = MediaPlayer()
        this.player = player
        try {
            // The receiver plays on the voice-call stream, which goes to the earpiece.
            player.setAudioAttributes(AudioAttributes.Builder().setUsage(
                if (outputMode == OutputMode.RECEIVER) AudioAttributes.USAGE_VOICE_COMMUNICATION else AudioAttributes.USAGE_MEDIA
            ).build())
            player.setDataSource(path)
            // The player is released first, so a later stop finds no player and sends no second
            // event.
            player.setOnCompletionListener {
                release()
                // The listener uses the parameter msgId, captured for this play, not the field.
                sendEvent("onPlayCompleted", mapOf("msgId" to msgId))
            }
            player.prepare()
            player.start()
        } catch (e: Exception) {
            Log.i(tag, "play fail $path", e)
            release()
            sendEvent("onPlayStopped", mapOf("msgId" to msgId, "source" to "error"))
        }
    }

    fun stop() {
        // Only a live player is stopped, so stop with nothing playing sends no event.
        if (player != null) {
            release()
            sendEvent("onPlayStopped", mapOf("msgId" to msgId, "source" to "user"))
        }
    }

    fun setOutputMode(mode: OutputMode) {
        outputMode = mode
        // RECEIVER selects MODE_IN_COMMUNICATION with the speakerphone off. SPEAKER returns to
        // MODE_NORMAL with it on.
        audioManager.mode = if (mode == OutputMode.RECEIVER) AudioManager.MODE_IN_COMMUNICATION else AudioManager.MODE_NORMAL
        audioManager.isSpeakerphoneOn = mode == OutputMode.SPEAKER
    }

    private fun release() {
        player?.release()
        player = null
    }

    private fun sendEvent(name: String, data: Map<String, Any>) {
        eventSink.success(Gson().toJson(mapOf("type" to "AudioPlayer", "name" to name, "data" to data)))
    }
}
