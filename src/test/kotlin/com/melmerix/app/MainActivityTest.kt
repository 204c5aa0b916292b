/*
 * Robolectric tests of MainActivity's startup and of its three channels: health documents,
 * "zafe/direccion", which turns a point into city, zone and address, and "zafe/alertas", which
 * reports notification state, opens channel settings and plays a tone. Every activity is built by
 * launch, which fixes the notification volume at 5 and lets the media player play. The geocoder is
 * answered by MadeGeocoder, whose companion fields hold the answer. Those fields are static and
 * outlive each test, so they are reset after every one.
 */
package com.melmerix.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.location.Address
import android.media.AudioManager
import android.media.Ringtone
import android.provider.Settings
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MadeGeocoder::class])
class MainActivityTest {
    private val activity = launch()

    /**
     * Without this, an address or present = false set by one test would leak into the next.
     */
    @After
    fun resetGeocoder() = MadeGeocoder.reset()

    /**
     * The answer may come from background work that is posted to the main looper, so the reply is
     * awaited before it is read.
     */
    private fun resolver(lat: Double, lng: Double) = activity.send("zafe/direccion", "resolver", mapOf("lat" to lat, "lng" to lng)).await()

    @Test
    fun startCreatesTheChannelAndRegistersTheThreeMethodChannels() {
        val channel = activity.getSystemService(NotificationManager::class.java).getNotificationChannel("zafe_actividad")
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        assertEquals("android.resource://com.melmerix.app/raw/zafe_aviso", channel.sound.toString())
        assertArrayEquals(longArrayOf(0, 250, 150, 250), channel.vibrationPattern)
        // Each of the three calls answers with something other than "notImplemented", which is
        // what the messenger gives for a channel with no handler.
        assertEquals("open", activity.send("zafe/health-documents", "open", mapOf("mimeType" to "text/plain")).code)
        // Latitude 91 lies outside ±90, so the point is refused before any geocoding.
        assertEquals("punto", resolver(91.0, 0.0).code)
        assertTrue(activity.send("zafe/alertas", "estadoNotificaciones").value is Map<*, *>)
    }

    @Test
    fun unknownMethodsAreNotImplementedOnEachChannel() {
        for (channel in listOf("zafe/health-documents", "zafe/direccion", "zafe/alertas")) {
            // Even on a registered channel, an unknown method name answers "notImplemented".
            assertEquals("notImplemented", activity.send(channel, "otro").code)
        }
    }

    @Test
    fun resolverAnswersCityZoneAndAddress() {
        MadeGeocoder.address = Address(Locale("es", "AR")).apply {
            locality = "Rosario"; adminArea = "Santa Fe"; subLocality = "Centro"; thoroughfare = "San Martín"; subThoroughfare = "123"
        }
        // The city is locality plus ", " plus adminArea, and the address is thoroughfare plus
        // subThoroughfare followed by that city.
        assertEquals(mapOf("ciudad" to "Rosario, Santa Fe", "zona" to "Centro", "direccion" to "San Martín 123, Rosario, Santa Fe"),
            resolver(-32.95, -60.65).value)
    }

    @Test
    fun resolverDropsBlankPartsAndRepeatedNames() {
        MadeGeocoder.address = Address(Locale("es", "AR")).apply {
            locality = "Córdoba"; adminArea = "Córdoba"; subLocality = " "; thoroughfare = ""
        }
        // Locality and adminArea are equal, so the city names Córdoba once. The blank subLocality
        // is dropped, and a blank thoroughfare leaves the address empty instead of giving the city
        // alone.
        assertEquals(mapOf("ciudad" to "Córdoba", "zona" to "Córdoba", "direccion" to ""), resolver(-31.4, -64.2).value)
    }

    @Test
    fun resolverRefusesBadPointsAndReportsAMissingOrFailingGeocoder() {
        assertEquals("punto", resolver(Double.NaN, 0.0).code)
        // Longitude 180.1 lies outside ±180; NaN is refused too.
        assertEquals("punto", resolver(0.0, 180.1).code)
        MadeGeocoder.address = null
        // A null address makes MadeGeocoder report an error, which answers "direccion".
        assertEquals("direccion", resolver(0.0, 0.0).code)
        MadeGeocoder.present = false
        // When the geocoder is not present, the answer is "no_disponible" instead.
        assertEquals("no_disponible", resolver(0.0, 0.0).code)
    }

    @Test
    fun ajustesNotificacionesOpensTheChannelSettings() {
        assertEquals(null, activity.send("zafe/alertas", "ajustesNotificaciones").value)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, started.action)
        assertEquals("com.melmerix.app", started.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        assertEquals("zafe_actividad", started.getStringExtra(Settings.EXTRA_CHANNEL_ID))
    }

    @Test
    fun estadoNotificacionesReadsTheSystem() {
        // The volume of 5 comes from launch.
        val state = mapOf("permitidas" to true, "canalActivo" to true, "sonidoActivo" to true, "volumen" to 5,
            "volumenMaximo" to 7, "silencio" to false, "noMolestar" to false)
        assertEquals(state, activity.send("zafe/alertas", "estadoNotificaciones").value)
        val manager = activity.getSystemService(NotificationManager::class.java)
        shadowOf(manager).setNotificationsEnabled(false)
        // Recreating the channel at low importance turns sonidoActivo false while canalActivo
        // stays true; the vibrate ringer sets silencio and the priority filter sets noMolestar.
        manager.createNotificationChannel(NotificationChannel("zafe_actividad", "x", NotificationManager.IMPORTANCE_LOW))
        manager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
        activity.getSystemService(AudioManager::class.java).ringerMode = AudioManager.RINGER_MODE_VIBRATE
        assertEquals(state + mapOf("permitidas" to false, "sonidoActivo" to false, "silencio" to true, "noMolestar" to true),
            activity.send("zafe/alertas", "estadoNotificaciones").value)
        // At IMPORTANCE_NONE the channel counts as off.
        manager.createNotificationChannel(NotificationChannel("zafe_actividad", "x", NotificationManager.IMPORTANCE_NONE))
        assertEquals(false, (activity.send("zafe/alertas", "estadoNotificaciones").value as Map<*, *>)["canalActivo"])
    }

    @Test
    fun sonarPlaysTheToneAndOnPauseStopsIt() {
        // The private field aviso holds the Ringtone that is currently playing.
        val aviso = MainActivity::class.java.getDeclaredField("aviso").apply { isAccessible = true }
        assertEquals(null, activity.send("zafe/alertas", "sonar").value)
        val first = aviso.get(activity) as Ringtone
        assertTrue(first.isPlaying)
        activity.send("zafe/alertas", "sonar")
        // A second "sonar" stops the first tone before it starts a new one.
        assertFalse(first.isPlaying)
        val second = aviso.get(activity) as Ringtone
        assertTrue(second.isPlaying)
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity)
        // Pausing the activity stops the tone that is playing.
        assertFalse(second.isPlaying)
    }
}
