/*
 * Bridges the NIM instant-messaging SDK to Flutter. A method channel answers calls such as login,
 * sendMessage or getMessages, and an event channel streams JSON events that come from SDK
 * observers and async callbacks. The constructor subscribes every observer at once, so events can
 * arrive before Dart listens; they wait in pendingEvents until onListen flushes them, and onListen
 * also creates the audio player and call session. Conversation state is held in memory: a cache
 * keyed by session type plus contact id, a friend id list filled by getFriends, a list of deleted
 * keys, and a per-conversation buffer of recent messages that getMessages returns when server
 * history is empty. getUserMap gives full user data only for ids already in the friend list, so
 * getFriends should run before conversations are listed; other ids get a placeholder and a later
 * onUserInfoChanged event.
 */
package com.teltevan.plugin.nim

import android.content.pm.PackageManager
import android.os.CountDownTimer
import android.util.Log
import com.google.gson.Gson
import com.huawei.hms.support.common.ActivityMgr
import com.meituan.android.walle.WalleChannelReader
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.RequestCallback
import com.netease.nimlib.sdk.RequestCallbackWrapper
import com.netease.nimlib.sdk.StatusCode
import com.netease.nimlib.sdk.auth.AuthService
import com.netease.nimlib.sdk.auth.AuthServiceObserver
import com.netease.nimlib.sdk.auth.LoginInfo
import com.netease.nimlib.sdk.auth.constant.LoginSyncStatus
import com.netease.nimlib.sdk.event.EventSubscribeServiceObserver
import com.netease.nimlib.sdk.friend.FriendService
import com.netease.nimlib.sdk.friend.FriendServiceObserve
import com.netease.nimlib.sdk.friend.constant.FriendFieldEnum
import com.netease.nimlib.sdk.media.record.IAudioRecordCallback
import com.netease.nimlib.sdk.media.record.RecordType
import com.netease.nimlib.sdk.msg.MessageBuilder
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.MsgServiceObserve
import com.netease.nimlib.sdk.msg.attachment.AudioAttachment
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment
import com.netease.nimlib.sdk.msg.constant.AttachStatusEnum
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.netease.nimlib.sdk.msg.model.CustomMessageConfig
import com.netease.nimlib.sdk.msg.model.CustomNotification
import com.netease.nimlib.sdk.msg.model.IMMessage
import com.netease.nimlib.sdk.msg.model.RecentContact
import com.netease.nimlib.sdk.uinfo.UserService
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import io.flutter.view.FlutterNativeView
import java.io.File
import java.util.Date
import java.util.HashMap
import java.util.Locale
import kotlin.math.abs
import kotlin.math.min

/**
 * Handles every method call and the single event stream; registerWith registers one instance for
 * both channels.
 */
