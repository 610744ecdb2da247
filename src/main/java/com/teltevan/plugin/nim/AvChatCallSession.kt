/*
 * Runs one audio call at a time over the NIM AVChat SDK and reports its progress to Flutter as
 * JSON strings on an event sink. Observers registered in init feed SDK events (incoming calls,
 * callee acks, remote hang-ups, channel state, login status) into a small IDLE, CALLING, TALKING
 * state machine, while startCall, accept, manualHangup and the toggles are driven from outside.
 * Every ending funnels through endCall, which returns early when already IDLE, resets the shared
 * state, emits onHangup and then hangs up the copied chat id. A MediaPlayer ring loops through its
 * completion listener and, for outgoing calls, ends the call when its repeat budget runs out.
 */
package com.teltevan.plugin.nim

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.util.Log

import com.google.gson.Gson
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.StatusCode
import com.netease.nimlib.sdk.auth.AuthServiceObserver
import com.netease.nimlib.sdk.avchat.AVChatCallback
import com.netease.nimlib.sdk.avchat.AVChatManager
import com.netease.nimlib.sdk.avchat.AVChatStateObserverLite
import com.netease.nimlib.sdk.avchat.constant.AVChatEventType
import com.netease.nimlib.sdk.avchat.constant.AVChatType
import com.netease.nimlib.sdk.avchat.model.AVChatAudioFrame
import com.netease.nimlib.sdk.avchat.model.AVChatCalleeAckEvent
import com.netease.nimlib.sdk.avchat.model.AVChatCommonEvent
import com.netease.nimlib.sdk.avchat.model.AVChatData
import com.netease.nimlib.sdk.avchat.model.AVChatNetworkStats
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption
import com.netease.nimlib.sdk.avchat.model.AVChatParameters
import com.netease.nimlib.sdk.avchat.model.AVChatSessionStats
import com.netease.nimlib.sdk.avchat.model.AVChatVideoFrame
import com.netease.nrtc.sdk.common.VideoFilterParameter
import com.netease.nrtc.sdk.video.VideoFrame

import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.PluginRegistry

import java.util.Date

/**
 * Instances come only from create; every callback reports to Flutter through sendEvent on the
 * given eventSink.
 */
class AvChatCallSession private constructor(private val registrar: PluginRegistry.Registrar, private val eventSink: EventChannel.EventSink) {

    companion object {
        fun create(registrar: PluginRegistry.Registrar, events: EventChannel.EventSink): AvChatCallSession {
            // Every call builds a new session, and each session registers its own observers in
            // init.
            return AvChatCallSession(registrar, events)
        }
    }

    /**
     * IDLE moves to CALLING in startCall or on an accepted incoming call, and CALLING moves to
     * TALKING in onCallEstablished. Only resetCallState returns to IDLE.
     */
    private enum class CallState {
        IDLE,
        CALLING, // 呼叫中
        TALKING,    // 通话中
    }

    /**
     * Zero while idle. Set from the incoming call data, or later from call2's onSuccess for
     * outgoing calls. The hang-up and callee-ack observers ignore events whose chatId differs from
     * it.
     */
    private var chatId: Long = 0
    private var peerAccount: String? = null

    /**
     * 是否是外呼
     */
    private var outgoing: Boolean = false

    private val logTag = "NimRTC"
    private var callState: CallState = CallState.IDLE
    /**
     * Milliseconds since the epoch, from Date().time when the call is established. endCall uses it
     * to compute the reported duration.
     */
    private var talkStartTime: Long = 0

    /**
     * Becomes true only after startRingtone fully succeeds, so stopRingtone stops and releases the
     * player only when a ring was actually started.
     */
    private var ringing = false
    /**
     * Holds the last value passed to setSpeaker and is reported as speakerConnected. The ringtone
     * code and toggleSpeaker both change it.
     */
    private var speakerOn = false

    private var microphoneMuted = false

