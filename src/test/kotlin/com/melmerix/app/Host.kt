package com.melmerix.app

import android.app.Activity
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import androidx.core.content.FileProvider
import io.flutter.plugin.common.Reply
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers
import java.io.File

// The host's part, shared by the tests and the Start example: launching the app, delivering the Dart
// side's calls through the Flutter stand-in, and answering the document picker.

/** Launches the app on a device whose media player can play the tone, with the notification volume at 5. */
fun launch(): MainActivity {
    // FileProvider keeps each authority's folders in a static cache, which would outlive this test's data folder.
    ReflectionHelpers.getStaticField<MutableMap<*, *>>(FileProvider::class.java, "sCache").clear()
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
    return Robolectric.buildActivity(MainActivity::class.java).setup().get().apply {
        getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0)
    }
}

fun MainActivity.send(channel: String, method: String, arguments: Any? = null): Reply =
    flutterEngine!!.dartExecutor.binaryMessenger.send(channel, method, arguments)

/** Runs the main looper until [reply] is answered, as replies from background work are posted there. */
fun Reply.await(): Reply {
    val end = System.currentTimeMillis() + 10_000
    while (!answered && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    return this
}

/** Answers the picker that [request] opened with [file] served by the app's own provider, or cancels it when null. */
fun MainActivity.pick(request: Intent, file: File?) {
    val data = file?.let {
        val copy = File(cacheDir, "health-documents").apply { mkdirs() }.resolve(it.name)
        it.copyTo(copy, overwrite = true)
        Intent().setData(FileProvider.getUriForFile(this, "$packageName.healthdocuments", copy))
    }
    shadowOf(this).receiveResult(request, if (file == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
}

/** Reads [uri] as a viewer app would: its type, display name and bytes. */
fun MainActivity.view(uri: Uri): Triple<String?, String?, ByteArray> {
    val name = contentResolver.query(uri, null, null, null, null)!!.use { it.moveToFirst(); it.getString(0) }
    return Triple(contentResolver.getType(uri), name, contentResolver.openInputStream(uri)!!.use { it.readBytes() })
}
