/*
 * Hosts the Flutter UI and wires three method channels to platform services. Document picking and
 * viewing go to HealthDocuments. Reverse geocoding turns a point into city, zone and street text.
 * Notification helpers open settings, report notification and audio state, or play an alert sound.
 * onCreate creates the "zafe_actividad" channel that the settings and status calls look up.
 * onActivityResult forwards picker results, and onPause stops any sound started by "sonar".
 */
package com.melmerix.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.util.Locale

class MainActivity : FlutterActivity() {
    /**
     * Last sound started by "sonar", kept so a new call or onPause can stop it.
     */
    private var aviso: Ringtone? = null
    /**
     * First used in configureFlutterEngine; onActivityResult reaches the same instance, so the
     * pending picker result is shared.
     */
    private val healthDocuments by lazy { HealthDocuments(this) }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        healthDocuments.register(MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "zafe/health-documents"))
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "zafe/direccion").setMethodCallHandler { call, result ->
            if (call.method != "resolver") return@setMethodCallHandler result.notImplemented()
            val lat = call.argument<Number>("lat")?.toDouble()
            val lng = call.argument<Number>("lng")?.toDouble()
            // Rejects missing, non-finite or out-of-range coordinates, e.g. lat 91.0 gets the
            // "punto" error.
            if (lat == null || lng == null || !lat.isFinite() || !lng.isFinite() || lat !in -90.0..90.0 || lng !in -180.0..180.0) {
                return@setMethodCallHandler result.error("punto", "Ubicación inválida", null)
            }
            if (!Geocoder.isPresent()) return@setMethodCallHandler result.error("no_disponible", "Dirección no disponible", null)
            val geocoder = Geocoder(applicationContext, Locale("es", "AR"))
            // From API 33 the listener overload answers asynchronously. Older versions have only
            // the blocking call, run on a new thread to keep the UI thread free. Both routes
            // answer through entregar or fallar, which post to the UI thread.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                try {
                    geocoder.getFromLocation(lat, lng, 1, object : Geocoder.GeocodeListener {
                        override fun onGeocode(addresses: MutableList<Address>) = entregar(result, addresses)
                        override fun onError(errorMessage: String?) = fallar(result)
                    })
                } catch (_: Exception) { fallar(result) }
            } else Thread {
                try {
                    @Suppress("DEPRECATION")
                    entregar(result, geocoder.getFromLocation(lat, lng, 1) ?: emptyList())
                } catch (_: Exception) { fallar(result) }
            }.start()
        }
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "zafe/alertas").setMethodCallHandler { call, result ->
            if (call.method == "ajustesNotificaciones") {
                val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                        .putExtra(Settings.EXTRA_CHANNEL_ID, "zafe_actividad")
                } else Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))
                startActivity(intent)
                return@setMethodCallHandler result.success(null)
            }
            if (call.method == "estadoNotificaciones") {
                val manager = getSystemService(NotificationManager::class.java)
                val audio = getSystemService(AudioManager::class.java)
                // Before API 26 there are no channels, so channel is null and both channel flags
                // report true; the same happens if the channel does not exist.
                val channel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager.getNotificationChannel("zafe_actividad") else null
                return@setMethodCallHandler result.success(mapOf(
                    "permitidas" to manager.areNotificationsEnabled(),
                    "canalActivo" to (channel == null || channel.importance != NotificationManager.IMPORTANCE_NONE),
                    "sonidoActivo" to (channel == null || (channel.sound != null && channel.importance >= NotificationManager.IMPORTANCE_DEFAULT)),
                    "volumen" to audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION),
                    "volumenMaximo" to audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION),
                    "silencio" to (audio.ringerMode != AudioManager.RINGER_MODE_NORMAL),
                    "noMolestar" to (manager.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL)))
            }
            if (call.method != "sonar") return@setMethodCallHandler result.notImplemented()
            try {
                // Stops the previous sound first so repeated calls don't overlap.
                aviso?.stop(); aviso = RingtoneManager.getRingtone(this, Uri.parse("android.resource://$packageName/${R.raw.zafe_aviso}"))
                aviso?.audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
                aviso?.play(); result.success(null)
            } catch (_: Exception) { result.error("sonido", "No se pudo reproducir el aviso", null) }
        }
    }

    private fun entregar(result: MethodChannel.Result, addresses: List<Address>) {
        // Only the first match is used; with none, every field is an empty string and the call
        // still succeeds.
        val address = addresses.firstOrNull()
        // Locality "Rosario" with adminArea "Santa Fe" gives "Rosario, Santa Fe"; blanks are
        // dropped and equal values appear once.
        val ciudad = listOf(address?.locality ?: address?.subAdminArea ?: "", address?.adminArea ?: "")
            .filter { it.isNotBlank() }.distinct().joinToString(", ")
        // Prefers a non-blank sub-locality, then locality, then sub-admin area.
        val localidad = address?.subLocality?.takeIf { it.isNotBlank() }
            ?: address?.locality ?: address?.subAdminArea ?: ""
        val via = listOf(address?.thoroughfare ?: "", address?.subThoroughfare ?: "")
            .filter { it.isNotBlank() }.joinToString(" ")
        // Thoroughfare "Mitre", number "450" and city "Rosario, Santa Fe" give "Mitre 450,
        // Rosario, Santa Fe". With no street or number the address is empty even when the city is
        // known.
        val direccion = if (via.isBlank()) "" else listOf(via, ciudad).filter { it.isNotBlank() }.joinToString(", ")
        runOnUiThread { result.success(mapOf("ciudad" to ciudad, "zona" to localidad, "direccion" to direccion)) }
    }

    private fun fallar(result: MethodChannel.Result) {
        runOnUiThread { result.error("direccion", "No pudimos identificar la dirección", null) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (!healthDocuments.onResult(requestCode, resultCode, data)) super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onPause() {
        aviso?.stop()
        super.onPause()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Recreating a channel with an existing id keeps the importance, sound and vibration
            // the user has set; only name and description are updated.
            getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel(
                "zafe_actividad", "Actividad de Zafápp", NotificationManager.IMPORTANCE_HIGH)
                .apply {
                    description = "Solicitudes, mensajes y presupuestos"
                    setSound(Uri.parse("android.resource://$packageName/raw/zafe_aviso"),
                        AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                    // Pattern in milliseconds: no delay, 250 on, 150 off, 250 on.
                    enableVibration(true); vibrationPattern = longArrayOf(0, 250, 150, 250)
                })
        }
    }
}
