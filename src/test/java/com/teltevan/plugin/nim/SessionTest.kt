/*
 * Checks the plugin's session calls against the in-memory server: init, login with its sync event,
 * repeated or refused logins, logout, kick-off and the market channel. Each test asserts on
 * replies, on the onSyncOK and onKickOff events the host recorded, and on the status NIMClient
 * reports, which the stub reads from NimServer.
 */
package com.teltevan.plugin.nim

import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.NimServer
import com.netease.nimlib.sdk.StatusCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionTest : PluginFixture() {
    @Test
    fun registerWiresBothChannelsAndReplaysEarlyEventsOnce() {
        assertTrue(call("init")["data"]["isInited"].asBoolean)
        call("login", "account" to "alice", "token" to "t1")
        // Login comes before listen here, so the sync event raised earlier must still reach the
        // listener, and listening again must not replay it.
        host.listen()
        assertEquals(1, events("onSyncOK").size)
        host.listen()
        assertEquals(1, events("onSyncOK").size)
    }

    @Test
    fun loginSyncsThenAnswersAtOnceWhileLoggedIn() {
        host.listen()
        val first = call("login", "account" to "alice", "token" to "t1")
        assertTrue(first["data"]["isLogin"].asBoolean)
        assertEquals(StatusCode.LOGINED, NIMClient.getStatus())
        assertEquals(1, events("onSyncOK").size)
        assertTrue(call("login", "account" to "alice", "token" to "t1")["data"]["isLogin"].asBoolean)
        // The server fires the login sync on every login, so a second login while signed in yields
        // a second onSyncOK.
        assertEquals(2, events("onSyncOK").size)
    }

    @Test
    fun emptyOrRefusedLoginAnswersFalseOnce() {
        host.listen()
        assertFalse(call("login", "account" to "", "token" to "t1")["data"]["isLogin"].asBoolean)
        assertFalse(call("login", "account" to "alice")["data"]["isLogin"].asBoolean)
        // Only the token an account was made with is accepted, so the wrong token is refused like
        // the empty account and the missing token.
        assertFalse(call("login", "account" to "alice", "token" to "wrong")["data"]["isLogin"].asBoolean)
        assertEquals(StatusCode.UNLOGIN, NIMClient.getStatus())
        assertTrue(events("onSyncOK").isEmpty())
    }

    @Test
    fun logoutSignsOutAndResetsTheBadge() {
        login()
        NimServer.peerSend("bob", "text", "hi", 0, null, true)
        assertEquals("count 1", badge())
        assertTrue(call("logout")["data"]["isLogout"].asBoolean)
        assertEquals(StatusCode.UNLOGIN, NIMClient.getStatus())
        assertEquals("count 0", badge())
    }

    @Test
    fun kickOffIsReportedAndAllowsANewLogin() {
        login()
        NimServer.kick()
        assertEquals(1, events("onKickOff").size)
        assertEquals("count 0", badge())
        assertTrue(call("login", "account" to "alice", "token" to "t1")["data"]["isLogin"].asBoolean)
        assertEquals(StatusCode.LOGINED, NIMClient.getStatus())
    }

    @Test
    fun marketFallsBackToTheManifestChannel() {
        assertEquals(listOf("reply market official"), host.call("market"))
    }
}