    /**
     * The first player is never prepared. startRingtone releases it and replaces it before each
     * ring.
     */
    private var ringPlayer = MediaPlayer()
    /**
     * Counts plays of the ring. Starting at 10, the first play comes from startRingtone, and each
     * completion decrements the count and restarts the player while the count stays above 0. The
     * tenth completion brings it to 0, so the ring plays 10 times in all.
     */
    private var ringRepeatCount = 10
    /**
     * Its idle flag gates both new outgoing calls and whether a second incoming call gets a busy
     * reply.
     */
    private val phoneObserver = NimRtcPhoneObserver.getInstance(this.registrar)

    /**
     * Only a few callbacks act on the call. The frame filters return true, and the rest are empty
     * or only log.
     */
    private val stateObserver: AVChatStateObserverLite = object : AVChatStateObserverLite {
        override fun onCallEstablished() {
            Log.i(logTag, "onCallEstablished")

            talkStartTime = Date().time
            callState = CallState.TALKING

            // Headphone state is read from AudioManager at this moment, while the speaker flag
            // comes from speakerOn, which stopRingtone has already set to false if a ring played.
            val headphonesConnected = checkHeadphonesConnected()

            sendEvent("onCallEstablished", hashMapOf(
                    "chatId" to chatId,
                    "headphonesConnected" to headphonesConnected,
                    "speakerConnected" to speakerOn,
            ))

        }

        override fun onConnectionTypeChanged(netType: Int) {
            Log.i(logTag, "onConnectionTypeChanged $netType");
        }

        override fun onNetworkQuality(account: String?, quality: Int, stats: AVChatNetworkStats?) {

        }

        override fun onJoinedChannel(code: Int, audioFile: String?, videoFile: String?, elapsed: Int) {
            Log.i(logTag, "onJoinedChannel $code")

        }

        override fun onLiveEvent(broadCastEvent: Int) {
        }

        override fun onAudioFrameFilter(frame: AVChatAudioFrame?): Boolean = true

        override fun onVideoFrameFilter(frame: AVChatVideoFrame?, maybeDualInput: Boolean): Boolean = true
        override fun onDisconnectServer(code: Int) {
            Log.i(logTag, "onDisconnectServer $code");

        }

        override fun onVideoFrameFilter(frame: VideoFrame?, outputFrames: Array<VideoFrame>?, filterParameter: VideoFilterParameter?): Boolean = true
        override fun onSessionStats(sessionStats: AVChatSessionStats?) {
        }

        override fun onFirstVideoFrameRendered(user: String?) {

        }

        override fun onUserJoined(account: String?) {
        }

        override fun onVideoFrameResolutionChanged(user: String?, width: Int, height: Int, rotate: Int) {
        }

        // Leaving the channel ends the call as Finish. If another path already ended it, endCall
        // sees IDLE and does nothing.
        override fun onLeaveChannel() {
            Log.i(logTag, "onLeaveChannel");
            endCall(HangUpReason.Finish, "余额不足")
        }

        override fun onProtocolIncompatible(status: Int) {

        }

        override fun onDeviceEvent(code: Int, desc: String?) {

        }

        override fun onVideoFpsReported(account: String?, fps: Int) {

        }

        override fun onAudioDeviceChanged(device: Int, availables: MutableSet<Int>?, connected: Boolean) {
            Log.i(logTag, "onAudioDeviceChanged device: $device $connected");
            if (callState === CallState.TALKING) {
                // Only device codes 1 and 3 count as headphones, and only when connected is true.
                // For example, device 3 with connected false reports false.
                val headphonesConnected = connected && (arrayOf(1, 3).indexOf(device) > -1)
                sendEvent("onAudioDeviceChanged", hashMapOf(
                        "headphonesConnected" to headphonesConnected,
                        "speakerConnected" to speakerOn,
                ))
            }
        }

        override fun onReportSpeaker(speakerMap: MutableMap<String, Int>?, mixedEnergy: Int) {
        }

        override fun onUserLeave(account: String?, event: Int) {
            Log.i(logTag, "onUserLeave $account $event");
            // Event 0 is treated as a normal departure and reported as Finish. Any other value is
            // reported as BreakOff.
            if (event != 0) {
                endCall(HangUpReason.BreakOff, "异常中断: 对方断线")
            } else {
                endCall(HangUpReason.Finish, "余额不足")
            }
        }

        override fun onFirstVideoFrameAvailable(account: String?) {
        }

    }

