/*
 * Robolectric tests that drive the "zafe/health-documents" channel through the host helpers.
 * "select" starts a document picker for a result and answers with the picked file's base64, type
 * and name, or with an error code. "open" takes base64 bytes, shares them through a chooser with a
 * content URI and answers null. Every call runs on a freshly launched activity. The picker can
 * only be answered after "select" has started it.
 */
package com.melmerix.app

import android.app.Activity
import android.content.Intent
import android.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HealthDocumentsTest {
    @get:Rule val folder = TemporaryFolder()
    /**
     * JUnit makes a new instance per test, so each test launches its own activity, with the
     * file-provider cache cleared by launch.
     */
    private val activity = launch()
    private val png = byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)

    private fun file(name: String, bytes: ByteArray) = folder.newFile(name).apply { writeBytes(bytes) }

    /**
     * Answers the picker with file, or cancels it when file is null, then waits; it returns the
     * error code if there is one, else the value, so a refusal compares to a string and an
     * accepted file to a map.
     */
    private fun select(file: File?): Any? {
        val reply = activity.send("zafe/health-documents", "select")
        activity.pick(shadowOf(activity).nextStartedActivityForResult.intent, file)
        return reply.await().let { it.code ?: it.value }
    }

    private fun open(mimeType: String, bytes: ByteArray) = activity.send("zafe/health-documents", "open",
        mapOf("mimeType" to mimeType, "base64" to Base64.encodeToString(bytes, Base64.DEFAULT)))

    @Test
    fun selectOpensThePickerAndAnswersThePickedDocument() {
        val reply = activity.send("zafe/health-documents", "select")
        val picker = shadowOf(activity).nextStartedActivityForResult
        // The picker's own request code; the busy test relies on a result under another code being
        // ignored.
        assertEquals(7314, picker.requestCode)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        assertArrayEquals(arrayOf("application/pdf", "image/jpeg", "image/png"), picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        activity.pick(picker.intent, file("informe.pdf", "%PDF-1.4".toByteArray()))
        // The 8-byte file becomes 12 base64 characters: two full 3-byte groups plus a 2-byte tail
        // padded with one '='.
        assertEquals(mapOf("base64" to "JVBERi0xLjQ=", "mimeType" to "application/pdf", "originalFilename" to "informe.pdf"), reply.await().value)
    }

    @Test
    fun openHandsTheDocumentToAViewerThatReadsItBack() {
        // Open answers success with null as soon as the chooser is started, not when a viewer
        // reads the document.
        assertEquals(null, open("image/png", png).value)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertTrue(view.data.toString().startsWith("content://com.melmerix.app.healthdocuments/"))
        assertEquals("image/png", view.type)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Reading through the content resolver shows that the provider serves the same bytes,
        // under a display name with the type's extension.
        val (type, name, bytes) = activity.view(view.data!!)
        assertEquals("image/png", type)
        assertTrue(name!!.endsWith(".png"))
        assertArrayEquals(png, bytes)
    }

    @Test
    fun secondSelectIsBusyCancelAnswersNullAndOtherResultsPassOn() {
        val first = activity.send("zafe/health-documents", "select")
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        // A select made while one is pending is refused at once with "busy" and starts no second
        // picker.
        assertEquals("busy", activity.send("zafe/health-documents", "select").code)
        // Request code 1 is not the picker's 7314, so this result must leave the pending select
        // unanswered.
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, Intent())
        assertFalse(first.answered)
        // A cancelled picker answers success with a null value, not an error.
        activity.pick(picker, null)
        assertTrue(first.await().answered)
        assertEquals(null, first.value)
        assertEquals(null, first.code)
    }

    @Test
    fun selectRefusesOtherTypesEmptyAndOversizeFiles() {
        assertEquals("file", select(file("nota.txt", "hola".toByteArray())))
        assertEquals("file", select(file("vacio.pdf", ByteArray(0))))
        // The limit is 2 * 1024 * 1024 = 2,097,152 bytes: one byte more is refused, while exactly
        // that size is accepted below.
        assertEquals("file", select(file("grande.pdf", ByteArray(2 * 1024 * 1024 + 1))))
        // The content is all zero bytes, yet the answer is "image/png", so the reported type does
        // not come from the content.
        assertEquals("image/png", (select(file("justo.png", ByteArray(2 * 1024 * 1024))) as Map<*, *>)["mimeType"])
    }

    @Test
    fun openRefusesOtherTypesEmptyAndOversizeDocuments() {
        assertEquals("open", open("text/plain", png).code)
        assertEquals("open", open("application/pdf", ByteArray(0)).code)
        assertEquals("open", open("application/pdf", ByteArray(2 * 1024 * 1024 + 1)).code)
        // None of the refusals may start a viewer.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun openDeletesDocumentsOlderThanAnHour() {
        val directory = File(activity.cacheDir, "health-documents").apply { mkdirs() }
        // 3_601_000 ms is one second past an hour, while 3_500_000 ms is 100 seconds short of one,
        // so only the old file goes.
        val old = File(directory, "old.pdf").apply { writeText("x"); setLastModified(System.currentTimeMillis() - 3_601_000) }
        val recent = File(directory, "recent.pdf").apply { writeText("x"); setLastModified(System.currentTimeMillis() - 3_500_000) }
        open("image/png", png)
        assertFalse(old.exists())
        assertTrue(recent.exists())
    }
}
