// Plain stand-in for the voice-call SDK's signalling and audio device: call ids, calls out and in,
// the peer's answers, speaker and mute flags, device changes. No audio. Events reach the
// signed-in account's observers. The public calls below "server side" are what the peer and the
// device do; the host example and the tests use them.
package com.netease.nimlib.sdk.avchat;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.netease.nimlib.sdk.NimServer;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatCalleeAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatCommonEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption;
import com.netease.nimlib.sdk.avchat.model.AVChatParameters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AVChatManager {
    private static AVChatManager instance = new AVChatManager();
    private final List<AVChatStateObserverLite> stateObservers = new ArrayList<>();
    /** Open calls by id, oldest first. */
    private final Map<Long, AVChatData> calls = new LinkedHashMap<>();
    private final Set<Long> incoming = new HashSet<>();
    /** Audio devices present: 0 the speaker and 2 the earpiece, always there. */
    private final Set<Integer> devices = new HashSet<>(Arrays.asList(0, 2));
    private long lastChatId;
    private boolean rtcEnabled;
    public boolean speaker;
    public boolean microphoneMute;
    private AVChatParameters parameters;

    private AVChatManager() {
    }

    public static AVChatManager getInstance() {
        return instance;
    }

    public void observeAVChatState(AVChatStateObserverLite observer, boolean register) {
        if (register) {
            stateObservers.add(observer);
        } else {
            stateObservers.remove(observer);
        }
    }

    public void observeHangUpNotification(Observer<AVChatCommonEvent> observer, boolean register) {
        NimServer.observe("avHangUp", observer, register);
    }

    public void observeCalleeAckNotification(Observer<AVChatCalleeAckEvent> observer, boolean register) {
        NimServer.observe("avCalleeAck", observer, register);
    }

    public void observeIncomingCall(Observer<AVChatData> observer, boolean register) {
        NimServer.observe("avIncomingCall", observer, register);
    }

    private AVChatData open(String account, String extra) {
        AVChatData call = new AVChatData(++lastChatId, account, extra);
        calls.put(call.chatId, call);
        return call;
    }

    /** Answers later, through the main looper, as the SDK does. */
    public void call2(String account, AVChatType type, AVChatNotifyOption option, AVChatCallback<AVChatData> callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (NimServer.account(account) == null) {
                callback.onFailed(NimServer.NOT_FOUND);
            } else {
                callback.onSuccess(open(account, option.extendMessage));
            }
        });
    }

    public void accept2(long chatId, AVChatCallback<Void> callback) {
        if (!calls.containsKey(chatId) || !incoming.contains(chatId)) {
            callback.onFailed(NimServer.NOT_FOUND);
            return;
        }
        callback.onSuccess(null);
        established();
    }

    private void established() {
        for (AVChatStateObserverLite observer : new ArrayList<>(stateObservers)) {
            observer.onCallEstablished();
        }
    }

    public void hangUp2(long chatId, AVChatCallback<Void> callback) {
        calls.remove(chatId);
        callback.onSuccess(null);
    }

    /** Answers the caller of an incoming call busy and closes that call. */
    public void sendControlCommand(long chatId, byte command, AVChatCallback<Void> callback) {
        if (incoming.contains(chatId) && calls.remove(chatId) != null) {
            Log.i("AVChatManager", "busy " + chatId);
        }
    }

    public void enableRtc() {
        rtcEnabled = true;
    }

    public void disableRtc() {
        rtcEnabled = false;
    }

    public void setParameters(AVChatParameters parameters) {
        this.parameters = parameters;
    }

    public void setSpeaker(boolean on) {
        speaker = on;
    }

    public void setMicrophoneMute(boolean mute) {
        microphoneMute = mute;
    }

    // ---- server side ----

    public static void reset() {
        instance = new AVChatManager();
    }

    /** The newest open call. */
    private AVChatData call() {
        AVChatData last = null;
        for (AVChatData call : calls.values()) {
            last = call;
        }
        return last;
    }

    /** A peer calls the signed-in account; returns the call's id. */
    public long peerCall(String from, String extra) {
        AVChatData call = open(from, extra);
        incoming.add(call.chatId);
        NimServer.fire(NimServer.current, "avIncomingCall", call);
        return call.chatId;
    }

    /** The callee of the newest call answers it; agreeing joins both sides to the talk. */
    public void peerAnswer(AVChatEventType answer, String extra) {
        AVChatData call = call();
        NimServer.fire(NimServer.current, "avCalleeAck", new AVChatCalleeAckEvent(call.chatId, answer, extra));
        if (answer == AVChatEventType.CALLEE_ACK_AGREE) {
            established();
        } else {
            calls.remove(call.chatId);
        }
    }

    public void peerHangUp() {
        AVChatData call = call();
        calls.remove(call.chatId);
        NimServer.fire(NimServer.current, "avHangUp", new AVChatCommonEvent(call.chatId));
    }

    /** The peer leaves the newest call's channel with an event code (0 a normal leave). */
    public void peerLeave(int event) {
        String account = call().account;
        for (AVChatStateObserverLite observer : new ArrayList<>(stateObservers)) {
            observer.onUserLeave(account, event);
        }
    }

    /** A device (1 a wired headset) is plugged in or out. */
    public void audioDeviceChanged(int device, boolean connected) {
        if (connected) {
            devices.add(device);
        } else {
            devices.remove(device);
        }
        for (AVChatStateObserverLite observer : new ArrayList<>(stateObservers)) {
            observer.onAudioDeviceChanged(device, new HashSet<>(devices), connected);
        }
    }
}
