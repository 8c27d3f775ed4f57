package unnamed;

import android.content.Context;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

public class HardwareKeyChecker {

    /**
     * True when the navigation keys are drawn on the screen, so the overlay may reach over them.
     */
    public static boolean supportsTransparentKeys(Context context) {
        return !ViewConfiguration.get(context).hasPermanentMenuKey()
                && !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
    }
}