    /**
     * An AGREE ack only stops the ring. The move to TALKING waits for onCallEstablished.
     */
    private val calleeAckObserver = Observer<AVChatCalleeAckEvent?> { event ->
        if (event == null) return@Observer
        Log.i(logTag, "onCalleeAck $chatId -> ${event.chatId} ${event.event} ${event.extra}")
        if (chatId != event.chatId) return@Observer

        when (event.event) {
            AVChatEventType.CALLEE_ACK_BUSY -> endCall(HangUpReason.CalleeBusy, "被叫方忙")
            AVChatEventType.CALLEE_ACK_REJECT -> endCall(HangUpReason.CalleeRejected, "被叫方拒绝呼叫")
            AVChatEventType.CALLEE_ACK_AGREE -> stopRingtone()
            else -> Log.i(logTag, "onCalleeAck type ${event.event}")
        }
    }

    private val onlineStatusObserver = Observer<StatusCode?> { code ->
        if (code == null) return@Observer

        // Only statuses for which wontAutoLogin is true end the call. Others, such as transient
        // disconnects, are ignored here.
        if (code.wontAutoLogin()) {
            Log.i(logTag, "onUserDisconnect");
            endCall(HangUpReason.BreakOff, "异常中断: 账户登出")
        }
    }

    /**
     * On API 23 and above, any wired or Bluetooth (A2DP or SCO) output device counts. On older
     * versions, only Bluetooth SCO being on is checked, so wired headsets report false there.
     */
    private fun checkHeadphonesConnected(): Boolean {
        val audioManager: AudioManager = registrar.context().getSystemService(Context.AUDIO_SERVICE) as AudioManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (device in audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                Log.i(logTag, "${device.productName} ${device.type}")
                if (device.type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || device.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        || device.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                        || device.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    return true
                }
            }

            return false
        } else {
            return audioManager.isBluetoothScoOn
        }
    }

    private val incomingCallObserver = Observer<AVChatData?> { avChatData ->
        Log.i(logTag, "onIncomingCall ${avChatData?.extra} ${avChatData?.account} ${avChatData?.chatId}");

        if (avChatData == null) return@Observer

        // An idle session adopts the call and starts the ring. RTC is not enabled here, because
        // accept does that.
        if (callState == CallState.IDLE) {
            chatId = avChatData.chatId
            outgoing = false
            callState = CallState.CALLING
            peerAccount = avChatData.account
            startRingtone()

            sendEvent("onIncomingCall", hashMapOf(
                    "data" to avChatData.extra
            ))
        } else if (callState !== CallState.TALKING && phoneObserver.idle) {
            // Reached while CALLING with phoneObserver idle: the second call is dropped and no
            // reply is sent.
            return@Observer
        } else {
            // Reached while TALKING, or whenever phoneObserver is not idle. The busy command goes
            // to the other call's chatId and leaves this session's state untouched.
            Log.i(logTag, "call is busy")
            this.sendBusyCommand(avChatData.chatId)
        }
    }

    /**
     * A remote hang-up is mapped by state and direction. While CALLING, an outgoing call counts as
     * rejected by the callee and an incoming call as cancelled by the caller. While TALKING, it
     * counts as Finish.
     */
    private val hangUpObserver = Observer<AVChatCommonEvent?> { data ->
        Log.i(logTag, "hangup")

        if (data == null) return@Observer

        if (chatId == data.chatId) {
            when (callState) {
                CallState.IDLE -> Log.w(logTag, "通话空闲时收到对方挂断")
                CallState.CALLING -> if (outgoing) {
                    endCall(HangUpReason.CalleeRejected, "被叫方拒绝呼叫")
                } else {
                    endCall(HangUpReason.CallerCanceled, "主叫方取消")
                }
                CallState.TALKING -> endCall(HangUpReason.Finish, "通话结束")
            }
        }
    }

    /**
     * For incoming calls, nothing happens after the last play: the ring falls silent, ringing
     * stays true, and the call remains CALLING.
     */
    private val completionListener = MediaPlayer.OnCompletionListener { player ->
        Log.i(logTag, "mediaPlayerOnCompletionObserver $ringRepeatCount")

        ringRepeatCount--;
        if (ringRepeatCount > 0) {
            player.start()
        } else {
            if (outgoing) {
                endCall(HangUpReason.CalleeNoResponse, "被叫方长时间无应答")
            }
        }
    }

    init {
        Log.i(logTag, "init")
        // Registering here means the observers are live as soon as create returns.
        registerObservers(true)
    }

    /**
     * The same enable flag adds or removes every observer together with phoneObserver's listening.
     */
    private fun registerObservers(enable: Boolean) {
        Log.i(logTag, "registerObserver")
        val serviceObservers = NIMClient.getService(AuthServiceObserver::class.java)
        serviceObservers.observeOnlineStatus(this.onlineStatusObserver, enable)
        AVChatManager.getInstance().observeAVChatState(this.stateObserver, enable)
        AVChatManager.getInstance().observeHangUpNotification(this.hangUpObserver, enable)
        AVChatManager.getInstance().observeCalleeAckNotification(this.calleeAckObserver, enable)
        AVChatManager.getInstance().observeIncomingCall(this.incomingCallObserver, enable)

        // phoneObserver listens and stops listening together with the SDK observers.
        this.phoneObserver.setListening(enable)
    }

    private fun startRingtone() {
        try {
            val context = registrar.context()
            // The asset key is resolved through the registrar for the "nim" package, so the sound
            // file is looked up among that package's Flutter assets.
            val ringResource: AssetFileDescriptor? = context.getAssets().openFd(registrar.lookupKeyForAsset("sounds/ring.mp3", "nim"))
            // A fresh player is needed because stopRingtone releases the old one, and a released
            // MediaPlayer cannot be reused. The first one, or one whose start failed, is released
            // here.
            this.ringPlayer.release()
            this.ringPlayer = MediaPlayer()
            // Offset and length are passed because an asset descriptor points into a region of a
            // larger file.
            this.ringPlayer.setDataSource(ringResource!!.fileDescriptor, ringResource.startOffset, ringResource.length)
            // MediaPlayer allows the caller to close the descriptor once setDataSource returns.
            ringResource.close()
            ringPlayer.prepare()

            // Outgoing calls ring through the earpiece and incoming calls through the speaker.
            if (this.outgoing) {
                this.speakerOn = false
                AVChatManager.getInstance().setSpeaker(this.speakerOn)
            } else {
                this.speakerOn = true
                AVChatManager.getInstance().setSpeaker(true)
            }

            ringPlayer.setOnCompletionListener(completionListener)
            ringPlayer.start()

            // Set last, so any exception above leaves ringing false. The exception is then only
            // logged.
            this.ringing = true
        } catch (e: Exception) {
            Log.i(logTag, "soundPlay exception", e);
        }
    }

    /**
     * Turning the speaker off here means an accepted incoming call starts on the earpiece. The
     * count is restored so the next ring again gets 10 plays.
     */
    private fun stopRingtone() {
        if (this.ringing) {
            this.speakerOn = false
            AVChatManager.getInstance().setSpeaker(this.speakerOn)
            ringPlayer.stop()
            ringPlayer.release()
            this.ringing = false
            this.ringRepeatCount = 10
        }
    }

    /**
     * The sink receives a single string. For example, onHangup becomes an object with type "RTC",
     * name "onHangup", and data holding code, message and duration.
     */
    private fun sendEvent(name: String, data: Map<String, Any>) {

        val message = hashMapOf(
                "type" to "RTC",
                "name" to name,
                "data" to data
        )

        val json = Gson().toJson(message)
        Log.i(logTag, json)

        eventSink.success(json)
    }

    /**
     * The code is the number sent as "code" in the onHangup event.
     */
    private enum class HangUpReason(val code: Int) {
        Finish(1),
        BreakOff(2),
        CalleeNoResponse(11),
        CalleeBusy(12),
        CalleeRejected(13),
        CallerCanceled(21),
        CallerCanceledBeforeCalling(22),
    }

    private fun endCall(reason: HangUpReason, message: String) {
        Log.i(logTag, "chatId: ${chatId} status: ${callState} hangUp: $reason $message")

        // Computed before resetCallState clears callState and talkStartTime. For example, a call
        // established at 1,000,000 ms and ended at 1,065,400 ms reports 65 seconds, because
        // integer division truncates. Calls that never reached TALKING report 0.
        val duration =if (this.callState == CallState.TALKING) (Date().time - this.talkStartTime) / 1000 else 0L

        // 保证异步操作之间只释放一次
        val chatId = this.chatId
        // The id is copied into a local because resetCallState sets the field to 0 while hangUp2
        // still needs it. A later endCall from another observer sees IDLE here and stops.
        if (this.callState == CallState.IDLE) return
        // State is cleared before the event is sent and before hangUp2, so any observer firing
        // during or after those steps finds IDLE.
        resetCallState()

        sendEvent("onHangup", hashMapOf(
                "code" to reason.code,
                "message" to message,
                "duration" to duration.toInt(),
        ))

        // The results are only logged. The session is already IDLE whatever the outcome.
        AVChatManager.getInstance().hangUp2(chatId, object : AVChatCallback<Void> {
            override fun onSuccess(v: Void?) {
                Log.i(logTag, "hangUp2 onSuccess")
            }

            override fun onException(throwable: Throwable) {
                Log.w(logTag, "hangUp2 onException", throwable)
            }

            override fun onFailed(code: Int) {
                Log.w(logTag, "hangUp2 onFailed $code")
            }
        })
    }

    /**
     * The ringtone is stopped before the fields are cleared. disableRtc is called on every reset,
     * including calls whose RTC was never enabled by accept.
     */
    private fun resetCallState() {
        if (callState == CallState.IDLE) return
        // 停止播放铃声
        stopRingtone()

        callState = CallState.IDLE
        this.outgoing = false
        this.chatId = 0
        this.speakerOn = false
        this.microphoneMuted = false
        this.talkStartTime = 0
        AVChatManager.getInstance().disableRtc()
    }

    private fun sendBusyCommand(chatId: Long) {
        // Sends control command 9 to the other call's chat, without a callback.
        AVChatManager.getInstance().sendControlCommand(chatId, 9.toByte(), null)
    }

    fun manualHangup() {
        Log.i(logTag, "manualHangup")
        // This mirrors the remote hang-up mapping from the local side. While CALLING, the caller
        // cancelling counts as CallerCanceled and the callee declining counts as CalleeRejected.
        when (callState) {
            CallState.TALKING -> endCall(HangUpReason.Finish, "通话结束")
            CallState.CALLING -> if (this.outgoing) {
                endCall(HangUpReason.CallerCanceled, "主叫方取消")
            } else {
                endCall(HangUpReason.CalleeRejected, "被叫方拒绝呼叫")
            }
            CallState.IDLE -> Log.w(logTag, "通话空闲时发生了挂断")
        }
    }

    /**
     * Returns true whatever the SDK does. The flag is cleared again by resetCallState.
     */
    fun toggleMicrophoneMute(): Boolean {
        val mute = !this.microphoneMuted
        AVChatManager.getInstance().setMicrophoneMute(mute)

        this.microphoneMuted = mute
        return true
    }

    fun toggleSpeaker(): Boolean {
        Log.i(logTag, "switchSpeaker $speakerOn")

        // The toggle flips the current value, which may have been set by the ringtone code rather
        // than by an earlier toggle.
        this.speakerOn = !this.speakerOn

        AVChatManager.getInstance().setSpeaker(this.speakerOn)
        return true
    }

    /**
     * Uses the chatId stored by the incoming-call observer. callState stays CALLING until
     * onCallEstablished fires.
     */
    fun accept() {
        Log.i(logTag, "accept")
        this.outgoing = false

        AVChatManager.getInstance().enableRtc()

        val parameters = AVChatParameters()
        parameters.setBoolean(AVChatParameters.KEY_AUDIO_CALL_PROXIMITY, true)
        parameters.setBoolean(AVChatParameters.KEY_AUDIO_HIGH_QUALITY, true)
        AVChatManager.getInstance().setParameters(parameters)

        AVChatManager.getInstance().accept2(chatId, object : AVChatCallback<Void> {
            override fun onSuccess(v: Void?) {
                Log.i(logTag, "accept2 success")
                stopRingtone()
            }

            override fun onFailed(code: Int) {
                Log.w(logTag, "accept2 onFailed $code")
                // Code -1 gets its own message, and every other failure code shares a generic one.
                // Both end the call as CalleeRejected.
                val message = when (code) {
                    -1 -> "本地音频通话启动失败, 请稍候重试"
                    else -> "建立连接失败"
                }

                endCall(HangUpReason.CalleeRejected, "被叫方: $message")
            }

            override fun onException(throwable: Throwable) {
                Log.e(logTag, "call2 onException", throwable)

                endCall(HangUpReason.CalleeRejected, "被叫方: 建立连接失败")
            }
        })

    }

    fun startCall(account: String, fromAccount: Map<String, Any?>): Boolean {
        Log.i(logTag, "accept")
        // This refuses without side effects when a call is already active or phoneObserver is
        // not idle.
        if (callState != CallState.IDLE || !phoneObserver.idle) {
            return false
        }

        this.outgoing = true

        // The caller's account map is wrapped under "account". The same JSON string is sent as the
        // notification's extendMessage and as the onCalling event data.
        val json = Gson().toJson(hashMapOf(
                "account" to fromAccount
        ))

        val notifyOption = AVChatNotifyOption().apply {
            this.extendMessage = json
            this.apnsContent = "[连麦]"
        }

        AVChatManager.getInstance().enableRtc()
        val parameters = AVChatParameters()
        parameters.setBoolean(AVChatParameters.KEY_AUDIO_CALL_PROXIMITY, true)
        parameters.setBoolean(AVChatParameters.KEY_AUDIO_HIGH_QUALITY, true)
        AVChatManager.getInstance().setParameters(parameters)

        AVChatManager.getInstance().call2(account, AVChatType.AUDIO, notifyOption, object : AVChatCallback<AVChatData> {
            override fun onSuccess(data: AVChatData?) {
                Log.i(logTag, "call2 onSuccess chatId: ${data?.chatId}")

                // chatId is filled in asynchronously and falls back to 0 when no data is returned.
                // Until then, acks and hang-ups carrying a real chat id do not match.
                chatId = data?.chatId ?: 0
            }

            override fun onException(throwable: Throwable) {
                Log.e(logTag, "call2 onException", throwable)
                endCall(HangUpReason.CallerCanceledBeforeCalling, "通话建立前取消")
            }

            override fun onFailed(code: Int) {
                Log.w(logTag, "call2 onFailed $code")
                endCall(HangUpReason.CallerCanceledBeforeCalling, "通话建立前取消")
            }
        })

        // The state changes to CALLING after call2 has been issued, and then the ring starts.
        callState = CallState.CALLING
        startRingtone()


        sendEvent("onCalling", hashMapOf(
                "data" to json,
        ))

        return true
    }

}
