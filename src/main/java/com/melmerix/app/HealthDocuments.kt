/*
 * Lets the Flutter side pick a PDF, JPEG or PNG with the system document picker and get it back as
 * Base64, and open such Base64 content in an external viewer. "select" stores its channel result
 * in pending and launches the picker. The activity must forward onActivityResult to onResult,
 * which reads the chosen document on a worker thread and answers the stored result. "open" writes
 * the decoded bytes to a cache temp file and shows a chooser for its FileProvider URI. Both paths
 * cap content at 2 MiB.
 */
package com.melmerix.app

import android.app.Activity
import android.content.Intent
import android.provider.OpenableColumns
import android.util.Base64
import androidx.core.content.FileProvider
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.File

class HealthDocuments(private val activity: Activity) {
    private var pending: MethodChannel.Result? = null

    fun register(channel: MethodChannel) {
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "select" -> {
                    // Only one picker may be open at a time, so a second "select" fails with
                    // "busy" rather than overwriting the first caller's result.
                    if (pending != null) return@setMethodCallHandler result.error("busy", "Ya hay un selector abierto", null)
                    pending = result
                    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                        type = "*/*"
                        putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("application/pdf", "image/jpeg", "image/png"))
                        addCategory(Intent.CATEGORY_OPENABLE)
                    }
                    try {
                        activity.startActivityForResult(intent, 7314)
                    } catch (_: Exception) {
                        // If the launch throws, no activity result will arrive, so pending must be
                        // cleared here or every later "select" would be refused as busy.
                        pending = null
                        result.error("select", "No se pudo abrir el selector", null)
                    }
                }
                "open" -> try {
                    val mimeType = call.argument<String>("mimeType").orEmpty()
                    val encoded = call.argument<String>("base64").orEmpty()
                    // A 2 MiB payload (2,097,152 bytes) encodes to 2,796,204 characters without
                    // line breaks, so it passes this cap, while much larger strings are rejected
                    // before decoding. Any failed require lands in the catch below.
                    require(mimeType in listOf("application/pdf", "image/jpeg", "image/png") && encoded.length <= 2_800_000)
                    val bytes = Base64.decode(encoded, Base64.DEFAULT)
                    require(bytes.isNotEmpty() && bytes.size <= 2 * 1024 * 1024)
                    val directory = File(activity.cacheDir, "health-documents").apply { mkdirs() }
                    // Deletes files here last modified over one hour (3,600,000 ms) ago, so
                    // earlier opened documents don't pile up in the cache.
                    directory.listFiles()?.filter { it.isFile && System.currentTimeMillis() - it.lastModified() > 60L * 60L * 1000L }?.forEach { it.delete() }
                    val file = File.createTempFile("document-", when (mimeType) { "application/pdf" -> ".pdf"; "image/png" -> ".png"; else -> ".jpg" }, directory)
                    file.writeBytes(bytes)
                    val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.healthdocuments", file)
                    activity.startActivity(Intent.createChooser(Intent(Intent.ACTION_VIEW).setDataAndType(uri, mimeType).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Abrir documento"))
                    result.success(null)
                } catch (_: Exception) {
                    result.error("open", "No se pudo abrir. Verificá que haya un visor de PDF o imágenes instalado.", null)
                }
                else -> result.notImplemented()
            }
        }
    }

    /**
     * Returns true for the picker's request code so the caller skips default handling; a matching
     * code with nothing pending is consumed silently.
     */
    fun onResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != 7314) return false
        val waiting = pending ?: return true
        pending = null
        val selected = data?.data
        if (resultCode != Activity.RESULT_OK || selected == null) {
            waiting.success(null)
            return true
        }
        // MethodChannel results must be sent on the main thread, so this worker thread posts both
        // outcomes with runOnUiThread.
        Thread {
            try {
                val resolver = activity.contentResolver
                val mimeType = resolver.getType(selected).orEmpty()
                require(mimeType in listOf("application/pdf", "image/jpeg", "image/png"))
                var originalName = "documento"
                resolver.query(selected, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) originalName = cursor.getString(0).take(150)
                }
                val input = requireNotNull(resolver.openInputStream(selected))
                val output = ByteArrayOutputStream()
                input.use {
                    val buffer = ByteArray(8192)
                    while (true) {
                        val count = it.read(buffer)
                        if (count < 0) break
                        // Checks the total before each write, so reading stops once content would
                        // pass 2,097,152 bytes. With 2,088,960 bytes buffered, an 8,192-byte read
                        // reaches exactly the limit and passes, but any further byte fails.
                        require(output.size() + count <= 2 * 1024 * 1024)
                        output.write(buffer, 0, count)
                    }
                }
                val bytes = output.toByteArray()
                require(bytes.isNotEmpty())
                activity.runOnUiThread { waiting.success(mapOf("base64" to Base64.encodeToString(bytes, Base64.NO_WRAP), "mimeType" to mimeType, "originalFilename" to originalName)) }
            } catch (_: Exception) {
                activity.runOnUiThread { waiting.error("file", "Elegí un PDF, JPG o PNG de hasta 2 MB", null) }
            }
        }.start()
        return true
    }
}
