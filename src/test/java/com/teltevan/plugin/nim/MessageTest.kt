/*
 * Checks how the plugin sends, pages, reads, revokes and maps messages, as seen in its replies,
 * its events and the NimServer accounts. It covers each message type sendMessage accepts, Missing
 * Params answers for bad input, failure and status events, history paging by anchor and count,
 * receipts, revoke from either side, notifications and online status. Helpers read the newest
 * conversation refresh's lastMsg, or one page of content strings from getMessages.
 */
package com.teltevan.plugin.nim

import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.NimServer
import com.netease.nimlib.sdk.msg.MessageBuilder
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Base64

class MessageTest : PluginFixture() {
    // A 2 x 3 PNG.
    private val png = Base64.getDecoder().decode(
        "iVBORw0KGgoAAAANSUhEUgAAAAIAAAADCAIAAAA2iEnWAAAAEElEQVR42mP4z8AARAwoFABE0AX7TM5xDwAAAABJRU5ErkJggg==")

    /**
     * Takes the newest conversation refresh event of any kind and returns its conversation's
     * lastMsg.
     */
    private fun lastMsg() = host.events().last { it.contains("onConversationRefresh") }
        .let { com.google.gson.JsonParser.parseString(it)["data"]["conversation"]["lastMsg"] }

    /**
     * count and lastMsgId are sent as strings. The contents come back in the order of the page.
     */
    private fun history(count: Int, lastMsgId: String = "") = call("getMessages", "peer" to "bob", "peerType" to "P2P",
        "count" to "$count", "lastMsgId" to lastMsgId)["data"]["messages"].asJsonArray.map { it["content"].asString }

    @Test
    fun eachTypeThatBuildMessageKnowsIsSentAndTagged() {
        login()
        val types = listOf("text", "tip", "gift", "rtc", "face", "notice", "game", "timeline", "other")
        for (type in types) {
            send(type, "c-$type")
            // Each type is tagged back as sent, except other, which reads unknown.
            assertEquals(if (type == "other") "unknown" else type, lastMsg()["type"].asString)
        }
        send("image", file(png))
        // The image width comes from the PNG's own size, 2.
        assertEquals(2, lastMsg()["images"]["origin"]["width"].asInt)
        send("splashImage", file(png))
        assertEquals("splashImage", lastMsg()["type"].asString)
        call("sendMessage", "peer" to "bob", "peerType" to "P2P", "type" to "sound", "content" to file(), "ext" to "1500")
        // For sound, ext carries the duration in milliseconds, here 1500.
        assertEquals(1500, lastMsg()["duration"].asInt)
        // bob holds one message per listed type, plus the image, the splashImage and the sound.
        assertEquals(types.size + 3, NimServer.account("bob").history.size)
    }

    @Test
    fun badInputIsAnsweredOnceAndNothingIsSent() {
        login()
        // Empty content counts as missing params and gets exactly one error line.
        assertEquals(listOf("error sendMessage Missing Params"), host.call("sendMessage",
            mapOf("peer" to "bob", "peerType" to "P2P", "type" to "text", "content" to "")))
        for (method in listOf("revokeMessage", "sendNotification", "blockUser", "setFriendAlias", "setFriendExt",
                "getMessages", "setRead", "audioPlayerStart", "setAudioPlayed")) {
            // With no args, each method answers once, with Missing Params and nothing more.
            assertEquals(listOf("error $method Missing Params"), host.call(method))
        }
        host.call("rtcCall")
        for ((method, key) in listOf("revokeMessage" to "messageId", "setRead" to "lastMessageId",
                "setAudioPlayed" to "messageId", "getMessages" to "lastMsgId")) {
            // An id that matches no message, here none, is also answered as Missing Params.
            assertEquals(listOf("error $method Missing Params"),
                host.call(method, mapOf("peer" to "bob", "peerType" to "P2P", key to "none")))
        }
        // None of the calls above sent anything to bob.
        assertTrue(NimServer.account("bob").history.isEmpty())
    }

    @Test
    fun failedSendIsReportedButBlacklistedStaysSilent() {
        login()
        send(peer = "nobody")
        // Sending to an unknown account raises onMessageSendFail with that session id.
        assertEquals("nobody", events("onMessageSendFail").single()["sessionId"].asString)
        NimServer.account("bob").blackList.add("alice")
        send()
        assertEquals("fail", events("onMessageStatusChanged").last()["status"].asString)
        // On bob's blacklist the status changes to fail, but no second onMessageSendFail is sent.
        assertEquals(1, events("onMessageSendFail").size)
    }

