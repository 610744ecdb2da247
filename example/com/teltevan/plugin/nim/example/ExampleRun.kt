/*
 * Runs a script of JSON lines against the plugin under Robolectric. runLine hands each non-blank
 * line either to Host, for calls, listening, time, phone, headset and view teardown, or to server,
 * which plays the other side through NimServer and AVChatManager. Every line Host emits is printed
 * and passed to keepIds. The ids kept there are substituted into later lines, so $sent or
 * $received only works after the reply or event that set it.
 */
package com.teltevan.plugin.nim.example

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.netease.nimlib.sdk.NimServer
import com.netease.nimlib.sdk.avchat.AVChatManager
import com.netease.nimlib.sdk.avchat.constant.AVChatEventType
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File

/**
 * The host example: starts the plugin, then runs the script named by -Dscript, one JSON object a
 * line (see README), printing each reply and event.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    init {
        // Log output goes to standard out, interleaved in order with the printed replies and
        // events.
        ShadowLog.stream = System.out
    }

    private val host = Host { println(it); keepIds(it) }
    // The last message each peer sent, for {"server":"revoke"}.
    private val lastSent = mutableMapOf<String, String>()
    // The ids the Dart side keeps, for $sent and $received in a line: the last sendMessage reply's
    // message and the newest message an onNewMessage event brought.
    private val ids = mutableMapOf<String, String>()

    /**
     * A sendMessage reply sets $sent to its data.message.id, and an onNewMessage event sets
     * $received to the id of its last message; any other line changes nothing. A reply without
     * that shape throws here, inside the host call, so run reports the script line that made the
     * call as bad.
     */
    private fun keepIds(line: String) {
        if (line.startsWith("reply sendMessage ")) {
            ids["\$sent"] = JsonParser.parseString(line.removePrefix("reply sendMessage ")).asJsonObject
                .getAsJsonObject("data").getAsJsonObject("message")["id"].asString
        } else if (line.startsWith("event ")) {
            val event = JsonParser.parseString(line.removePrefix("event ")).asJsonObject
            if (event["name"].asString == "onNewMessage") {
                ids["\$received"] = event.getAsJsonObject("data").getAsJsonArray("messages").last().asJsonObject["id"].asString
            }
        }
    }

    @Test
    fun run() {
        File(System.getProperty("script")).forEachLine { line ->
            if (line.isNotBlank()) {
                try {
                    // This is plain text replacement before parsing. For example, with $sent kept
                    // as abc, {"server":"revoke","from":"bob","id":"$sent"} becomes
                    // {"server":"revoke","from":"bob","id":"abc"}.
                    val text = ids.entries.fold(line) { text, (name, id) -> text.replace(name, id) }
                    // An unknown key prints the bad line alone. Any RuntimeException prints it
                    // with the exception, and the script goes on with the next line.
                    if (!runLine(JsonParser.parseString(text).asJsonObject)) println("bad line $line")
                } catch (e: RuntimeException) {
                    println("bad line $line ($e)")
                }
            }
        }
    }

    private fun runLine(o: JsonObject): Boolean {
        // The first matching key wins, so {"call":"x","wait":5} only calls. false comes only from
        // no key matching, or from server not knowing the action.
        when {
            o.has("call") -> host.call(o.get("call").asString, args(o.getAsJsonObject("args")))
            o.has("listen") -> host.listen()
            o.has("server") -> return server(o.get("server").asString, o)
            o.has("wait") -> host.advance(o.get("wait").asLong)
            o.has("phone") -> host.phone(o.get("phone").asInt)
            o.has("headset") -> host.headset(o.get("headset").asBoolean)
            o.has("viewDestroy") -> host.viewDestroy()
            else -> return false
        }
        return true
    }

    // Whole numbers reach the plugin as Int, as Flutter's codec gives them.
    private fun args(json: JsonObject?): Map<String, Any?> =
        Gson().fromJson<Map<String, Any?>>(json ?: JsonObject(), Map::class.java)
            .mapValues { (_, v) -> if (v is Double && v % 1 == 0.0) v.toInt() else v }

    /**
     * s gives null for an absent field. send keeps the uuid per sender, so a revoke without id
     * takes back that sender's last message. type defaults to text and duration to 0, and roaming
     * stays on unless the field is exactly "false". answer "agree" becomes CALLEE_ACK_AGREE, and
     * an unknown name throws from valueOf.
     */
    private fun server(action: String, o: JsonObject): Boolean {
        fun s(key: String) = if (o.has(key)) o.get(key).asString else null
        val av = AVChatManager.getInstance()
        when (action) {
            "createAccount" -> NimServer.createAccount(s("account"), s("token"), s("name"), s("avatar"), s("email"), s("ext"))
            "makeFriends" -> NimServer.makeFriends(s("one"), s("other"))
            "send" -> lastSent[s("from")!!] = NimServer.peerSend(s("from"), s("type") ?: "text", s("content"),
                (s("duration") ?: "0").toLong(), s("tag"), s("roaming") != "false").uuid
            "notify" -> NimServer.peerNotify(s("from"), s("content"))
            "revoke" -> NimServer.revoke(s("from"), s("id") ?: lastSent[s("from")])
            "read" -> NimServer.peerRead(s("from"))
            "online" -> NimServer.publishOnline(s("account"), o.get("value").asInt)
            "unfriend" -> NimServer.peerDeleteFriend(s("from"))
            "kick" -> NimServer.kick()
            "call" -> av.peerCall(s("from"), s("extra"))
            "answer" -> av.peerAnswer(AVChatEventType.valueOf("CALLEE_ACK_" + s("answer")!!.uppercase()), s("extra"))
            "hangup" -> av.peerHangUp()
            "leave" -> av.peerLeave(o.get("event").asInt)
            else -> return false
        }
        return true
    }
}
