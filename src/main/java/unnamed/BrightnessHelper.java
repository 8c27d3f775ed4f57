package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

/**
 * Sets the system brightness to manual mode at its lowest level, and puts back the mode and level
 * it found when deactivated.
 */
public class BrightnessHelper {

    private final ContentResolver contentResolver;
    private boolean active = false;
    private int savedMode;
    private int savedBrightness;

    public BrightnessHelper(Context context) {
        contentResolver = context.getContentResolver();
    }

    public void applyMinimumBrightness() {
        // While active, the values remembered first stay: they are the user's own.
        if (!active) {
            savedMode = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            savedBrightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128);
        }
        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 1);
        active = true;
    }

    public boolean isActive() {
        return active;
    }

    public void deactivate() {
        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, savedMode);
        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, savedBrightness);
        active = false;
    }
}