    @Test
    fun statusChangeFollowsASend() {
        login()
        val id = send()["data"]["message"]["id"].asString
        val change = events("onMessageStatusChanged").single()
        assertEquals(id, change["id"].asString)
        assertEquals("success", change["status"].asString)
    }

    @Test
    fun historyPagesByLastMessageAndCount() {
        login()
        // Five messages m1 to m5 are sent; pages run newest first.
        val ids = (1..5).map { NimServer.peerSend("bob", "text", "m$it", 0, null, true).uuid }
        assertEquals(listOf("m5", "m4"), history(2))
        // The anchor itself is left out: anchored at ids[3] (m4) the page is m3, m2, and at ids[1]
        // (m2) only m1 is left.
        assertEquals(listOf("m3", "m2"), history(2, ids[3]))
        assertEquals(listOf("m1"), history(2, ids[1]))
    }

    @Test
    fun pageNewerThanTheAnchorIsDropped() {
        login()
        val future = MessageBuilder.createTextMessage("bob", SessionTypeEnum.P2P, "later")
        // This message is dated a minute ahead, so it is newer than the anchor sent after it.
        future.time = System.currentTimeMillis() + 60_000
        NIMClient.getService(MsgService::class.java).saveMessageToLocal(future, false)
        val anchor = NimServer.peerSend("bob", "text", "now", 0, null, true)
        // The page fetched from the anchor holds that later message, and the result is empty.
        assertEquals(listOf<String>(), history(5, anchor.uuid))
    }

    @Test
    fun bufferOfTwoOrThreeServesAnEmptyHistory() {
        login()
        NimServer.peerSend("bob", "text", "a", 0, null, false)
        // One message sent with roaming off gives an empty history.
        assertEquals(listOf<String>(), history(5))
        NimServer.account("alice").recents.clear()
        call("blockUser", "userId" to "bob")
        call("removeBlackAccountById", "userId" to "bob")
        NimServer.peerSend("bob", "text", "b", 0, null, false)
        NimServer.peerSend("bob", "text", "c", 0, null, false)
        val page = call("getMessages", "peer" to "bob", "peerType" to "P2P", "count" to "5")["data"]["messages"]
        // After clearing recents and a block and unblock, b and c come back in sending order,
        // marked transferred.
        assertEquals(listOf("b", "c"), page.asJsonArray.map { it["content"].asString })
        assertEquals("transferred", page[0]["attachStatus"].asString)
    }

    @Test
    fun messageMapsFollowTheirType() {
        login()
        NimServer.peerSend("bob", "text", "tagged", 0, "gift", true)
        NimServer.peerSend("bob", "text", "x", 0, null, true)
        // Adds a remote extension to the plain message after it has arrived.
        val untagged = NimServer.me().history.last().apply { remoteExtension = mapOf("k" to "v") }
        NimServer.peerSend("bob", "image", file(png), 0, null, true)
        NimServer.peerSend("bob", "audio", file(), 2500, null, true)
        NimServer.peerSend("bob", "avchat", "", 0, null, true)
        NIMClient.getService(MsgService::class.java).saveMessageToLocal(
            MessageBuilder.createTipMessage("bob", SessionTypeEnum.P2P), false)
        val page = call("getMessages", "peer" to "bob", "peerType" to "P2P", "count" to "9")["data"]["messages"].asJsonArray
        // The page is newest first: the local tip, the avchat message shown as an rtc tip, the
        // audio as sound, the image, the untagged text, and then the gift-tagged text.
        assertFalse(page[0]["hasData"].asBoolean)
        assertEquals("""{"type":"rtc","data":{"text":"连麦"}}""", page[1]["content"].asString)
        assertEquals("tip", page[1]["type"].asString)
        assertEquals("sound", page[2]["type"].asString)
        assertEquals(2500, page[2]["duration"].asInt)
        assertFalse(page[2]["isPlayed"].asBoolean)
        assertEquals(3, page[3]["images"]["origin"]["height"].asInt)
        assertEquals(png.size, page[3]["size"].asInt)
        assertFalse(page[4].asJsonObject.has("type"))
        assertEquals("gift", page[5]["type"].asString)
        // timestamp is time in whole seconds, so 12345 ms gives 12.
        assertEquals(untagged.time / 1000, page[4]["timestamp"].asLong)
    }

