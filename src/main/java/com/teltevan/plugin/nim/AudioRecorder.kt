/*
 * Wraps MediaRecorder for voice messages and reports each step to the IAudioRecordCallback. start
 * creates the cache file, then prepares and starts recording, and reports ready, start or failure.
 * stop ends the recording and reports success with its elapsed time, cancel, or failure. The
 * recorder and file fields carry state from start to stop and release. When MediaRecorder reaches
 * the maximum duration, its info listener calls stop itself.
 */
package com.teltevan.plugin.nim

import android.content.Context
import android.media.MediaRecorder
import android.os.SystemClock
import android.util.Log
import com.netease.nimlib.sdk.media.record.IAudioRecordCallback
import com.netease.nimlib.sdk.media.record.RecordType
import java.io.File

/**
 * Records the microphone into a new AAC file in the app's cache folder, for at most duration
 * seconds, and reports through the SDK's record callback.
 */
class AudioRecorder private constructor(private val context: Context, private val duration: Int, private val callback: IAudioRecordCallback) {
    private val tag = "AudioRecorder"
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var startTime: Long = 0

    companion object {
        fun create(context: Context, duration: Int, callback: IAudioRecordCallback): AudioRecorder {
            return AudioRecorder(context, duration, callback)
        }
    }

    // The input level since the last read, 0 when not recording.
    val power: Int
        get() = recorder?.maxAmplitude ?: 0

    fun start() {
        callback.onRecordReady()
        // The file exists before any recorder setup, so each failure path below can delete it.
        val file = File.createTempFile("audio", ".aac", context.cacheDir)
        this.file = file
        try {
            val recorder = MediaRecorder()
            this.recorder = recorder
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS)
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            recorder.setOutputFile(file.path)
            // duration is in seconds and MediaRecorder takes milliseconds, so 10 becomes 10000.
            recorder.setMaxDuration(duration * 1000)
            recorder.setOnInfoListener { _, what, _ ->
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    callback.onRecordReachedMaxTime(duration * 1000)
                    stop(false)
                }
            }
            recorder.prepare()
            recorder.start()
            // startTime is taken only after start returns, so the reported length leaves out
            // setup.
            startTime = SystemClock.elapsedRealtime()
            callback.onRecordStart(file, RecordType.AAC)
        } catch (e: Exception) {
            Log.i(tag, "start fail", e)
            file.delete()
            callback.onRecordFail()
        }
    }

    /**
     * Ends the recording: kept and reported with its length, or, when cancelled, deleted. Each
     * callback's receiver releases the recorder; nothing happens once it is released.
     */
    fun stop(isCancel: Boolean) {
        // recorder is null before start and after release, and stop then does nothing.
        val recorder = this.recorder ?: return
        val file = this.file!!
        try {
            // MediaRecorder.stop throws when no valid audio was captured. The file is then deleted
            // and failure is reported instead of success.
            recorder.stop()
        } catch (e: RuntimeException) {
            Log.i(tag, "stop fail", e)
            file.delete()
            callback.onRecordFail()
            return
        }
        if (isCancel) {
            file.delete()
            callback.onRecordCancel()
        } else {
            // The length is elapsed milliseconds since start: started at 5000 and stopped at 6000
            // gives 1000.
            callback.onRecordSuccess(file, SystemClock.elapsedRealtime() - startTime, RecordType.AAC)
        }
    }

    fun release() {
        recorder?.release()
        recorder = null
    }
}
