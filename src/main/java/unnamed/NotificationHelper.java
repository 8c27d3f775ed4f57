/*
 * Builds the filter service's ongoing notification, first creating its low-importance channel on
 * Android O and later. The title and the first action's label follow the running flag from
 * Settings. The text shows the brightness level, with the profile's title before it when there is
 * one. A tap opens MainActivity, and each of the four actions sends one MainApp action as a
 * broadcast limited to this package.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.ralnonix.easyeyes.MainApp;
import com.ralnonix.easyeyes.R;
import com.ralnonix.easyeyes.activities.MainActivity;

/**
 * Builds the filter service's ongoing notification. Its actions broadcast MainApp's actions, which
 * the service's own receiver handles.
 */
public class NotificationHelper {

    private static final String CHANNEL_ID = "easyeyes_filter";

    public static Notification build(Context context, Profile profile, int brightnessLevel) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel with an existing id adds no second channel, so this can run on
            // every build.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_LOW));
        }

        boolean running = MainApp.getSettings().isServiceRunning();
        String text = context.getString(R.string.notification_level, brightnessLevel);
        if (profile != null) {
            // For example, a profile titled Night gives "Night · " followed by the formatted level
            // text.
            text = profile.getTitle() + " · " + text;
        }

        Intent openIntent = new Intent(context, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The first action sends stopGoAction whether its label reads off or on.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(context.getString(running ? R.string.notification_title_on : R.string.notification_title_off))
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_tile_enabled)
                .setOngoing(true)
                .setContentIntent(contentIntent)
                .addAction(0, context.getString(running ? R.string.off : R.string.on), broadcast(context, MainApp.stopGoAction))
                .addAction(0, context.getString(R.string.decrease), broadcast(context, MainApp.filterDecreaseAction))
                .addAction(0, context.getString(R.string.increase), broadcast(context, MainApp.filterIncreaseAction))
                .addAction(0, context.getString(R.string.stop), broadcast(context, MainApp.cancelServiceAction))
                .build();
    }

    private static PendingIntent broadcast(Context context, String action) {
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        // All actions share request code 0, yet each stays a distinct PendingIntent because the
        // intents differ by action; from Android 12 a mutability flag such as FLAG_IMMUTABLE is
        // required.
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
