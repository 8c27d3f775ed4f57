package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ralnonix.easyeyes.MainApp;
import com.ralnonix.easyeyes.R;
import com.ralnonix.easyeyes.utilities.Settings;

/**
 * The start-up prompt to rate the app. Settings keeps the time of the next prompt in seconds:
 * 0 before the first start, and -1 once the user has gone to rate.
 */
public class StartupHelper {

    private static final long DELAY_SECONDS = 3 * 24 * 60 * 60;

    public static void init(final Activity activity) {
        final Settings settings = MainApp.getSettings();
        long now = System.currentTimeMillis() / 1000;
        long rateAppTime = settings.getRateAppTime();

        if (rateAppTime == 0) {
            settings.setRateAppTime(now + DELAY_SECONDS);
        } else if (rateAppTime > 0 && now >= rateAppTime) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.rate_prompt)
                    .setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            settings.setRateAppTime(-1);
                            // The main screen's rate button opens the store page.
                            activity.findViewById(R.id.rate).performClick();
                        }
                    })
                    .setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            settings.setRateAppTime(System.currentTimeMillis() / 1000 + DELAY_SECONDS);
                        }
                    })
                    .show();
        }
    }
}
