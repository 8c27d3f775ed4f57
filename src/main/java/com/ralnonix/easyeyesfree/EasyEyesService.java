/*
 * Dims and tints the screen with an overlay view drawn by two translucent full-canvas paints.
 * onCreate picks the overlay's layout from preferences, and onStartCommand either adjusts the
 * alpha of an existing overlay from an intent extra or reads the stored levels, adds the overlay
 * and enters the foreground. onDestroy broadcasts the off state, restores automatic system
 * brightness and removes the overlay. Each state change is announced by re-sending one shared
 * broadcast intent. The static fastDim flag tells the next onDraw to draw the alpha just set and
 * skip its gradual fade-in.
 */
package com.ralnonix.easyeyesfree;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.ralnonix.easyeyes.activities.MainActivity;

public class EasyEyesService extends Service
{
	private FilterView fView = null;
	private WindowManager serviceWindowManager = null;
	private WindowManager.LayoutParams layoutParams = null;
	private boolean lowestSettingSet = false;
	private SharedPreferences sharedPrefs = null;
	private Intent imageChangeIntent;
	private double resolutionTotal = 0;
	private int filterLevel = 0;
	private int brightnessLevel = 0;
	/**
	 * Static, so it is shared by the service and every FilterView instance; an update sets it and
	 * onDraw clears it.
	 */
	private static boolean fastDim = false;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// The multi-process flag makes this read see preference values written by other processes.
		sharedPrefs = getSharedPreferences("eePrefsFree", Context.MODE_MULTI_PROCESS + Context.MODE_PRIVATE);

		serviceWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		// For example, a 1080 by 1920 screen sums to 3000 and gets the 2700 square overlay placed
		// 200 pixels above and left of the origin.
		if (sharedPrefs.getBoolean("transparent_keys", false)) 
		{
			calculateResolution();

			// Oversized overlay chosen by the sum of screen width and height
			if (resolutionTotal < 2200) {
				layoutParams = new WindowManager.LayoutParams(2300, 2300, -200, -200, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
						WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
						PixelFormat.TRANSLUCENT);
			}
			else if (resolutionTotal < 3600) {
				layoutParams = new WindowManager.LayoutParams(2700, 2700, -200, -200, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
						WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
						PixelFormat.TRANSLUCENT);
			}
			else {
				layoutParams = new WindowManager.LayoutParams(3100, 3100, -200, -200, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
						WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
						PixelFormat.TRANSLUCENT);
			}
		}
		else {
			layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
					PixelFormat.TRANSLUCENT);
		}

		imageChangeIntent = new Intent("com.ralnonix.easyeyesfree.IMAGE_CHANGE");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		super.onStartCommand(intent, flags, startId);

		// Brightness and filter updates re-send this intent, so any earlier on or off state is
		// cleared and not repeated.
		imageChangeIntent.removeExtra("quick_switch");

		// START_STICKY lets the system restart the service with a null intent, which leaves the
		// current overlay and levels as they are.
		if (intent != null) 
		{
			if (intent.hasExtra("BRIGHTNESS")) {
				// The extra must hold an Integer or the cast throws.
				brightnessLevel = (Integer) intent.getSerializableExtra("BRIGHTNESS");
				updateBrightness(brightnessLevel);
			}
			else if (intent.hasExtra("FILTER")) {
				filterLevel = (Integer) intent.getSerializableExtra("FILTER");
				updateFilter(filterLevel);
			}
			else {
				startEasyEyesService();
				setNotificationService();
			}
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() 
	{
		imageChangeIntent.putExtra("quick_switch", "none");
		stopEasyEyesService();
		super.onDestroy();
	}

	private void startEasyEyesService()
	{
		// If the preference was stored as a String, getInt throws and the string form is parsed
		// instead; a non-numeric string still throws from parseInt.
		try {
			brightnessLevel = sharedPrefs.getInt("brightness_level", 40);
		}
		catch (Exception e) {
			String tempString = sharedPrefs.getString("brightness_level", "40");
			brightnessLevel = Integer.parseInt(tempString);
		}
		try {
			filterLevel = sharedPrefs.getInt("filter_level", 60);
		}
		catch (Exception e) {
			String filter = sharedPrefs.getString("filter_level", "60");
			filterLevel = Integer.parseInt(filter);
		}

		imageChangeIntent.putExtra("quick_switch", "on");
		sendBroadcast(imageChangeIntent);

		// Repeated start commands reuse the existing overlay instead of adding a second one.
		if (fView == null) 
		{
			fView = new FilterView(this);
			// This has to run before addView, because it changes the layoutParams that addView
			// receives.
			disableButtonBacklight();
			serviceWindowManager.addView(fView, layoutParams);
			fView.invalidate();
		}

		if (sharedPrefs.getBoolean("lowest_system_brightness", false)) {
			lowestSettingSet = true;
			setLowestBrightness();
		}
	}

	private void stopEasyEyesService()
	{
		// The preferences are fetched again so that a change made in another process is seen
		// before deciding whether to restore brightness.
		sharedPrefs = getSharedPreferences("eePrefsFree", MODE_MULTI_PROCESS + MODE_PRIVATE);

		imageChangeIntent.putExtra("quick_switch", "off");
		sendBroadcast(imageChangeIntent);

		// lowestSettingSet also covers the case where the preference was turned off after this
		// service forced the lowest brightness.
		if (sharedPrefs.getBoolean("lowest_system_brightness", false) || lowestSettingSet) {
			lowestSettingSet = false;
			setAutomaticBrightness();
		}

		if (fView != null)
		{
			serviceWindowManager.removeView(fView);
			fView = null;
		}
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setNotificationService()
	{
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(this)
		.setContentTitle(getString(R.string.notificationTitleOn))
		.setSmallIcon(R.drawable.icon)
		.setTicker(getString(R.string.notificationTitleOn))
		.setPriority(Notification.PRIORITY_MIN)
		.setOngoing(true)
		.setContentText(getString(R.string.notificationText));

		Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);

		resultIntent.putExtra("easyeyes_service", "easyeyes_service");
		// CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of stacking a new one.
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

		stackBuilder.addParentStack(MainActivity.class);

		stackBuilder.addNextIntent(resultIntent);
		PendingIntent resultPendingIntent =
				stackBuilder.getPendingIntent(
						0,
						PendingIntent.FLAG_UPDATE_CURRENT
						);
		mBuilder.setContentIntent(resultPendingIntent);

		final int NID = 121;

		// Running in the foreground ties the service to this ongoing notification, and tapping it
		// reopens MainActivity through its parent stack.
		startForeground(NID, mBuilder.build());
	}

	public void setLowestBrightness() {

		// 0.0000001 times 255 truncates to 0, so the clamp below always makes the written
		// brightness 1.
		float returnedBrightness = 0.0000001f;

		int setBrightness = (int) (returnedBrightness * 255);

		if (setBrightness < 1) {
			setBrightness = 1;
		}

		android.provider.Settings.System.putInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
				android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

		android.provider.Settings.System.putInt(getContentResolver(),
				android.provider.Settings.System.SCREEN_BRIGHTNESS,
				setBrightness);
	}

	public void setAutomaticBrightness() {
		android.provider.Settings.System.putInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
				android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
	}

	/**
	 * A buttonBrightness of 0 turns the button backlight off, and -1 leaves it to the system's
	 * normal setting.
	 */
	private void disableButtonBacklight() {
		if (sharedPrefs.getBoolean("button_backlight", false)) {
			changeBtnBacklight(layoutParams, 0.0f);
		}
		else {
			changeBtnBacklight(layoutParams, -1.0f);
		}
	}

	private void changeBtnBacklight(WindowManager.LayoutParams layoutParams, float brightness) {
		try {
			new BtnBrightness(layoutParams, brightness);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The wrapper keeps the API-annotated field write in its own constructor, and
	 * changeBtnBacklight prints any exception it throws.
	 */
	private static class BtnBrightness {
		@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
		BtnBrightness(android.view.WindowManager.LayoutParams layoutParams, float brightness) 
		{
			layoutParams.buttonBrightness = brightness;
		}
	}

	private void updateBrightness(int brightness)
	{
		if (fView != null) {
			
			fastDim = true;
			
			// The level is scaled to an alpha value, so 40 becomes 90 and 100 becomes 225.
			fView.setPaintDim((int) (brightness * 2.25));
			fView.postInvalidate();

			sendBroadcast(imageChangeIntent);
		}

	}

	public void updateFilter(int filter) 
	{
		if (fView != null) {
			
			// Setting fastDim makes the next frame draw this alpha directly instead of fading
			// toward the stored level.
			fastDim = true;
			
			fView.setPaintTint(filter);
			fView.postInvalidate();

			sendBroadcast(imageChangeIntent);
		}
	}

	private class FilterView extends View {

		/**
		 * drawPaint fills the whole canvas, so the tint is drawn first and the dim layer darkens
		 * the result.
		 */
		private Paint paintTint = new Paint();
		// A new Paint draws in black.
		private Paint paintDim = new Paint();

		/**
		 * These fade counters start at 0 and move separately from the paint alpha, which updates
		 * can set directly.
		 */
		int intTint = 0;
		int intDim = 0;

		FilterView(Context context)
		{
			super(context);
			paintTint.setColor(Color.rgb(148, 42, 10));

			// On large screens with transparent keys, the paints start at their target alpha, and
			// onDraw does not fade them in.
			if (resolutionTotal >= 3600 && sharedPrefs.getBoolean("transparent_keys", false)) {
				paintTint.setAlpha(filterLevel);
				paintDim.setAlpha((int) (brightnessLevel * 2.25));
			}
			else {
				paintTint.setAlpha(0);
				paintDim.setAlpha(0);
			}
		}

		public void setPaintDim(int brightness) {
			paintDim.setAlpha(brightness);
		}

		public void setPaintTint(int filter) {
			paintTint.setAlpha(filter);
		}

		@Override
		public void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);

			// Each frame raises an alpha that is below its target and schedules another frame.
			// With a filter level of 60, the default path takes 60 one-step frames at 25 ms, about
			// 1.5 seconds.
			if (fastDim == false) {
				
				int drawBrightnessLevel = (int)(brightnessLevel * 2.25);

				if (sharedPrefs.getBoolean("transparent_keys", false)) {
					// Screens summing to 3600 or more were already set to full alpha by the
					// constructor, so this branch does nothing for them.
					if (resolutionTotal < 3600)
					{
						if (paintTint.getAlpha() < filterLevel) {
							postInvalidateDelayed(1);
							increaseTintBy2();
						}
						if (paintDim.getAlpha() < drawBrightnessLevel) {

							postInvalidateDelayed(1);
							increaseDimBy2();
						}
					}
				}
				else {
					if (paintTint.getAlpha() < filterLevel) {
						postInvalidateDelayed(25);
						increaseTintBy1();
					}
					if (paintDim.getAlpha() < drawBrightnessLevel) {

						postInvalidateDelayed(25);
						increaseDimBy1();
					}
				}
			}
			
			// The flag is cleared after one frame so that later redraws go back to the fade logic.
			fastDim = false;

			canvas.drawPaint(paintTint);
			canvas.drawPaint(paintDim);
		}

		private void increaseTintBy2()
		{
			intTint = intTint + 2;
			paintTint.setAlpha(intTint);
		}

		private void increaseDimBy2()
		{
			intDim = intDim + 2;
			paintDim.setAlpha(intDim);
		}

		private void increaseTintBy1()
		{
			intTint = intTint + 1;
			paintTint.setAlpha(intTint);
		}

		private void increaseDimBy1()
		{
			intDim = intDim + 1;
			paintDim.setAlpha(intDim);
		}
	}

	private void calculateResolution() {
		DisplayMetrics dm = new DisplayMetrics();
		serviceWindowManager.getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;

		// Only the sum of width and height is kept, and onCreate and FilterView compare it against
		// 2200 and 3600.
		resolutionTotal = width + height;
	}
}
