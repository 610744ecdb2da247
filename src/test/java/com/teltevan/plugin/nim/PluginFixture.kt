/*
 * Helpers for Robolectric tests that drive the plugin through a Host and read back what it did.
 * call parses the one reply line to a method as JSON, events picks recorded JSON events by name,
 * and badge reads the plugin's log under the tag badge. Sign-in succeeds only with the token each
 * account was made with, t1 for alice.
 */
package com.teltevan.plugin.nim

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.netease.nimlib.sdk.NimServer
import com.teltevan.plugin.nim.example.Host
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File

/** Each test starts the plugin in a fresh host, with alice and bob made friends on the server. */
@RunWith(RobolectricTestRunner::class)
abstract class PluginFixture {
    lateinit var host: Host

    @Before
    fun start() {
        host = Host()
        NimServer.createAccount("alice", "t1", "Alice", "a.png", "a@x.org", "{}")
        NimServer.createAccount("bob", "t2", "Bob", "b.png", "", "{}")
        NimServer.makeFriends("alice", "bob")
    }

    /** The single answer to a call, as JSON. */
    fun call(method: String, vararg args: Pair<String, Any?>): JsonObject {
        val answers = host.call(method, mapOf(*args))
        // single() fails the test unless the host gave exactly one answer, and the "reply <method>
        // " prefix is stripped before the rest is parsed.
        return JsonParser.parseString(answers.single().removePrefix("reply $method ")).asJsonObject
    }

    fun login() {
        host.listen()
        call("login", "account" to "alice", "token" to "t1")
    }

    fun events(name: String): List<JsonObject> = host.events().map { JsonParser.parseString(it).asJsonObject }
        .filter { it["name"].asString == name }.map { it["data"].asJsonObject }

    fun send(type: String = "text", content: String = "hi", peer: String = "bob", peerType: String = "P2P") =
        call("sendMessage", "peer" to peer, "peerType" to peerType, "type" to type, "content" to content)

    /**
     * last() throws when nothing was logged under the tag.
     */
    fun badge() = ShadowLog.getLogsForTag("badge").last().msg

    fun file(bytes: ByteArray = byteArrayOf(1, 2, 3)): String =
        File.createTempFile("media", ".bin").apply { writeBytes(bytes); deleteOnExit() }.path
}

operator fun JsonElement.get(key: String): JsonElement = asJsonObject[key]
operator fun JsonElement.get(index: Int): JsonElement = asJsonArray[index]
