/*
 * Checks the call flow through the plugin's rtc methods, with AVChatManager's peer methods playing
 * the remote side. Each way a call can end is checked by the code of the last onHangup event. Busy
 * replies to extra incoming calls are read back from the log lines under the AVChatManager tag.
 */
package com.teltevan.plugin.nim

import com.netease.nimlib.sdk.NimServer
import com.netease.nimlib.sdk.avchat.AVChatManager
import com.netease.nimlib.sdk.avchat.constant.AVChatEventType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import com.teltevan.plugin.nim.example.Host
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class CallTest : PluginFixture() {
    /**
     * A getter, so each use reads the current instance.
     */
    private val av get() = AVChatManager.getInstance()

    private fun hangupCode() = events("onHangup").last()["code"].asInt

    private fun busySent() = ShadowLog.getLogsForTag("AVChatManager").map { it.msg }

    @Test
    fun outgoingCallRingsOnTheEarpieceAndEstablishes() {
        login()
        assertTrue(call("rtcCall", "userId" to "bob", "fromAccountId" to "alice", "packetId" to "2")["data"]["ok"].asBoolean)
        // packetId is sent as the string "2" and comes back as the number 2 inside the onCalling
        // data.
        assertTrue(events("onCalling").single()["data"].asString.contains("\"packetId\":2"))
        // An outgoing call rings on the earpiece, so the speaker stays off until the call is
        // answered.
        assertFalse(av.speaker)
        av.peerAnswer(AVChatEventType.CALLEE_ACK_AGREE, null)
        assertEquals(1, events("onCallEstablished").single()["chatId"].asInt)
    }

    @Test
    fun outgoingCallEndCodes() {
        login()
        call("rtcCall", "userId" to "nobody")
        // A call to an account that doesn't exist ends at once with code 22.
        assertEquals(22, hangupCode())
        val ends = listOf<Pair<() -> Any, Int>>(
            { av.peerAnswer(AVChatEventType.CALLEE_ACK_BUSY, null) } to 12,
            { av.peerAnswer(AVChatEventType.CALLEE_ACK_REJECT, null) } to 13,
            { av.peerHangUp() } to 13,
            { call("rtcHangup") } to 21,
            { host.advance(10L * Host.MEDIA_MS - 100); assertEquals(5, events("onHangup").size); host.advance(200) } to 11,
            { NimServer.kick() } to 2,
        )
        for ((end, code) in ends) {
            call("rtcCall", "userId" to "bob")
            end()
            assertEquals(code, hangupCode())
        }
        // One hangup per end in the list, plus the first call to nobody.
        assertEquals(ends.size + 1, events("onHangup").size)
    }

    @Test
    fun incomingCallRingsOnTheSpeakerAndIsAccepted() {
        login()
        av.peerCall("bob", "from bob")
        assertEquals("from bob", events("onIncomingCall").single()["data"].asString)
        // An incoming call rings on the speaker.
        assertTrue(av.speaker)
        call("rtcAccept")
        assertEquals(1, events("onCallEstablished").size)
        call("rtcHangup")
        assertEquals(1, hangupCode())
    }

    @Test
    fun incomingCallEndCodes() {
        login()
        // Bob hanging up before accept gives 21 on this side. After accept, any peer end gives 1,
        // except peerLeave(5), which gives 2.
        val ends = listOf<Pair<() -> Any, Int>>(
            { call("rtcHangup") } to 13,
            { av.peerHangUp() } to 21,
            { call("rtcAccept"); av.peerHangUp() } to 1,
            { call("rtcAccept"); av.peerLeave(0) } to 1,
            { call("rtcAccept"); av.peerLeave(5) } to 2,
        )
        for ((end, code) in ends) {
            av.peerCall("bob", "")
            end()
            assertEquals(code, hangupCode())
        }
        av.peerCall("bob", "")
        host.advance(10L * Host.MEDIA_MS + 100)
        // The last call is left ringing past ten media lengths, and the count stays at ends.size,
        // so no onHangup is sent for it.
        assertEquals(ends.size, events("onHangup").size)
    }

    @Test
    fun talkDurationIsInWholeSeconds() {
        login()
        av.peerCall("bob", "")
        call("rtcAccept")
        // Real time passes here rather than looper time, and 1100 ms is reported as 1 second.
        Thread.sleep(1100)
        call("rtcHangup")
        assertEquals(1, events("onHangup").single()["duration"].asInt)
    }

    @Test
    fun secondCallIsAnsweredBusyWhileTalkingOrOnThePhone() {
        login()
        av.peerCall("bob", "")
        av.peerCall("bob", "")
        // A second call while the first still rings sends no busy reply.
        assertEquals(listOf<String>(), busySent())
        host.phone(2)
        assertFalse(NimRtcPhoneObserver.getInstance(host).idle)
        av.peerCall("bob", "")
        // An off-hook phone makes the next call get answered busy. After accepting, another call
        // is answered busy too, and only the first call ever showed as incoming.
        assertEquals(listOf("busy 3"), busySent())
        host.phone(0)
        call("rtcAccept")
        av.peerCall("bob", "")
        assertEquals(listOf("busy 3", "busy 4"), busySent())
        assertEquals(1, events("onIncomingCall").size)
    }

    @Test
    fun muteSpeakerAndHeadsetDuringATalk() {
        login()
        call("rtcCall", "userId" to "bob")
        host.headset(true)
        // A headset change before the call is established raises no event; the established call
        // then carries headphonesConnected true.
        assertTrue(events("onAudioDeviceChanged").isEmpty())
        av.peerAnswer(AVChatEventType.CALLEE_ACK_AGREE, null)
        assertTrue(events("onCallEstablished").single()["headphonesConnected"].asBoolean)
        call("rtcSwitchMute")
        assertTrue(av.microphoneMute)
        call("rtcSwitchSpeaker")
        assertTrue(av.speaker)
        host.headset(false)
        val change = events("onAudioDeviceChanged").single()
        assertFalse(change["headphonesConnected"].asBoolean)
        assertTrue(change["speakerConnected"].asBoolean)
    }
}
