// Stand-in for the IM SDK: one account's copy of a message.
package com.netease.nimlib.sdk.msg.model;

import com.netease.nimlib.sdk.msg.attachment.FileAttachment;
import com.netease.nimlib.sdk.msg.constant.AttachStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import java.util.Map;

public class IMMessage implements Cloneable {
    public String uuid = "";
    /** The other side of the conversation, as this copy's owner sees it. */
    public String sessionId;
    public SessionTypeEnum sessionType;
    public String fromAccount;
    public MsgTypeEnum msgType = MsgTypeEnum.undef;
    public MsgDirectionEnum direct = MsgDirectionEnum.Out;
    public MsgStatusEnum status = MsgStatusEnum.sending;
    public AttachStatusEnum attachStatus = AttachStatusEnum.def;
    public long time;
    public String content;
    public String pushContent;
    public Map<String, Object> remoteExtension;
    public CustomMessageConfig config = new CustomMessageConfig();
    public FileAttachment attachment;
    public boolean isRemoteRead;

    /**
     * Shallow: the copy shares config, attachment and remoteExtension with the stored message,
     * unlike messages the real SDK reads back from its database.
     */
    public IMMessage copy() {
        try {
            return (IMMessage) clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
