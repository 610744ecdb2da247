// Stand-in for the IM SDK: makes a new message from the signed-in account.
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.NimServer;
import com.netease.nimlib.sdk.msg.attachment.AudioAttachment;
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import java.io.File;
import java.util.UUID;

/**
 * Sets the sender to the in-memory server's signed-in account. Unlike the SDK's
 * createImageMessage, this one takes no display-name argument.
 */
public final class MessageBuilder {
    private MessageBuilder() {
    }

    public static IMMessage createEmptyMessage(String sessionId, SessionTypeEnum sessionType, long time) {
        IMMessage message = new IMMessage();
        message.sessionId = sessionId;
        message.sessionType = sessionType;
        message.fromAccount = NimServer.current;
        message.time = time;
        return message;
    }

    private static IMMessage create(String sessionId, SessionTypeEnum sessionType, MsgTypeEnum type) {
        IMMessage message = createEmptyMessage(sessionId, sessionType, System.currentTimeMillis());
        message.uuid = UUID.randomUUID().toString();
        message.msgType = type;
        return message;
    }

    public static IMMessage createTextMessage(String sessionId, SessionTypeEnum sessionType, String text) {
        IMMessage message = create(sessionId, sessionType, MsgTypeEnum.text);
        message.content = text;
        return message;
    }

    public static IMMessage createImageMessage(String sessionId, SessionTypeEnum sessionType, File file) {
        IMMessage message = create(sessionId, sessionType, MsgTypeEnum.image);
        message.attachment = new ImageAttachment(file);
        return message;
    }

    public static IMMessage createAudioMessage(String sessionId, SessionTypeEnum sessionType, File file, long duration) {
        IMMessage message = create(sessionId, sessionType, MsgTypeEnum.audio);
        message.attachment = new AudioAttachment(file, duration);
        return message;
    }

    public static IMMessage createTipMessage(String sessionId, SessionTypeEnum sessionType) {
        return create(sessionId, sessionType, MsgTypeEnum.tip);
    }
}
