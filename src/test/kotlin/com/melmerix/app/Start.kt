package com.melmerix.app

import android.content.Intent
import android.os.Looper
import androidx.test.platform.app.InstrumentationRegistry
import io.flutter.plugin.common.Reply
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The start: launches MainActivity and plays the Dart side of the app, reading its calls from the file that
 * -Dcalls names. Each line is `<channel> <method> [<JSON object of arguments>]`, `picker <path>` or `picker cancel`.
 * Run it with `mvn -q test -Dtest=Start -Dcalls=FILE`; a plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    private val activity = launch()

    @Test
    fun run() {
        var picker: Intent? = null
        var waiting: Reply? = null
        for (line in File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }) {
            println("> $line")
            val words = line.trim().split(Regex("\\s+"), limit = 3)
            if (words[0] == "picker") {
                activity.pick(picker!!, if (words[1] == "cancel") null else File(words[1]))
                println("  reply: ${waiting!!.await()}")
                continue
            }
            val arguments = words.getOrNull(2)?.let { JSONObject(it) }?.let { json -> json.keys().asSequence().associateWith { json.get(it) } }
            val reply = activity.send(words[0], words[1], arguments)
            shadowOf(Looper.getMainLooper()).idle()
            if (reply.answered) println("  reply: $reply") else waiting = reply.also { println("  waiting for the picker") }
            while (true) {
                val started = shadowOf(activity).nextStartedActivity ?: break
                if (started.action == Intent.ACTION_OPEN_DOCUMENT) picker = started
                describe(started, "  started:")
            }
        }
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity)
        println("paused")
    }

    /** Prints what [intent] asks for; a content URI is read as the viewer app would read it. */
    @Suppress("DEPRECATION")
    private fun describe(intent: Intent, label: String) {
        println("$label ${intent.action} data=${intent.data} type=${intent.type} flags=0x${Integer.toHexString(intent.flags)}")
        for (key in intent.extras?.keySet().orEmpty()) {
            when (val value = intent.extras!!.get(key)) {
                is Intent -> describe(value, "    $key:")
                is Array<*> -> println("    $key=${value.joinToString()}")
                else -> println("    $key=$value")
            }
        }
        val uri = intent.data?.takeIf { it.scheme == "content" } ?: return
        val (type, name, bytes) = activity.view(uri)
        println("    viewer read $name: $type, ${bytes.size} bytes")
    }
}
