/*
 * Checks the conversation list and user info the plugin reports as bob or carol write in through
 * NimServer. It covers the peer, the user, the unread count and the last message, and when a
 * refresh is an add, an update or a remove. It also checks the unread badge, how blacklisting and
 * deleting a friend remove and restore conversations, and how an alias, an extension or
 * server-fetched info reaches onUserInfoChanged.
 */
package com.teltevan.plugin.nim

import com.netease.nimlib.sdk.NimServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ConversationTest : PluginFixture() {
    /**
     * By default bob sends the text hi with roaming on.
     */
    private fun peerSend(from: String = "bob", content: String = "hi") = NimServer.peerSend(from, "text", content, 0, null, true)

    @Test
    fun conversationsCarryPeerUserAndLastMessage() {
        login()
        call("getFriends")
        peerSend(content = "hello")
        val conversation = call("getConversations")["data"]["conversations"].asJsonArray.single()
        assertEquals("bob", conversation["peer"].asString)
        assertEquals("P2P", conversation["type"].asString)
        assertEquals("Bob", conversation["user"]["name"].asString)
        assertEquals(1, conversation["unReadNum"].asInt)
        assertEquals("hello", conversation["lastMsg"]["content"].asString)
        NimServer.me().history.clear()
        // With alice's local history emptied, lastMsg becomes an empty string, not an object.
        assertEquals("", call("getConversations")["data"]["conversations"][0]["lastMsg"].asString)
    }

    @Test
    fun friendsLeaveOutBlacklisted() {
        NimServer.createAccount("carol", "t3", "Carol", "", "", "")
        NimServer.makeFriends("alice", "carol")
        login()
        call("blockUser", "userId" to "carol")
        val friends = call("getFriends")["data"]["friends"].asJsonArray
        // carol is still a friend, but once blocked she is left out of friends.
        assertEquals(listOf("bob"), friends.map { it["peer"].asString })
        assertEquals("Bob", friends[0]["user"]["name"].asString)
    }

    @Test
    fun receivedMessagesRaiseNewMessageConversationAndBadge() {
        login()
        peerSend(content = "one")
        assertEquals("one", events("onNewMessage").single()["messages"][0]["content"].asString)
        assertEquals(1, events("onConversationRefreshAdd").single()["conversation"]["unReadNum"].asInt)
        // The badge follows the unread count: 1 after the first message, 2 after the second, which
        // updates the same conversation.
        assertEquals("count 1", badge())
        peerSend(content = "two")
        assertEquals(2, events("onConversationRefreshUpdate").single()["conversation"]["unReadNum"].asInt)
        assertEquals("count 2", badge())
    }

    @Test
    fun addOrUpdateFollowsDeletedCachedAndFriend() {
        NimServer.createAccount("carol", "t3", "Carol", "", "", "")
        login()
        call("getFriends")
        peerSend("bob")
        // bob is known from getFriends, so his message gives an update. carol is unknown, so hers
        // gives an add.
        assertEquals(1, events("onConversationRefreshUpdate").size)
        peerSend("carol")
        assertEquals(1, events("onConversationRefreshAdd").size)
        call("getConversations")
        peerSend("carol")
        // After getConversations, carol's next message is an update.
        assertEquals(2, events("onConversationRefreshUpdate").size)
        call("blockUser", "userId" to "carol")
        call("removeBlackAccountById", "userId" to "carol")
        peerSend("carol")
        // Block and unblock bring two more adds: one from the unblock and one from carol's next
        // message.
        assertEquals(3, events("onConversationRefreshAdd").size)
    }

    @Test
    fun sameRecentMessageOnlyResendsUserInfo() {
        login()
        call("getFriends")
        val message = peerSend()
        val updates = events("onConversationRefreshUpdate").size
        val userInfos = events("onUserInfoChanged").size
        call("setRead", "peer" to "bob", "peerType" to "P2P", "lastMessageId" to message.uuid)
        assertEquals(updates, events("onConversationRefreshUpdate").size)
        // setRead sends no conversation update, but it resends bob's user info once.
        assertEquals(userInfos + 1, events("onUserInfoChanged").size)
    }

    @Test
    fun badgeIsClampedTo99() {
        login()
        repeat(100) { peerSend() }
        // 100 unread messages give count 99.
        assertEquals("count 99", badge())
    }

    @Test
    fun sessionTypeNamesMapBothWays() {
        login()
        send(peerType = "Group")
        assertEquals("Group", events("onConversationRefreshAdd").single()["conversation"]["type"].asString)
        // Group round-trips as the conversation type, while Team is refused with one error answer.
        assertEquals(listOf("error sendMessage error"), host.call("sendMessage",
            mapOf("peer" to "bob", "peerType" to "Team", "type" to "text", "content" to "x")))
    }

    @Test
    fun blockRemovesConversationAndUnblockAddsItBack() {
        login()
        peerSend()
        assertTrue(call("blockUser", "userId" to "bob")["data"]["ok"].asBoolean)
        assertEquals("bob", events("onConversationRefreshRemove").single()["conversation"]["peer"].asString)
        assertEquals(listOf("bob"), call("getBlackAccountIds")["data"]["accountIds"].asJsonArray.map { it.asString })
        call("removeBlackAccountById", "userId" to "bob")
        // Blocking removes bob's conversation, and unblocking adds it back with his user name
        // filled in.
        assertEquals("Bob", events("onConversationRefreshAdd").last()["conversation"]["user"]["name"].asString)
        assertEquals(0, call("getBlackAccountIds")["data"]["accountIds"].asJsonArray.size())
    }

    @Test
    fun aliasAndExtensionReachUserInfo() {
        login()
        call("getFriends")
        assertTrue(call("setFriendAlias", "userId" to "bob", "name" to "Bobby")["data"]["ok"].asBoolean)
        assertEquals("Bobby", events("onUserInfoChanged").last()["user"]["alias"].asString)
        call("setFriendExt", "userId" to "bob", "ext" to """{"group": 2}""")
        // ext passes through unparsed as rext.
        assertEquals("""{"group": 2}""", events("onUserInfoChanged").last()["user"]["rext"].asString)
    }

    @Test
    fun nonFriendInfoIsFetchedFromTheServer() {
        NimServer.createAccount("carol", "t3", "Carol", "c.png", "c@x.org", "")
        login()
        peerSend("carol")
        // A non-friend's conversation first carries an empty user peer. The info fetched from the
        // server then arrives through onUserInfoChanged.
        assertEquals("", events("onConversationRefreshAdd").single()["conversation"]["user"]["peer"].asString)
        val user = events("onUserInfoChanged").last()["user"]
        assertEquals("Carol", user["name"].asString)
        assertEquals("1", user["vip"].asString)
    }

    @Test
    fun friendWhoDeletesYouRemovesTheConversationOnce() {
        login()
        peerSend()
        NimServer.peerDeleteFriend("bob")
        // A friend deleting alice removes the conversation once.
        assertEquals(1, events("onConversationRefreshRemove").size)
        peerSend()
        call("blockUser", "userId" to "bob")
        NimServer.makeFriends("alice", "bob")
        NimServer.peerDeleteFriend("bob")
        // Blocking bob removes the new conversation (the second remove), so his later deletion
        // finds none and no third remove is sent.
        assertEquals(2, events("onConversationRefreshRemove").size)
    }
}
