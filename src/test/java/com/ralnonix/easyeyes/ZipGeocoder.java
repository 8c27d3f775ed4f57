package com.ralnonix.easyeyes;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The host's geocoder for tests: zip code 10001 is found in New York, any other name nowhere.
 */
@Implements(Geocoder.class)
public class ZipGeocoder {

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        if (!"10001".equals(locationName)) {
            return Collections.emptyList();
        }
        Address address = new Address(Locale.US);
        address.setLatitude(40.75);
        address.setLongitude(-73.99);
        return Collections.singletonList(address);
    }
}