class NimPlugin(private val registrar: PluginRegistry.Registrar) : MethodChannel.MethodCallHandler,
    EventChannel.StreamHandler {
    /**
     * Becomes true only when the login data sync completes and false on a kick-out; logout calls
     * the SDK logout only while this is true.
     */
    private var loggedIn = false
    /**
     * Null until onListen runs; while it is null, sendEvent queues events instead of sending them.
     */
    private var eventSink: EventChannel.EventSink? = null
    private val tag = "NimCore"
    /**
     * startRecording creates a new one each time. stopRecording, the timer ticks and the record
     * callbacks all use the latest one, so they need a recording to have been started.
     */
    private lateinit var audioRecorder: AudioRecorder
    /**
     * Assigned in onListen. playAudio and stopAudioPlayer check that it is initialized;
     * setAudioPlayerOutputMode does not, and it throws before the first listen.
     */
    private lateinit var audioPlayer: NimAudioPlayer
    /**
     * Built once in initRecorder and handed to every recorder that startRecording creates.
     */
    private lateinit var audioRecordListener: IAudioRecordCallback
    /**
     * Built once in initRecorder; startRecording starts it, and stopRecording and view destruction
     * cancel it.
     */
    private lateinit var audioRecorderTimer: CountDownTimer
    /**
     * Assigned in onListen; every rtc method checks isInitialized and answers ok false before
     * then.
     */
    private lateinit var rtcSession: AvChatCallSession
    /**
     * Encoded events waiting for a listener. Because this is a set, an identical JSON string
     * queued twice is delivered once, in first-insertion order.
     */
    private val pendingEvents = mutableSetOf<String>()

    /**
     * Recent contacts keyed by sessionType.toString() plus contactId, so "P2P" and "1001" give
     * "P2P1001". The unread counts here feed the badge, and the keys decide whether a refresh is
     * an add or an update.
     */
    private var conversations: MutableMap<String, RecentContact> = mutableMapOf()
    /**
     * Keys removed by removeConversation. A key in this list makes the next recent-contact refresh
     * for it an add and blocks a second removal of the same key.
     */
    private var deletedConversationKeys = mutableListOf<String>()
    /**
     * Recent message id of the last contact the recent-contact observer handled; it tells a
     * repeated notification apart from a new message.
     */
    private var lastRecentMessageId = ""
    /**
     * For each conversation key, the recent messages collected since the conversation was added.
     * getMessages hands them out once, when server history comes back empty, and then drops the
     * key.
     */
    private var pendingMessages = mutableMapOf<String, MutableList<IMMessage>>()
    /**
     * Recording limit in milliseconds that the timer ticks compare against; audioRecordStart sets
     * it to the requested seconds plus one, times 1000.
     */
    private var maxRecordMillis = 62000
    /**
     * Non-blacklisted friend accounts from the last getFriends call, plus ids unblocked since
     * then; removeConversation takes ids out.
     */
    private var friendIds: MutableList<String> = mutableListOf()

    init {
        // Subscribes the recent-contact and recent-contact-deleted observers before any of the
        // observers below.
        observeConversations()

        // Only SYNC_COMPLETED has an effect. It marks the session logged in and sends onSyncOK,
        // the same event login sends when the client is already logged in.
        val observeState = Observer<LoginSyncStatus> {
            Log.i(tag, "LoginSyncStatus: ${it}")
            if (it == LoginSyncStatus.SYNC_COMPLETED) {
                Log.i(tag, "onSyncOK")
                loggedIn = true
                sendEvent("IM", "onSyncOK", mapOf())
            }
        }
        NIMClient.getService(AuthServiceObserver::class.java).observeLoginSyncDataStatus(observeState, true)

        // Either kick-out code resets the badge to zero and marks the session logged out; other
        // status codes are ignored.
        val statusObserver = Observer<StatusCode> { status ->
            if (status === StatusCode.KICKOUT || status === StatusCode.KICK_BY_OTHER_CLIENT) {
                Log.i(tag, "onKickOff")
                loggedIn = false
                updateBadgeCount(true)
                sendEvent("IM", "onKickOff", mapOf())
            }
        }
        NIMClient.getService(AuthServiceObserver::class.java).observeOnlineStatus(statusObserver, true)

        // Each batch becomes one onNewMessage event whose messages are mapped as not virtual, so
        // attachStatus is the real one. A null batch sends an empty map under messages instead of
        // a list.
        NIMClient.getService(MsgServiceObserve::class.java).observeReceiveMessage(object : Observer<List<IMMessage>> {
            override fun onEvent(messages: List<IMMessage>?) {
                Log.i(tag, "onNewMessage ${messages?.size}")
                if (messages !== null) {
                    sendEvent("IM", "onNewMessage", mapOf("messages" to messages.map { p -> toMessageMap(p, false) }))
                } else {
                    sendEvent("IM", "onNewMessage", mapOf("messages" to mapOf<String,Map<String,String>>()))
                }
            }
        }, true)
        // Forwards every status change with the raw status and attachStatus enums, which Gson
        // writes by their names.
        NIMClient.getService(MsgServiceObserve::class.java).observeMsgStatus(Observer<IMMessage> {
            sendEvent("IM", "onMessageStatusChanged",
                mapOf(
                    "peer" to it.sessionId,
                    "type" to it.sessionType.toString(),
                    "id" to it.uuid,
                    "status" to it.status,
                    "attachStatus" to it.attachStatus
                )
            )
        }, true)
        // A notification whose fromAccount is all digits, such as "12345", is sent as
        // onCustomNotification; any other sender, such as "admin", is sent as onNotification. Both
        // put the sender under type.
        NIMClient.getService(MsgServiceObserve::class.java).observeCustomNotification(Observer<CustomNotification> {
            Log.i(tag, "onNotification")
            if (it !== null) {
                val regex = Regex("^([0-9])+\$")
                var eventName = "onNotification"
                if (it.fromAccount.matches(regex)) {
                    eventName = "onCustomNotification"
                }
                sendEvent("IM", eventName, mapOf(
                    "notification" to mapOf(
                        "type" to it.fromAccount,
                        "timestamp" to it.time,
                        "content" to it.content,
                        "id" to it.sessionId
                    )
                ))
            }
        }, true)
        // Revocations go out through the generic onNotification event with type revokeMessage, and
        // the revoked message's session and id go in content.
        NIMClient.getService(MsgServiceObserve::class.java)
            .observeRevokeMessage(Observer { revokeMsgNotification ->
                Log.i(tag, "onRevokeMessageNotification")
                sendEvent("IM", "onNotification", mapOf(
                    "notification" to mapOf(
                        "type" to "revokeMessage",
                        "content" to mapOf(
                            "sessionId" to revokeMsgNotification.message.sessionId,
                            "messageId" to revokeMsgNotification.message.uuid,
                            "revokeAccount" to revokeMsgNotification.revokeAccount,
                            "ext" to revokeMsgNotification.customInfo
                        )
                    )
                ))
            }, true)
        // Only the first receipt of a batch is forwarded; an empty batch sends nothing.
        NIMClient.getService(MsgServiceObserve::class.java).observeMessageReceipt(Observer { msgReceipts ->
            Log.i(tag, "onMessageReceipt ${msgReceipts.size}")
            val msgReceipt = msgReceipts.firstOrNull()
            if (msgReceipt !== null) {
                sendEvent(
                    "IM", "onMessageReceipt",
                    mapOf(
                        "receipt" to mapOf(
                            "peer" to msgReceipt.sessionId,
                            "timestamp" to msgReceipt.time
                        )
                    )
                )
            }
        }, true)
        // Sends one onUserOnlineStatusChanged event per changed event, with the publisher as peer.
        NIMClient.getService(EventSubscribeServiceObserver::class.java).observeEventChanged(Observer { events ->
            Log.i(tag, "onUserOnlineStatusChanged")
            for (e in events) {
                sendEvent("IM", "onUserOnlineStatusChanged", mapOf("peer" to e.publisherAccount, "status" to e.eventValue))
            }
        }, true)
        // Only deletions are handled. Each deleted friend goes through removeConversation, which
        // ignores a peer that was already removed.
        NIMClient.getService(FriendServiceObserve::class.java).observeFriendChangedNotify(Observer { changedNotify ->
            for (f in changedNotify.deletedFriends) {
                Log.i(tag, "REMOVE $f")
                removeConversation(f)
            }
        }, true)

        // Builds the record callback and the countdown timer now, so both exist before the first
        // startRecording.
        initRecorder()
    }

    /**
     * Builds the user map used in conversations and events. Local data is used only when the id is
     * in friendIds and the SDK has cached info for it. Otherwise a remote fetch starts and a
     * placeholder with empty fields is returned at once; the fetch later emits onUserInfoChanged
     * with the real data. The placeholder has no serverex key. vip is "1" when the user has a
     * non-empty email and "0" otherwise.
     */
    private fun getUserMap(accountId: String): Map<String, *> {
        val user = NIMClient.getService(UserService::class.java)
            .getUserInfo(accountId)
        val isFriend = this.friendIds.contains(accountId)
        return if(!isFriend || user === null) {
            fetchRemoteUser(accountId)
            mapOf(
                "peer" to "",
                "name" to "",
                "alias" to "",
                "avatar" to "",
                "vip" to "0",
                "ext" to "",
                "rext" to """{"group": 0}"""
            )
        } else {
            // getFriendExtras always fills alias, rext and serverex, so getValue cannot throw
            // here.
            val friendExtras = getFriendExtras(accountId)
            mapOf(
                "peer" to accountId,
                "name" to user.name,
                "alias" to friendExtras.getValue("alias"),
                "avatar" to user.avatar,
                "vip" to if (user.email !== null && user.email != "") "1" else "0",
                "ext" to user.extension,
                "rext" to friendExtras.getValue("rext"),
                "serverex" to friendExtras.getValue("serverex")
            )
        }
    }

    /**
     * Runs asynchronously. Failures are only logged, so the placeholder from getUserMap stays
     * until some later update replaces it.
     */
    private fun fetchRemoteUser(accountId: String) {
        NIMClient.getService(UserService::class.java).fetchUserInfo(listOf(accountId)).setCallback(object : RequestCallback<List<NimUserInfo>>{
            override fun onSuccess(param: List<NimUserInfo>?) {
                Log.i(tag, "getRemoteUser success $accountId ${param?.size}")
                if (param !== null && param.isNotEmpty()) {
                    for (user in param) {
                        // Each returned user is sent with the requested account id as peer and
                        // friend extras read for that id, not for an id read from the user.
                        val friendExtras = getFriendExtras(accountId)
                        sendEvent(
                            "IM", "onUserInfoChanged",
                            mapOf(
                                "user" to mapOf(
                                    "peer" to accountId,
                                    "name" to user.name,
                                    "alias" to friendExtras.getValue("alias"),
                                    "avatar" to user.avatar,
                                    "vip" to if (user.email !== null && user.email != "") "1" else "0",
                                    "ext" to user.extension,
                                    "rext" to friendExtras.getValue("rext"),
                                    "serverex" to friendExtras.getValue("serverex")
                                )
                            )
                        )
                    }
                }
            }

            override fun onFailed(code: Int) {
                Log.i(tag, "getRemoteUser fail $accountId code $code")
            }

            override fun onException(exception: Throwable?) {
                Log.i(tag, "getRemoteUser exception $accountId $exception")
            }

        })
    }

    /**
     * Returns alias, rext and serverex for a friend. When the account is not a friend, or a field
     * is empty, the defaults are "" and a rext of {"group": 0}.
     */
    private fun getFriendExtras(accountId: String): Map<String, String> {
        val friend = NIMClient.getService(FriendService::class.java).getFriendByAccount(accountId)
            ?: return mapOf("alias" to "", "rext" to """{"group": 0}""", "serverex" to "")
        var rext = """{"group": 0}"""

        // rext comes from the stringExt key of the friend extension, which is the key setFriendExt
        // writes; a non-String value there makes the cast throw.
        if (friend.extension !== null && friend.extension.isNotEmpty() && friend.extension["stringExt"] !== null) {
            rext = friend.extension["stringExt"] as String
        }
        val serverex = if (friend.serverExtension !== null && friend.serverExtension.isNotEmpty()) {
            friend.serverExtension
        } else ""
        return mutableMapOf("alias" to friend.alias, "rext" to rext, "serverex" to serverex)
    }

    /**
     * Maps a recent contact to the conversation shape Dart expects. A session type outside the
     * four in typeMap makes the !! throw. getUserMap may start a remote fetch, and the last
     * message comes from a blocking local query; lastMsg is "" when that message is not stored
     * locally.
     */
    private fun toConversationMap(conversation: RecentContact): Map<String, Any> {
        var typeMap = mapOf(
            SessionTypeEnum.P2P to "P2P",
            SessionTypeEnum.Team to "Group",
            SessionTypeEnum.ChatRoom to "Chatroom",
            SessionTypeEnum.System to "System"
        )
        val userInfo = getUserMap(conversation.contactId)
        val lastMsg = getMessageByUuid(conversation.recentMessageId)
        return mapOf(
            "peer" to conversation.contactId,
            "type" to typeMap[conversation.sessionType]!!,
            "user" to userInfo,
            "unReadNum" to conversation.unreadCount,
            "lastMsg" to if (lastMsg !== null) toMessageMap(lastMsg, false) else ""
        )
    }

    /**
     * Converts a message to the map sent to Dart. isVirtual is true only for buffered messages
     * from pendingMessages, and it forces attachStatus to transferred.
     */
    private fun toMessageMap(message: IMMessage, isVirtual: Boolean): Map<String, *> {
        val messageMap = HashMap<String, Any>()
        val isSelf: Boolean = message.direct === MsgDirectionEnum.Out
        var isPlayed = false
        // isPlayed is true only for an incoming audio message whose attachment has been
        // transferred and whose status is read, as setAudioPlayed sets it.
        if (!isSelf && message.msgType == MsgTypeEnum.audio && message.attachStatus == AttachStatusEnum.transferred && message.status == MsgStatusEnum.read) {
            isPlayed = true
        }
        messageMap["id"] = message.uuid
        // Seconds, not milliseconds: a time of 12345678 becomes 12345.
        messageMap["timestamp"] = message.time / 1000
        messageMap["isSelf"] = isSelf
        messageMap["isPlayed"] = isPlayed
        messageMap["hasData"] = true
        messageMap["status"] = message.status
        messageMap["isRead"] = message.isRemoteRead
        messageMap["attachStatus"] = if (isVirtual) {
            AttachStatusEnum.transferred
        } else {
            message.attachStatus
        }
        // Text messages carry their Dart type in the tag of the remote extension, as buildMessage
        // writes it, so a gift message comes back with type gift. A text message with no extension
        // is plain text.
        if (message.msgType == MsgTypeEnum.text) {
            if (message.remoteExtension !== null && message.remoteExtension.isNotEmpty()) {
                if (message.remoteExtension["tag"] != null) {
                    messageMap["type"] = message.remoteExtension["tag"]!!
                    messageMap["content"] = message.content
                }
                return messageMap
            } else {
                messageMap["type"] = "text"
                messageMap["content"] = message.content
            }
        } else if (message.msgType == MsgTypeEnum.image) {
            // A non-empty extension must hold a tag, because the !! throws otherwise; splashImage
            // messages from buildMessage always carry one.
            if (message.remoteExtension !== null && message.remoteExtension.isNotEmpty()) {
                messageMap["type"] = message.remoteExtension["tag"]!!
            } else {
                messageMap["type"] = "image"
            }
            val attachment = message.attachment as ImageAttachment
            // A missing local path becomes "", so Dart always receives strings for both paths.
            var thumbPath = ""
            if (attachment.thumbPath !== null) {
                thumbPath = attachment.thumbPath
            }
            var path = ""
            if (attachment.path !== null) {
                path = attachment.path
            }
            val images = mapOf(
                "small" to mapOf("path" to thumbPath, "url" to attachment.thumbUrl),
                "origin" to mapOf(
                    "path" to path,
                    "url" to attachment.url,
                    "width" to attachment.width,
                    "height" to attachment.height
                )
            )
            messageMap["images"] = images
            messageMap["md5"] = attachment.md5
            messageMap["size"] = attachment.size
        } else if (message.msgType == MsgTypeEnum.audio) {
            // The Dart name sound matches the type buildMessage accepts for audio.
            messageMap["type"] = "sound"
            val attachment = message.attachment as AudioAttachment
            Log.i(tag, message.attachment.toJson(true).toString())
            messageMap["path"] = attachment.pathForSave
            messageMap["url"] = attachment.url
            messageMap["md5"] = attachment.md5
            messageMap["duration"] = attachment.duration
        } else if (message.msgType == MsgTypeEnum.avchat) {
            messageMap["type"] = "tip"
            messageMap["content"] = Gson().toJson(
                mapOf(
                    "type" to "rtc",
                    "data" to mapOf("text" to "连麦")
                )
            )
        } else {
            // Any other message type is sent with only the common fields and hasData false.
            messageMap["hasData"] = false
        }
        return messageMap
    }

    /**
     * Re-reads the user map. A user outside friendIds therefore gets the placeholder here, and the
     * full data arrives later from the fetch that getUserMap starts.
     */
    private fun notifyUserInfoChanged(accountId: String) {
        Log.i(tag, "onUserInfoChanged")
        sendEvent("IM", "onUserInfoChanged", mapOf("user" to getUserMap(accountId)))
    }

    /**
     * Friend entries for getFriends, shaped like a conversation with no unread count and no last
     * message.
     */
    private fun buildP2pConversation(peerId: String): Map<String, Any> {
        return mapOf(
            "peer" to peerId,
            "type" to "P2P",
            "user" to getUserMap(peerId),
            "unReadNum" to 0,
            "lastMsg" to ""
        )
    }

    /**
     * Creates the SDK message for a Dart type. Every type except image, splashImage and sound
     * becomes a text message; all but plain text carry a tag in the remote extension, which
     * toMessageMap reads back as the type, and an unknown type is tagged unknown. audioDuration is
     * used only for sound, and phrase only as push text for tip, rtc, notice, game and timeline.
     * For image, splashImage and sound, content is a local file path.
     */
    private fun buildMessage(
        type: String,
        peerId: String,
        sessionType: SessionTypeEnum,
        content: String,
        audioDuration: Long,
        phrase: String
    ): IMMessage {
        var message: IMMessage
        when (type) {
            "text" -> {
                message = MessageBuilder.createTextMessage(peerId, sessionType, content)
                message.pushContent = "你收到一条新消息"
            }
            "tip" -> {
                message = MessageBuilder.createTextMessage(peerId, sessionType, content)
                message.remoteExtension = mapOf("tag" to "tip")
                message.pushContent = phrase
            }
            "image" -> {
                message = MessageBuilder.createImageMessage(peerId, sessionType, File(content))
                message.pushContent = "[图片]"
            }
            "splashImage" -> {
                message = MessageBuilder.createImageMessage(peerId, sessionType, File(content))
                // splashImage turns off roaming in the message config and gets a tag, so
                // toMessageMap reports it as splashImage rather than image.
                val config = CustomMessageConfig()
                config.enableRoaming = false
                message.config = config
                message.remoteExtension = mapOf("tag" to "splashImage")
                message.pushContent = "[闪图]"
            }
            "sound" -> {
                message =
                    MessageBuilder.createAudioMessage(peerId, sessionType, File(content), audioDuration)
                message.pushContent = "[语音]"
            }
            "gift" -> {
                message = MessageBuilder.createTextMessage(peerId, sessionType, content)
                message.remoteExtension = mapOf("tag" to "gift")
                message.pushContent = "[礼物]"
            }
            "rtc" -> {
                message = MessageBuilder.createTextMessage(peerId, sessionType, content)
                message.remoteExtension = mapOf("tag" to "rtc")
                message.pushContent = phrase
            }
            "face" -> {
                message = MessageBuilder.createTextMessage(peerId, sessionType, content)
                message.remoteExtension = mapOf("tag" to "face")
                message.pushContent = "[表情]"
            }
            "notice" -> {
                message = MessageBuilder.createTextMessage(peerId, sessionType, content)
                message.remoteExtension = mapOf("tag" to "notice")
                message.pushContent = phrase
            }
            "game" -> {
                message = MessageBuilder.createTextMessage(peerId, sessionType, content)
                message.remoteExtension = mapOf("tag" to "game")
                message.pushContent = phrase
            }
            "timeline" -> {
                message = MessageBuilder.createTextMessage(peerId, sessionType, content)
                message.remoteExtension = mapOf("tag" to "timeline")
                message.pushContent = phrase
            }
            else -> {
                message = MessageBuilder.createTextMessage(peerId, sessionType, content)
                message.remoteExtension = mapOf("tag" to "unknown")
                message.pushContent = "你收到一条新消息"
            }
        }
        return message
    }

    /**
     * The inverse of the map in toConversationMap. getValue throws NoSuchElementException for any
     * other string, so callers must pass exactly P2P, Group, Chatroom or System.
     */
    private fun parseSessionType(typeString: String): SessionTypeEnum {
        val typeMap = mapOf(
            "P2P" to SessionTypeEnum.P2P,
            "Group" to SessionTypeEnum.Team,
            "Chatroom" to SessionTypeEnum.ChatRoom,
            "System" to SessionTypeEnum.System
        )
        return typeMap.getValue(typeString)
    }

    /**
     * Blocking local lookup by uuid; returns null when the message is not stored on the device.
     */
    private fun getMessageByUuid(uuid: String): IMMessage? {
        return NIMClient.getService(MsgService::class.java).queryMessageListByUuidBlock(listOf(uuid)).firstOrNull()
    }

    /**
     * The envelope almost every method call returns, for example
     * {"success":true,"data":{"ok":true}}; market is the one branch that answers a bare string.
     */
    private fun toResultJson(isSuccess: Boolean, data: Map<String, Any>): String {
        return Gson().toJson(mapOf("success" to isSuccess, "data" to data))
    }

    /**
     * Every event is one JSON string holding type, name and data; in this class type is IM or
     * AudioRecorder.
     */
    private fun sendEvent(eventType: String, name: String, data: Map<String, Any>) {
        val event = Gson()
            .toJson(mapOf("type" to eventType, "name" to name, "data" to data))
        Log.i(tag, event)
        if (eventSink != null) {
            eventSink!!.success(event)
        } else {
            pendingEvents.add(event)
        }
    }

    /**
     * A reset sets the badge to 0. Otherwise the unread counts in conversations are summed and
     * clamped to 0..99, so 150 unread shows 99 and a negative sum shows 0.
     */
    private fun updateBadgeCount(isReset: Boolean) {
        var unread = 0
        if (!isReset) {
            for (c in conversations) {
                unread += c.value.unreadCount
            }
            Log.i(tag, "unread: $unread")
        }
        val count = if (unread >= 0) {
            min(unread, 99)
        } else {
            0
        }
        h.a.a.c.a(registrar.context(), count)
    }

    /**
     * Stores a contact under the same key format that observeConversations uses, so later
     * refreshes of that contact count as updates.
     */
    private fun cacheConversation(conversation: RecentContact) {
        val conversationKey = conversation.sessionType.toString() + conversation.contactId
        conversations[conversationKey] = conversation
        Log.i(tag, "init conversation $conversationKey ${conversations.containsKey(conversationKey)}")
    }

    /**
     * Produces the conversation list events. For each changed contact, a recent message id equal
     * to the previous one is treated as a user info change. Otherwise the contact is sent as
     * onConversationRefreshAdd when its key was deleted, or when it is neither cached nor a
     * friend, and as onConversationRefreshUpdate in every other case. An add opens a
     * pendingMessages buffer, and each later refresh appends its recent message while the buffer
     * exists. A stranger's first two messages, for example, leave two entries that getMessages can
     * return.
     */
    private fun observeConversations() {
        NIMClient.getService(MsgServiceObserve::class.java).observeRecentContact(object : Observer<List<RecentContact>> {
            override fun onEvent(recentConversations: List<RecentContact>) {
                if (recentConversations.isNotEmpty()) {
                    for (conversation in recentConversations) {
                        var listenerName: String
                        val conversationKey = conversation.sessionType.toString() + conversation.contactId
                        Log.i(tag, "cTag $lastRecentMessageId")
                        // The comparison is only with the previous handled contact, and it carries
                        // across batches.
                        if (lastRecentMessageId == conversation.recentMessageId) {
                            notifyUserInfoChanged(conversation.contactId)
                            continue
                        } else lastRecentMessageId = conversation.recentMessageId
                        // A deleted key counts as new even for a friend, so a removed conversation
                        // comes back as an add.
                        if (deletedConversationKeys.contains(conversationKey) || (!conversations.containsKey(conversationKey) && !friendIds.contains(conversation.contactId))) {
                            listenerName = "onConversationRefreshAdd"
                            pendingMessages[conversationKey] = mutableListOf<IMMessage>()
                            deletedConversationKeys.remove(conversationKey)
                        } else listenerName = "onConversationRefreshUpdate"
                        if (pendingMessages.containsKey(conversationKey)) {
                            // The message is looked up locally; if it is not found, nothing is
                            // appended.
                            getMessageByUuid(conversation.recentMessageId)?.let { pendingMessages[conversationKey]?.add(it) }
                        }
                        Log.i(tag, "$listenerName ${conversationKey}")
                        sendEvent("IM", listenerName, mapOf("conversation" to toConversationMap(conversation)))
                        // Cached after the event is sent, so the add or update decision above used
                        // the state from before this refresh.
                        conversations[conversationKey] = conversation
                    }
                    // After every batch the badge is the unread sum of the cache.
                    updateBadgeCount(false)
                }
            }
        }, true)

        // Deletions the SDK reports are only logged; the cache changes only through
        // removeConversation.
        NIMClient.getService(MsgServiceObserve::class.java).observeRecentContactDeleted(object : Observer<RecentContact?> {
            override fun onEvent(message: RecentContact?) {
                if (message !== null) {
                    Log.i(tag, "observeRecentContactDeleted")
                }
            }
        }, true)
    }

    /**
     * Removes a conversation locally and tells Dart. A key already in deletedConversationKeys
     * returns at once, so blockUser and the friend-deleted observer never remove the same peer
     * twice. The badge is reset to 0, not recomputed.
     */
    private fun removeConversation(peer: String, type: SessionTypeEnum = SessionTypeEnum.P2P) {
        val conversationKey = type.toString() + peer
        if (deletedConversationKeys.contains(conversationKey)) return
        updateBadgeCount(true)
        conversations.remove(conversationKey)
        // The peer also leaves friendIds, so getUserMap serves it the placeholder from now on.
        friendIds.remove(peer)
        // The stored key is type plus peer, the same format as in observeConversations.
        deletedConversationKeys.add(conversationKey)
        NIMClient.getService(MsgService::class.java).deleteRecentContact2(peer, type)
        sendEvent(
            "IM", "onConversationRefreshRemove",
            mapOf(
                "conversation" to mapOf(
                    "peer" to peer,
                    "type" to "P2P",
                    "user" to mutableMapOf<Any, Any>(),
                    "unReadNum" to 0,
                    "lastMsg" to ""
                )
            )
        )
    }

    /**
     * Builds the recorder callback and the timer. The recorder itself is created for each
     * recording in startRecording.
     */
    private fun initRecorder() {
        this.audioRecordListener = object : IAudioRecordCallback {
            // Every ending callback releases the recorder first. A null file sends an empty path
            // and a duration of 0.
            override fun onRecordSuccess(file: File?, duration: Long, type: RecordType?) {
                Log.i(tag, "audioRecord completed ${file?.path} ${duration}")
                audioRecorder.release()
                if (file !== null) {
                    sendEvent(
                        "AudioRecorder", "onRecordCompleted",
                        mapOf("filePath" to file.path, "duration" to duration)
                    )
                } else {
                    sendEvent(
                        "AudioRecorder", "onRecordCompleted",
                        mapOf("filePath" to "", "duration" to 0)
                    )
                }
            }

            // Failures and user cancels both send onRecordCanceled, told apart by source error or
            // user.
            override fun onRecordFail() {
                Log.i(tag, "audioRecord fail")
                audioRecorder.release()
                sendEvent("AudioRecorder", "onRecordCanceled", mapOf("source" to "error"))
            }

            override fun onRecordCancel() {
                Log.i(tag, "audioRecord cancel")
                audioRecorder.release()
                sendEvent("AudioRecorder", "onRecordCanceled", mapOf("source" to "user"))
            }

            override fun onRecordReady() {
                Log.i(tag, "audioRecord ready")
            }

            override fun onRecordStart(file: File?, type: RecordType?) {
                Log.i(tag, "audioRecord began ${file?.path} ${type}")
                sendEvent("AudioRecorder", "onRecordBegan", mapOf())
            }

            override fun onRecordReachedMaxTime(maxTime: Int) {
                Log.i(tag, "audioRecord max time ${maxTime}")
            }
        }
        // Runs for up to 120100 ms with a tick every 200 ms, and its ticks stop each recording.
        // Each tick computes the elapsed time and stops the recording once that time is within 880
        // ms of maxRecordMillis. With 61000 the stop comes at the first tick between 60120 and
        // 61880, a window of 1760 ms that 200 ms ticks cannot skip.
        this.audioRecorderTimer = object : CountDownTimer(120100, 200) {
            override fun onTick(millisUntilFinished: Long) {
                val power = audioRecorder.power
                val curPosition = 120100 - millisUntilFinished
                if (abs(maxRecordMillis - curPosition) <= 880) {
                    Log.i(tag, "stop by tick")
                    // stopRecording cancels this timer, so no later tick stops the recording
                    // again; this tick still sends its progress event.
                    stopRecording(false)
                }
                sendEvent(
                    "AudioRecorder",
                    "onRecordProcess",
                    mapOf("curPosition" to curPosition, "power" to (power.toFloat() / 100.0))
                )
            }

            // Reached only when no stop cancelled the timer first.
            override fun onFinish() {
                Log.i(tag, "audioRecorderTimer finish")
                audioRecorder.stop(false)
            }
        }
        // Cancels the timer when the Flutter view is destroyed, so ticks stop touching the
        // recorder and sending events.
        registrar.addViewDestroyListener(object : PluginRegistry.ViewDestroyListener {
            override fun onViewDestroy(view: FlutterNativeView?): Boolean {
                Log.i(tag, "onViewDestroy")
                audioRecorderTimer.cancel()
                return true
            }
        })
    }
    /**
     * Does nothing before onListen has created the player. The second argument is the message id
     * passed in by audioPlayerStart.
     */
    private fun playAudio(path: String, type: String) {
        if (this::audioPlayer.isInitialized) {
            this.audioPlayer.play(path, type)
        }
    }

    private fun stopAudioPlayer() {
        if (this::audioPlayer.isInitialized) {
            this.audioPlayer.stop()
        }
    }

    /**
     * duration is in seconds, as passed by audioRecordStart. The recorder is created before the
     * timer starts, because every tick reads its power.
     */
    private fun startRecording(duration: Int) {
        this.audioRecorder = AudioRecorder.create(
            registrar.context(),
            duration,
            this.audioRecordListener
        )
        this.audioRecorder.start()
        this.audioRecorderTimer.start()
    }

    /**
     * The timer is cancelled first so that no tick stops the recorder again. A prior
     * startRecording is required, or the lateinit recorder throws.
     */
    private fun stopRecording(isCancel: Boolean) {
        this.audioRecorderTimer.cancel()
        this.audioRecorder.stop(isCancel)
    }

    /**
     * Dispatches Dart calls by name. Most branches check their arguments and answer with the error
     * code Missing Params when one is empty. Several answer at once and report the SDK outcome
     * later as events, while login and the friend-field setters answer from the SDK callback.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Log.i(tag, call.method)
        when (call.method) {
            "init" -> {
                // Always answers isInited true without touching the SDK.
                result.success(toResultJson(true, mapOf("isInited" to true)))
            }
            "login" -> {
                val account = call.argument<String>("account")
                val token = call.argument<String>("token")
                Log.i(tag, "account $account")

                // A missing or empty account or token answers isLogin false as a success, not as
                // an error.
                if (account.isNullOrEmpty() || token.isNullOrEmpty()) {
                    result.success(toResultJson(false, mapOf("isLogin" to false)))
                    return
                }
                val status = NIMClient.getStatus()
                Log.i(tag, "status: ${status}")
                // Only the UNLOGIN and KICKOUT statuses start a new login. An already logged-in
                // client re-sends onSyncOK and answers at once. Other statuses answer isLogin false.
                if (status === StatusCode.UNLOGIN || status === StatusCode.KICKOUT) {
                    val loginInfo = LoginInfo(account, token)
                    NIMClient.getService(AuthService::class.java).login(loginInfo)
                        .setCallback(object : RequestCallback<LoginInfo?> {
                            override fun onSuccess(param: LoginInfo?) {
                                Log.i(tag, "login $account success")
                                result.success(
                                    toResultJson(
                                        true,
                                        mapOf("isLogin" to true, "deviceTag" to "", "deviceId" to "")
                                    )
                                )
                            }

                            override fun onFailed(code: Int) {
                                Log.i(tag, "login $account fail $code")
                                result.success(toResultJson(false, mapOf("isLogin" to false)))
                            }

                            override fun onException(exception: Throwable?) {
                                Log.i(tag, "login $account fail")
                                // An exception is the only login outcome sent as a channel error,
                                // with its text as the error code.
                                result.error("$exception", null, null)
                            }
                        })
                } else if (status === StatusCode.LOGINED) {
                    Log.i(tag, "account $account AUTO_LOGIN")
                    sendEvent("IM", "onSyncOK", mapOf())
                    result.success(toResultJson(true, mapOf("isLogin" to true)))
                } else {
                    Log.i(tag, "status: ${status}")
                    result.success(toResultJson(false, mapOf("isLogin" to false)))
                }
            }
            "logout" -> {
                // Without a completed sync the SDK logout is skipped, yet the call still answers
                // isLogout true.
                if (loggedIn) {
                    updateBadgeCount(true)
                    NIMClient.getService(AuthService::class.java).logout()
                }
                result.success(
                    toResultJson(
                        true,
                        mapOf("isLogout" to true, "deviceTag" to "", "deviceId" to "")
                    )
                )
            }
            "getConversations" -> {
                // The cache is rebuilt from scratch out of the local recent contact list. The
                // local val below shadows the field, and cacheConversation writes to the field.
                conversations = mutableMapOf()
                val conversations = NIMClient.getService(MsgService::class.java).queryRecentContactsBlock()
                if (conversations !== null && conversations.isNotEmpty()) {
                    val list = mutableListOf<Any>()
                    for (conversation in conversations) {
                        // Each contact is cached before it is mapped. Mapping may start remote
                        // user fetches, whose results arrive as onUserInfoChanged.
                        cacheConversation(conversation)
                        list.add(toConversationMap(conversation))
                    }
                    Log.i("conversations", Gson().toJson(list))
                    result.success(toResultJson(true, mapOf("conversations" to list)))
                } else {
                    result.success(toResultJson(true, mapOf("conversations" to listOf<Any>())))
                }
            }
            "getFriends" -> {
                val accountIds = NIMClient.getService(FriendService::class.java).friendAccounts
                Log.i(tag, "friendAccountIds: $accountIds")
                val list = mutableListOf<Any>()
                // friendIds is rebuilt from scratch. Blacklisted accounts are left out of both it
                // and the answer, so getUserMap treats them as strangers.
                friendIds = mutableListOf()
                for (accountId in accountIds) {
                    Log.i(tag, "friend: $accountId")
                    val isInBlackList = NIMClient.getService(FriendService::class.java).isInBlackList(accountId)
                    if (!isInBlackList) {
                        friendIds.add(accountId)
                        list.add(buildP2pConversation(accountId))
                    }
                }
                Log.i("friends", Gson().toJson(list))
                result.success(toResultJson(true, mapOf("friends" to list)))
            }
            "sendMessage" -> {
                val peerId = call.argument<String>("peer")
                val peerTypeString = call.argument<String>("peerType")
                val messageType = call.argument<String>("type")
                val content = call.argument<String>("content")
                // ext carries the audio duration as a decimal string and defaults to 0; a
                // non-numeric value makes toLong throw NumberFormatException.
                val audioDuration = (call.argument<String>("ext") ?: "0").toLong()
                val phrase = call.argument<String>("phrase") ?: ""
                Log.i(tag, "message params $peerId $peerTypeString $messageType $content")
                if(peerId.isNullOrEmpty() || peerTypeString.isNullOrEmpty() || messageType.isNullOrEmpty() || content.isNullOrEmpty()) {
                    result.error("Missing Params", null, null)
                    return
                }
                // peerType must be one of the four names parseSessionType knows, or this throws.
                val sessionType = parseSessionType(peerTypeString)
                val message = buildMessage(messageType, peerId, sessionType, content, audioDuration, phrase)
                // The call answers with the message uuid before the send finishes. A failure
                // arrives later as onMessageSendFail carrying the same uuid.
                NIMClient.getService(MsgService::class.java).sendMessage(message, true)
                    .setCallback(object : RequestCallback<Void?> {
                        override fun onSuccess(param: Void?) {
                            Log.i(tag, "message[${message.uuid}] send success ")
                        }

                        override fun onFailed(code: Int) {
                            Log.i(tag, "message[${message.uuid}] send fail code: ${code}")
                            // Code 7101 is logged like a success and sends no event.
                            if (code == 7101) {
                                Log.i(tag, "message[${message.uuid}] send success ")
                            } else {
                                // 消息通知
                                sendEvent(
                                    "IM",
                                    "onMessageSendFail",
                                    mapOf("sessionId" to message.sessionId, "messageId" to message.uuid, "error" to "非法操作或没有权限")
                                )
                            }
                        }

                        override fun onException(exception: Throwable?) {
                            Log.i(tag, "message[${message.uuid}] send fail error: $exception")
                            // 消息通知
                            sendEvent(
                                "IM",
                                "onMessageSendFail",
                                mapOf(
                                    "sessionId" to message.sessionId,
                                    "messageId" to message.uuid,
                                    "error" to "$exception"
                                )
                            )
                        }
                    })
                result.success(
                    toResultJson(true, mapOf("message" to mapOf("id" to message.uuid)))
                )
            }
            "revokeMessage" -> {
                val peerId = call.argument<String>("peer") ?: ""
                val peerTypeString = call.argument<String>("peerType") ?: ""
                val messageId = call.argument<String>("messageId") ?: ""
                if(peerId.isNullOrEmpty() || peerTypeString.isNullOrEmpty() || messageId.isNullOrEmpty()) {
                    result.error("Missing Params", null, null)
                    return
                }
                // The message must exist locally to be revoked; otherwise the call answers Missing
                // Params.
                val message = getMessageByUuid(messageId) ?: return result.error("Missing Params", null, null)
                // The call answers ok at once. The outcome arrives as onMessageRevoked, and its
                // failure form carries only result false.
                NIMClient.getService(MsgService::class.java).revokeMessage(message)
                    .setCallback(object : RequestCallback<Void?> {
                        override fun onSuccess(param: Void?) {
                            Log.i(tag, "revokeMessage success")
                            sendEvent(
                                "IM",
                                "onMessageRevoked",
                                mapOf("result" to true, "sessionId" to peerId, "messageId" to messageId)
                            )
                        }

                        override fun onFailed(code: Int) {
                            Log.i(tag, "revokeMessage fail $code")
                            sendEvent("IM", "onMessageRevoked", mapOf("result" to false))
                        }

                        override fun onException(exception: Throwable?) {
                            Log.i(tag, "revokeMessage exception $exception")
                            sendEvent("IM", "onMessageRevoked", mapOf("result" to false))
                        }
                    })
                result.success(toResultJson(true, mapOf("ok" to true)))
            }
            "sendNotification" -> {
                val accountId = call.argument<String>("userId") ?: ""
                if(accountId.isNullOrEmpty()) {
                    result.error("Missing Params", null, null)
                    return
                }
                // 构建自定义通知消息
                val customNotification = CustomNotification()
                customNotification.sessionId = accountId
                customNotification.sessionType = SessionTypeEnum.P2P

                customNotification.content = call.argument<String>("content") ?: ""
                // The content must be JSON with a messageId. That message, if it exists locally, is
                // looked up before its history is deleted below.
                val message = getMessageByUuid(Gson().fromJson(customNotification.content, NotificationContent::class.java).messageId)
                // A local tip message is saved with unread counting turned off, so it appears in
                // the chat without raising the unread count. The referenced message is then
                // deleted locally and the notification is sent; none of these steps is awaited.
                val localTip = MessageBuilder.createTipMessage(accountId, SessionTypeEnum.P2P)
                val config = CustomMessageConfig()
                config.enableUnreadCount = false
                localTip.config = config
                NIMClient.getService(MsgService::class.java).saveMessageToLocal(localTip, true)
                if (message !== null) NIMClient.getService(MsgService::class.java)
                    .deleteChattingHistory(message)
                NIMClient.getService(MsgService::class.java).sendCustomNotification(customNotification)
                result.success(toResultJson(true, mapOf("ok" to true)))
            }
            "blockUser" -> {
                val accountId = call.argument<String>("userId") ?: ""
                if(accountId.isNullOrEmpty()) {
                    result.error("Missing Params", null, null)
                    return
                }
                // An account already on the blacklist skips every step below and still answers ok.
                val isInBlackList = NIMClient.getService(FriendService::class.java).isInBlackList(accountId)
                if(!isInBlackList) {
                    NIMClient.getService(FriendService::class.java).addToBlackList(accountId)
                        .setCallback(object : RequestCallback<Void?> {
                            override fun onSuccess(param: Void?) {
                                Log.i(tag, "addBlackList success")
                                // removeConversation runs only after the server accepts the block,
                                // while the deletions below run at once without waiting.
                                removeConversation(accountId)
                            }

                            override fun onFailed(code: Int) {
                                Log.i(tag, "addBlackList error $code")
                            }

                            override fun onException(exception: Throwable?) {
                                Log.i(tag, "addBlackList error $exception")
                            }
                        })
                    // The recent contact is deleted both locally and from roaming right away.
                    NIMClient.getService(MsgService::class.java)
                        .deleteRecentContact2(accountId, SessionTypeEnum.P2P)
                    NIMClient.getService(MsgService::class.java)
                        .deleteRoamingRecentContact(accountId, SessionTypeEnum.P2P)
                }
                result.success(toResultJson(true, mapOf("ok" to true)))
            }
            "setFriendAlias" -> {
                val accountId = call.argument<String>("userId") ?: ""
                if(accountId.isNullOrEmpty()) {
                    result.error("Missing Params", null, null)
                    return
                }
                val alias = call.argument<String>("name") ?: ""
                // Only the alias field changes; a missing name is sent as "".
                val fields: HashMap<FriendFieldEnum, Any> = hashMapOf(FriendFieldEnum.ALIAS to alias)
                NIMClient.getService(FriendService::class.java)
                    .updateFriendFields(accountId, fields)
                    .setCallback(object : RequestCallback<Void?> {
                        override fun onSuccess(param: Void?) {
                            Log.i(tag, "setFriendAlias success")
                            notifyUserInfoChanged(accountId)
                            // Answered from the callback, after onUserInfoChanged has been sent.
                            result.success(toResultJson(true, mapOf("ok" to true)))
                        }

                        override fun onFailed(code: Int) {
                            Log.i(tag, "setFriendAlias error $code")
                            result.success(toResultJson(false, mapOf("ok" to false)))
                        }

                        override fun onException(exception: Throwable?) {
                            Log.i(tag, "setFriendAlias error $exception")
                            result.success(toResultJson(false, mapOf("ok" to false)))
                        }
                    })
            }
            "setFriendExt" -> {
                val accountId = call.argument<String>("userId") ?: ""
                if(accountId.isNullOrEmpty()) {
                    result.error("Missing Params", null, null)
                    return
                }
                val ext = call.argument<String>("ext") ?: ""
                // Stored under stringExt, the key getFriendExtras reads back as rext.
                val fields: HashMap<FriendFieldEnum, Any> = hashMapOf(FriendFieldEnum.EXTENSION to mapOf("stringExt" to ext))
                NIMClient.getService(FriendService::class.java)
                    .updateFriendFields(accountId, fields)
                    .setCallback(object : RequestCallback<Void?> {
                        override fun onSuccess(param: Void?) {
                            Log.i(tag, "setFriendExt success")
                            notifyUserInfoChanged(accountId)
                            result.success(toResultJson(true, mapOf("ok" to true)))
                        }

                        override fun onFailed(code: Int) {
                            Log.i(tag, "setFriendExt error $code")
                            result.success(toResultJson(false, mapOf("ok" to false)))
                        }

                        override fun onException(exception: Throwable?) {
                            Log.i(tag, "setFriendExt error $exception")
                            result.success(toResultJson(false, mapOf("ok" to false)))
                        }
                    })
            }
            "removeBlackAccountById" -> {
                val peerId = call.argument<String>("userId") ?: ""
                if(peerId.isNullOrEmpty()) {
                    result.error("Missing Params", null, null)
                    return
                }
                NIMClient.getService(FriendService::class.java)
                    .removeFromBlackList(peerId)
                    .setCallback(object : RequestCallback<Void?> {
                        override fun onSuccess(param: Void?) {
                            Log.i(tag, "removeBlackList success")
                            // The unblocked id goes back into friendIds, so getUserMap returns
                            // full data for it in the event below.
                            friendIds.add(peerId)
                            sendEvent(
                                "IM",
                                "onConversationRefreshAdd",
                                mapOf(
                                    "conversation" to mapOf(
                                        "peer" to peerId,
                                        "type" to "P2P",
                                        "user" to getUserMap(peerId),
                                        "unReadNum" to 0,
                                        "lastMsg" to mapOf(
                                            "type" to "text",
                                            "content" to "",
                                            "isSelf" to false,
                                            "isRead" to true,
                                            "id" to Date().time.toString(),
                                            "timestamp" to Date().time
                                        )
                                    )
                                )
                            )
                        }

                        override fun onFailed(code: Int) {
                            Log.i(tag, "removeBlackList error $code")
                        }

                        override fun onException(exception: Throwable?) {
                            Log.i(tag, "removeBlackList error $exception")
                        }
                    })
                // Answers ok before the unblock finishes; failures are only logged.
                result.success(toResultJson(true, mapOf("ok" to true)))
            }
            "getBlackAccountIds" -> {
                val friendService = NIMClient.getService(FriendService::class.java)
                // The blacklist is returned as the SDK gives it, without filtering.
                result.success(toResultJson(true, mapOf("accountIds" to friendService.blackList)))
            }
            "getMessages" -> {
                val peerId = call.argument<String>("peer")
                val peerTypeString = call.argument<String>("peerType")
                // count arrives as a string. A non-numeric value throws, and a missing one gives
                // 0.
                val count = call.argument<String>("count")?.toInt() ?: 0
                val lastMessageId = call.argument<String>("lastMsgId") ?: ""

                if(peerId.isNullOrEmpty() || peerTypeString.isNullOrEmpty()) {
                    result.error("Missing Params", null, null)
                    return
                }

                // This key must equal the conversationKey built in observeConversations, which is
                // sessionType.toString() followed by contactId. For a one-to-one chat "P2P" plus
                // the peer id gives the same string.
                val conversationKey = peerTypeString + peerId
                Log.i(tag, "key $conversationKey")

                // The paging anchor is the stored message with lastMsgId, or an empty message at
                // the current time when the first page is requested. An unknown lastMsgId answers
                // Missing Params.
                var lastMessageInfo: IMMessage
                if (lastMessageId != "") {
                    lastMessageInfo = getMessageByUuid(lastMessageId) ?: return result.error("Missing Params", null, null)
                } else {
                    lastMessageInfo = MessageBuilder.createEmptyMessage(peerId, parseSessionType(peerTypeString), System.currentTimeMillis());
                }
                Log.i(tag, "last message $lastMessageId ${lastMessageInfo.uuid}");

                // Pulls up to count messages of history before the anchor from the server; the
                // call is answered only from the callbacks below.
                NIMClient.getService(MsgService::class.java)
                    .pullMessageHistory(lastMessageInfo, count, true).setCallback(
                        object : RequestCallbackWrapper<List<IMMessage>>() {
                            override fun onResult(code: Int, messages: List<IMMessage>?, exception: Throwable?) {
                                Log.i(tag, "getMessage remote $code")
                                // Only an exception reaches here; it is answered as onFailed is.
                                if (exception !== null) result.success(toResultJson(true, mapOf("messages" to listOf<Map<String,Any>>())))
                            }
                            override fun onSuccess(messages: List<IMMessage>?) {
                                val ms = messages ?: listOf()
                                if (ms.isEmpty() && pendingMessages.containsKey(conversationKey)) {
                                    val resultMessages = pendingMessages[conversationKey] ?: listOf()
                                    pendingMessages.remove(conversationKey)
                                    // The buffer for this key is removed whatever its size. Only a
                                    // buffer of exactly 2 or 3 messages is sent back, mapped as
                                    // virtual so their attachStatus reads as transferred; any other
                                    // size answers the empty page.
                                    if (resultMessages.size != 3 && resultMessages.size != 2) {
                                        result.success(toResultJson(true, mapOf("messages" to listOf<Map<String,Any>>())))
                                        return
                                    }
                                    Log.i(tag, "getMessage temp ${resultMessages.size}")
                                    result.success(toResultJson(true, mapOf("messages" to resultMessages.map { p -> toMessageMap(p, true) })))
                                } else {
                                    // Server history is passed on unchanged unless its last
                                    // message is newer than the anchor. For example, with an
                                    // anchor at time 5000 and a last message at 6000, an empty
                                    // page is sent instead.
                                    if (ms.isNotEmpty()) {
                                        val lastMessage = ms.last()
                                        if (lastMessage.time > lastMessageInfo.time) {
                                            Log.i(tag, "getMessage remote error")
                                            result.success(
                                                toResultJson(
                                                    true,
                                                    mapOf("messages" to listOf<Map<String,Any>>())
                                                )
                                            )
                                            return
                                        }
                                    }
                                    Log.i(tag, "getMessage remote ${ms.size}")
                                    result.success(
                                        toResultJson(
                                        true,
                                        mapOf("messages" to ms.map { p -> toMessageMap(p, false) })
                                    ))
                                }
                            }

                            // A failure answers an empty page with success true.
                            override fun onFailed(code: Int) {
                                Log.i(tag, "getMessage remote fail $code")
                                result.success(toResultJson(true, mapOf("messages" to listOf<Map<String,Any>>())))
                            }
                        }
                    )
            }
            "setRead" -> {
                val peerId = call.argument<String>("peer")
                val peerTypeString = call.argument<String>("peerType")
                val lastMessageId = call.argument<String>("lastMessageId") ?: ""
                if(peerId.isNullOrEmpty() || peerTypeString.isNullOrEmpty() || lastMessageId.isNullOrEmpty()) {
                    result.error("Missing Params", null, null)
                    return
                }
                // Parsed before the lookup, so an unknown peerType throws before anything is sent.
                val sessionType = parseSessionType(peerTypeString)

                val msgService = NIMClient.getService(MsgService::class.java)
                val lastMessage = getMessageByUuid(lastMessageId) ?: return result.error("Missing Params", null, null)
                // Sends a read receipt for the given message, then clears the conversation's
                // unread count locally.
                msgService.sendMessageReceipt(peerId, lastMessage)
                msgService.clearUnreadCount(peerId, sessionType)
                result.success(toResultJson(true, mapOf("ok" to true)))
            }
            "audioPlayerStart" -> {
                val path = call.argument<String>("path") ?: ""
                val msgId = call.argument<String>("msgId") ?: ""
                if(path.isNullOrEmpty() || msgId.isNullOrEmpty()) {
                    result.error("Missing Params", null, null)
                    return
                }
                playAudio(path, msgId)
                result.success(toResultJson(true, mapOf("ok" to true)))
            }
            "audioRecordStart" -> {
                // The limit is one second more than requested: the default of 60 gives 61 seconds
                // and a maxRecordMillis of 61000, which the timer ticks use to stop the recording.
                val duration = (call.argument<Int>("duration") ?: 60) + 1
                this.maxRecordMillis = duration * 1000
                startRecording(duration)
                Log.i(tag, "audioRecordStart")
                result.success(toResultJson(true, mapOf("ok" to true)))
            }
            "audioRecordStop" -> {
                // Both stop and cancel need a prior audioRecordStart; only cancel passes true to
                // the recorder.
                stopRecording(false)
                Log.i(tag, "audioRecordStop")
                result.success(toResultJson(true, mapOf("ok" to true)))
            }
            "audioRecordCancel" -> {
                stopRecording(true)
                Log.i(tag, "audioRecordStop")
                result.success(toResultJson(true, mapOf("ok" to true)))
            }
            "audioPlayerStop" -> {
                stopAudioPlayer()
                result.success(toResultJson(true, mapOf("ok" to true)))
            }
            "rtcCall" -> {
                val accountId = call.argument<String>("userId") ?: ""
                val fromAccountId = call.argument<String>("fromAccountId") ?: ""
                val fromAccountName = call.argument<String>("fromAccountName") ?: ""
                val fromAccountAvatar = call.argument<String>("fromAccountAvatar") ?: ""
                // packetId and freeMinuts arrive as strings and are converted with toInt, which
                // throws on non-numeric values; the defaults are 1 and 0.
                val packetId = call.argument<String>("packetId") ?: "1"
                val freeMinuts = call.argument<String>("freeMinuts") ?: "0"

                if(accountId.isNullOrEmpty()) {
                    result.error("Missing Params", null, null)
                    return
                }
                // Before onListen creates the session, the call answers ok false.
                val ok = if (this::rtcSession.isInitialized) {
                    rtcSession.startCall(
                        accountId, mapOf(
                            "id" to fromAccountId,
                            "name" to fromAccountName,
                            "avatar" to fromAccountAvatar,
                            "packetId" to packetId.toInt(),
                            "freeMinuts" to freeMinuts.toInt()
                        )
                    )
                } else {
                    false
                }
                result.success(toResultJson(ok, mapOf("ok" to ok)))

            }
            "rtcHangup" -> {
                var ok: Boolean
                if (this::rtcSession.isInitialized) {
                    rtcSession.manualHangup()
                    ok = true
                } else {
                    ok = false
                }
                result.success(toResultJson(ok, mapOf("ok" to ok)))
            }
            "rtcAccept" -> {
                var ok: Boolean
                if (this::rtcSession.isInitialized) {
                    rtcSession.accept()
                    ok = true
                } else {
                    ok = false
                }
                result.success(toResultJson(ok, mapOf("ok" to ok)))
            }
            "rtcSwitchMute" -> {
                val ok = if (this::rtcSession.isInitialized) rtcSession.toggleMicrophoneMute() else false
                result.success(toResultJson(ok, mapOf("ok" to ok)))
            }
            "rtcSwitchSpeaker" -> {
                val ok = if (this::rtcSession.isInitialized) rtcSession.toggleSpeaker() else false
                result.success(toResultJson(ok, mapOf("ok" to ok)))
            }
            "setAudioPlayerOutputMode" -> {
                val mode = call.argument<String>("audioOutput") ?: ""
                // Unlike playAudio this is not guarded, so before onListen the lateinit player
                // throws. Any mode other than receiver, in any letter case, selects the speaker.
                this.audioPlayer.setOutputMode(
                    if (mode.uppercase(Locale.getDefault()) == "RECEIVER") {
                        NimAudioPlayer.OutputMode.RECEIVER
                    } else {
                        NimAudioPlayer.OutputMode.SPEAKER
                    }
                )
                result.success(toResultJson(true, mapOf("ok" to true)))
            }
            "setAudioPlayed" -> {
                val peerId = call.argument<String>("peer") ?: ""
                val peerTypeString = call.argument<String>("peerType") ?: ""
                val messageId = call.argument<String>("messageId") ?: ""
                if(peerId.isNullOrEmpty() || peerTypeString.isNullOrEmpty() || messageId.isNullOrEmpty()) {
                    result.error("Missing Params", null, null)
                    return
                }
                val message = getMessageByUuid(messageId) ?: return result.error("Missing Params", null, null)
                Log.i(tag, "before message status ${message.uuid} ${message.status}")
                // The status is stored, so toMessageMap reports isPlayed true for it from then on.
                message.status = MsgStatusEnum.read
                NIMClient.getService(MsgService::class.java).updateIMMessageStatus(message)
                Log.i(tag, "after message status ${message.uuid} ${message.status}")
                result.success(toResultJson(true, mapOf("ok" to true)))
            }
            "market" -> {
                // channel from the APK signature block, else the manifest meta-data
                val ctx = registrar.context()
                // A null channel becomes "", which triggers the meta-data fallback below.
                var market = WalleChannelReader.getChannel(ctx) ?: ""
                if (market.isEmpty()) {
                    var appInfo = ctx.packageManager.getApplicationInfo(ctx.packageName, PackageManager.GET_META_DATA)
                    market = appInfo.metaData.getString("UMENG_CHANNEL") ?: ""
                }
                Log.i(tag, "market $market")
                // Answered as a bare string, not inside the JSON envelope.
                result.success(market)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Keeps the sink for sendEvent and builds the audio player and call session on it, replacing
     * the earlier ones on every listen. The queued events are then sent in first-queued order and
     * the queue is emptied.
     */
    override fun onListen(arguments: Any?, eventSink: EventChannel.EventSink) {
        Log.i(tag, "start listening")
        this.eventSink = eventSink
        this.audioPlayer = NimAudioPlayer.create(registrar.context(), eventSink)
        this.rtcSession = AvChatCallSession.create(registrar, eventSink)
        for (event in pendingEvents) {
            eventSink.success(event)
        }
        pendingEvents.clear()
    }

    /**
     * Only logs. eventSink still holds the old sink, so after a cancel sendEvent keeps sending to
     * it instead of queuing.
     */
    override fun onCancel(arguments: Any?) {
        Log.i("", "cancel listen")
    }

    companion object {
        /**
         * Registers one plugin instance as the handler of both the method channel and the event
         * channel. The instance is built, and its SDK observers subscribed, before either channel
         * is registered.
         */
        @JvmStatic
        fun registerWith(registrar: PluginRegistry.Registrar) {
            ActivityMgr.INST.init(registrar.activity().application)
            f.f.b.a.a.a(registrar.activity().application, true)
            val self = NimPlugin(registrar)
            MethodChannel(registrar.messenger(), "com.teltevan.plugin.nim/method").setMethodCallHandler(self)
            EventChannel(registrar.messenger(), "com.teltevan.plugin.nim/event").setStreamHandler(self)
        }
    }
}
