package com.melmerix.app

import android.location.Address
import android.location.Geocoder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The device's geocoder, for the tests: every instance answers [address], or fails when it is null. */
@Implements(Geocoder::class)
class MadeGeocoder {
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int, listener: Geocoder.GeocodeListener) =
        address?.let { listener.onGeocode(mutableListOf(it)) } ?: listener.onError("sin resultado")

    companion object {
        var address: Address? = null
        var present = true

        @JvmStatic
        @Implementation
        fun isPresent() = present

        fun reset() { address = null; present = true }
    }
}