    @Test
    fun setReadSendsReceiptAndClearsUnread() {
        login()
        val message = NimServer.peerSend("bob", "text", "hi", 0, null, true)
        assertEquals("count 1", badge())
        call("setRead", "peer" to "bob", "peerType" to "P2P", "lastMessageId" to message.uuid)
        // setRead marks bob's copy as read remotely, and unread and badge drop to 0.
        assertTrue(NimServer.account("bob").history.single().isRemoteRead)
        assertEquals(0, call("getConversations")["data"]["conversations"][0]["unReadNum"].asInt)
        assertEquals("count 0", badge())
    }

    @Test
    fun peerReceiptIsReported() {
        login()
        send()
        NimServer.peerRead("bob")
        assertEquals("bob", events("onMessageReceipt").single()["receipt"]["peer"].asString)
        // Bob's receipt marks alice's latest message as read.
        assertTrue(call("getMessages", "peer" to "bob", "peerType" to "P2P", "count" to "1")
            ["data"]["messages"][0]["isRead"].asBoolean)
    }

    @Test
    fun revokeOwnAndPeerMessages() {
        login()
        val id = send()["data"]["message"]["id"].asString
        call("revokeMessage", "peer" to "bob", "peerType" to "P2P", "messageId" to id)
        assertEquals(id, events("onMessageRevoked").single()["messageId"].asString)
        // Revoking her own message removes it from bob and removes the conversation.
        assertTrue(NimServer.account("bob").history.isEmpty())
        assertEquals(0, call("getConversations")["data"]["conversations"].asJsonArray.size())
        NimServer.peerSend("bob", "text", "keep this", 0, null, true)
        val peers = NimServer.peerSend("bob", "text", "oops", 0, null, true)
        call("revokeMessage", "peer" to "bob", "peerType" to "P2P", "messageId" to peers.uuid)
        // Revoking bob's message from this side reports result false.
        assertFalse(events("onMessageRevoked").last()["result"].asBoolean)
        NimServer.revoke("bob", peers.uuid)
        val content = events("onNotification").single()["notification"]["content"]
        assertEquals(peers.uuid, content["messageId"].asString)
        assertEquals("bob", content["revokeAccount"].asString)
        // Bob's revoke arrives as onNotification naming the message and bob. The conversation
        // falls back to the earlier message.
        assertEquals("keep this", call("getConversations")["data"]["conversations"][0]["lastMsg"]["content"].asString)
    }

    @Test
    fun notificationSendReplacesTheMessageWithATip() {
        login()
        val id = send()["data"]["message"]["id"].asString
        val reply = call("sendNotification", "userId" to "bob", "content" to """{"messageId":"$id"}""")
        assertTrue(reply["data"]["ok"].asBoolean)
        // The notification replaces alice's own message with a tip, which becomes lastMsg.
        assertEquals(listOf(MsgTypeEnum.tip), NimServer.account("alice").history.map { it.msgType })
        assertEquals(NimServer.account("alice").history.single().uuid,
            call("getConversations")["data"]["conversations"][0]["lastMsg"]["id"].asString)
        // An unknown messageId is still answered ok.
        assertTrue(call("sendNotification", "userId" to "bob", "content" to """{"messageId":"none"}""")["data"]["ok"].asBoolean)
    }

    @Test
    fun digitsOnlySenderIsACustomNotification() {
        NimServer.createAccount("10086", "t", "Service", "", "", "")
        login()
        NimServer.peerNotify("10086", "promo")
        NimServer.peerNotify("bob", "ping")
        assertEquals("promo", events("onCustomNotification").single()["notification"]["content"].asString)
        // An all-digit sender gives onCustomNotification, while bob's gives onNotification with
        // type bob.
        assertEquals("bob", events("onNotification").single()["notification"]["type"].asString)
    }

    @Test
    fun onlineStatusOfOthersIsReported() {
        login()
        NimServer.publishOnline("bob", 1)
        val change = events("onUserOnlineStatusChanged").single()
        assertEquals("bob", change["peer"].asString)
        // Another user's online status arrives with the peer and the status value published.
        assertEquals(1, change["status"].asInt)
    }
}
