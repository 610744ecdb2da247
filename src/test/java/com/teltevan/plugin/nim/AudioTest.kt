/*
 * Checks, through the plugin's method channel, how voice recording and playback report to Flutter:
 * begin, progress ticks, completion with duration and file, cancel, automatic stop, and the end or
 * replacement of playback. Time passes only through host.advance, so ticks and completions land at
 * exact milliseconds. Host makes every media source last MEDIA_MS.
 */
package com.teltevan.plugin.nim

import android.content.Context
import android.media.AudioManager
import com.netease.nimlib.sdk.NimServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import com.teltevan.plugin.nim.example.Host
import org.junit.Test
import java.io.File

class AudioTest : PluginFixture() {
    @Test
    fun recordingReportsProgressAndCompletes() {
        login()
        call("audioRecordStart", "duration" to 10)
        assertEquals(1, events("onRecordBegan").size)
        host.advance(1000)
        // After 1000 ms the last progress tick reports curPosition 1000.
        assertEquals(1000, events("onRecordProcess").last()["curPosition"].asInt)
        call("audioRecordStop")
        val completed = events("onRecordCompleted").single()
        assertEquals(1000, completed["duration"].asInt)
        assertTrue(File(completed["filePath"].asString).exists())
    }

    @Test
    fun cancelledRecordingIsDeleted() {
        login()
        call("audioRecordStart")
        call("audioRecordCancel")
        assertEquals("user", events("onRecordCanceled").single()["source"].asString)
        // Counts the .aac files in the cache folder; the cancelled recording's file must be gone.
        assertEquals(0, File(host.context().cacheDir, "").listFiles()!!.count { it.name.endsWith(".aac") })
    }

    @Test
    fun recordingStopsByItselfInTheWindowOrAtTheTimerLimit() {
        login()
        call("audioRecordStart", "duration" to 2)
        host.advance(10_000)
        // With a 2 s limit the recording ends at 2200 ms, not 2000, and the last tick agrees.
        assertEquals(2200, events("onRecordCompleted").single()["duration"].asInt)
        assertEquals(2200, events("onRecordProcess").last()["curPosition"].asInt)
        call("audioRecordStart", "duration" to 200)
        host.advance(200_000)
        // With a 200 s limit the recording still ends at 120100 ms, well before the requested
        // duration.
        assertEquals(120100, events("onRecordCompleted").last()["duration"].asInt)
    }

    @Test
    fun viewDestroyStopsTheRecorderTimer() {
        login()
        call("audioRecordStart")
        host.advance(400)
        host.viewDestroy()
        val ticks = events("onRecordProcess").size
        host.advance(2000)
        // After view destroy, 2000 more ms bring no further progress ticks.
        assertEquals(ticks, events("onRecordProcess").size)
    }

    @Test
    fun playbackCompletesAfterTheMediaLength() {
        login()
        call("audioPlayerStart", "path" to file(), "msgId" to "m1")
        // 10 ms before the media length nothing has completed, and the last 10 ms completes it.
        host.advance(Host.MEDIA_MS - 10L)
        assertTrue(events("onPlayCompleted").isEmpty())
        host.advance(10)
        assertEquals("m1", events("onPlayCompleted").single()["msgId"].asString)
    }

    @Test
    fun newPlayOrStopEndsThePlayingMessage() {
        login()
        call("audioPlayerStart", "path" to file(), "msgId" to "m1")
        call("audioPlayerStart", "path" to file(), "msgId" to "m2")
        // Starting m2 ends m1 with one onPlayStopped. Stopping then names m2, and neither message
        // completes later.
        assertEquals("m1", events("onPlayStopped").single()["msgId"].asString)
        call("audioPlayerStop")
        assertEquals("m2", events("onPlayStopped").last()["msgId"].asString)
        host.advance(2000)
        assertTrue(events("onPlayCompleted").isEmpty())
    }

    @Test
    fun outputModeSwitchesTheRoute() {
        login()
        val audioManager = host.context().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        call("setAudioPlayerOutputMode", "audioOutput" to "receiver")
        assertFalse(audioManager.isSpeakerphoneOn)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.mode)
        // The mode name is matched regardless of case: both receiver and SPEAKER work.
        call("setAudioPlayerOutputMode", "audioOutput" to "SPEAKER")
        assertTrue(audioManager.isSpeakerphoneOn)
    }

    @Test
    fun soundIsPlayedOnlyOnceMarked() {
        login()
        val sound = NimServer.peerSend("bob", "audio", file(), 1200, null, true)
        // Reads isPlayed of the newest message with bob; count is sent as a string.
        fun isPlayed() = call("getMessages", "peer" to "bob", "peerType" to "P2P", "count" to "1")["data"]
            .get("messages")[0]["isPlayed"].asBoolean
        assertFalse(isPlayed())
        call("setAudioPlayed", "peer" to "bob", "peerType" to "P2P", "messageId" to sound.uuid)
        assertTrue(isPlayed())
    }
}
