package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;
import com.ralnonix.easyeyes.MainApp;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Sets a sunrise-sunset profile's window from today's sunset to tomorrow's sunrise at the place of
 * the zip code in Settings or, without one, at the device's last known location.
 */
public class SunTimeCalculator {

    public static final long REFRESH_DELAY = 48 * 60 * 60 * 1000L;

    /**
     * With no place known the times stay. The next refresh is booked either way.
     */
    public static Profile updateSunTimes(Context context, Profile profile) {
        long now = System.currentTimeMillis();
        double[] place = findPlace(context);

        if (place != null) {
            TimeZone timeZone = TimeZone.getDefault();
            SunriseSunsetCalculator calculator = new SunriseSunsetCalculator(
                    new com.luckycatlabs.sunrisesunset.dto.Location(place[0], place[1]), timeZone);
            Calendar today = Calendar.getInstance(timeZone);
            today.setTimeInMillis(now);
            Calendar tomorrow = (Calendar) today.clone();
            tomorrow.add(Calendar.DAY_OF_YEAR, 1);

            Calendar sunset = calculator.getOfficialSunsetCalendarForDate(today);
            Calendar sunrise = calculator.getOfficialSunriseCalendarForDate(tomorrow);
            // Near the poles the sun may not rise or set at all.
            if (sunset != null && sunrise != null) {
                profile.setStartTime(format(sunset));
                profile.setEndTime(format(sunrise));
            }
        }

        MainApp.getSunriseSunsetReceiver().setSunriseSunsetAlarm(context, now + REFRESH_DELAY, profile);
        return profile;
    }

    /**
     * Latitude and longitude, or null when neither the zip code nor a location gives a place.
     */
    private static double[] findPlace(Context context) {
        String zipCode = MainApp.getSettings().getZipCode();
        if (zipCode != null && !zipCode.isEmpty()) {
            try {
                List<Address> addresses = new Geocoder(context).getFromLocationName(zipCode, 1);
                if (addresses != null && !addresses.isEmpty()) {
                    return new double[]{addresses.get(0).getLatitude(), addresses.get(0).getLongitude()};
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                return new double[]{location.getLatitude(), location.getLongitude()};
            }
        }
        return null;
    }

    private static String format(Calendar calendar) {
        return String.format(Locale.ENGLISH, "%d:%02d",
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }
}
