/*
 * Device stand-in: the phone's part for the app under Robolectric. It gives the host what a phone has
 * (WIFI and MOBILE networks named as a phone names them, a player that takes the stream URLs, a clock
 * that the title polls run on) and, from main, reads one action a line from standard input (taps, the
 * volume keys, calls, the notification shade, screenshots) and prints the screen after each.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import ru.dorvito.blackbirdradio.R;
import station.StationServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Device {
	private final PausedExecutorService executor = new PausedExecutorService();
	private final Context context;

	/** Sets up the host: networks connected, the stream URLs playable, background tasks run on the clock. */
	public Device() {
		context = RuntimeEnvironment.getApplication();
		network(true);
		ShadowMediaPlayer.setMediaInfoProvider(
				(DataSource source) -> new ShadowMediaPlayer.MediaInfo(24 * 3600 * 1000, 0));
		ShadowPausedAsyncTask.overrideExecutor(executor);
	}

	/** WIFI and MOBILE, both connected or both not. */
	public void network(boolean connected) {
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE));
		String[] names = { "WIFI", "MOBILE" };
		int[] types = { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE };
		// Unlike a phone, where WIFI and MOBILE connect and drop independently, both are always
		// set to the same state here.
		for (int i = 0; i < names.length; i++) {
			NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
					: NetworkInfo.DetailedState.DISCONNECTED, types[i], 0, true, connected);
			ReflectionHelpers.setField(info, "mTypeName", names[i]);
			cm.setNetworkInfo(types[i], info);
		}
	}

	/** Runs what is due on the main thread and every background task, until nothing is left. */
	public void settle() {
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (executor.runAll() > 0);
	}

	/** Lets seconds pass on the app's clock, a second at a time. */
	public void pass(int seconds) {
		for (int i = 0; i < seconds; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			settle();
		}
	}

	public void broadcast(Intent intent) {
		context.sendBroadcast(intent);
		settle();
	}

	/** The volume keys: the music volume changes and the system says so. */
	public void volumeKeys(int volume) {
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int previous = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Unlike the hardware volume keys, which step the volume by one, this jumps straight to
		// the value given and then sends the change broadcast itself.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
		broadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
				.putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", volume)
				.putExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", previous));
	}

	public void call(String state) {
		broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, state));
	}

	/** The notification on show, or null. */
	public Notification notification() {
		List<Notification> shown = shadowOf((NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		return shown.isEmpty() ? null : shown.get(0);
	}

	/** The bitmap that an image view shows, or null. */
	public static Bitmap bitmap(ImageView view) {
		Drawable drawable = view.getDrawable();
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
	}

	/** Whether an image view shows the drawable resource given. */
	public static boolean shows(ImageView view, int drawableId) {
		Drawable drawable = view.getDrawable();
		return drawable != null && drawable.getConstantState() == view.getResources()
				.getDrawable(drawableId, null).getConstantState();
	}

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Device.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void session() throws Exception {
		String title = System.getProperty("device.title", "stubs/station/now-playing.txt");
		StationServer station = new StationServer(Paths.get(title));
		try {
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			ActivityController<? extends Activity> app = Robolectric
					.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
					.setup();
			settle();
			System.out.println("Started " + launch.getComponent().flattenToShortString() + "; now playing: " + title);
			print(app.get());
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
			String line;
			while (!app.get().isFinishing() && (line = in.readLine()) != null && !line.trim().equals("quit")) {
				if (!line.isBlank()) {
					String[] words = line.trim().split("\\s+", 2);
					System.out.println("> " + line.trim());
					if (act(app, words[0], words.length > 1 ? words[1] : "")) {
						print(app.get());
					}
				}
			}
			app.pause().stop().destroy();
			settle();
			System.out.println("The app has closed.");
			print(app.get());
		} finally {
			station.stop();
		}
	}

	private boolean act(ActivityController<? extends Activity> app, String action, String argument) throws Exception {
		Activity activity = app.get();
		switch (action + (argument.isEmpty() ? "" : " ") + argument) {
		case "network on": case "network off":
			network(argument.equals("on"));
			return true;
		case "call ringing": case "call offhook": case "call idle":
			call(argument.toUpperCase(Locale.ROOT)); // TelephonyManager's EXTRA_STATE_ values
			return true;
		case "home":
			app.pause().stop();
			settle();
			return true;
		case "notification tap": case "notification swipe":
			Notification notification = notification();
			if (notification == null) {
				System.out.println("There is no notification.");
				return false;
			}
			Intent intent = shadowOf(argument.equals("tap") ? notification.contentIntent : notification.deleteIntent)
					.getSavedIntent();
			if (argument.equals("swipe")) {
				broadcast(intent);
				return true;
			}
			// CLEAR_TOP and SINGLE_TOP bring the running activity back with the intent.
			if (!activity.hasWindowFocus()) {
				app.restart();
			}
			app.newIntent(intent).resume().visible().windowFocusChanged(true);
			settle();
			return true;
		}
		try {
			switch (action) {
			case "tap":
				return tap(activity, argument);
			case "seek":
				((SeekBar) activity.findViewById(R.id.seekBar1)).setProgress(Integer.parseInt(argument));
				settle();
				return true;
			case "volume":
				volumeKeys(Integer.parseInt(argument));
				return true;
			case "wait":
				pass(Integer.parseInt(argument));
				return true;
			case "shot":
				View root = activity.getWindow().getDecorView();
				Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
				root.draw(new Canvas(shot));
				try (OutputStream out = new FileOutputStream(argument)) {
					shot.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				System.out.println("Wrote " + argument);
				return false;
			}
		} catch (NumberFormatException e) {
			// falls through to the unknown action below
		}
		System.out.println("Unknown action: " + (action + " " + argument).trim());
		return false;
	}

	private boolean tap(Activity activity, String name) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			for (int which = AlertDialog.BUTTON_NEUTRAL; which <= AlertDialog.BUTTON_POSITIVE; which++) {
				View button = dialog.getButton(which);
				if (button != null && ((TextView) button).getText().toString().equals(name)) {
					button.performClick();
					settle();
					return true;
				}
			}
		}
		int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
		View view = id == 0 ? null : activity.findViewById(id);
		if (view == null || !view.isShown()) {
			System.out.println("Nothing to tap named " + name);
			return false;
		}
		if (!view.isEnabled()) {
			System.out.println(name + " is disabled");
			return false;
		}
		view.performClick();
		settle();
		return true;
	}

	private void print(Activity activity) {
		ImageView button = activity.findViewById(R.id.playButton);
		SeekBar volumeBar = activity.findViewById(R.id.seekBar1);
		RadioGroup bitrate = activity.findViewById(R.id.RadioGroup1);
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		System.out.println("  artist: " + ((TextView) activity.findViewById(R.id.textView1)).getText()
				+ " | track: " + ((TextView) activity.findViewById(R.id.textView2)).getText()
				+ " | image: " + (bitmap(activity.findViewById(R.id.imageView1)) != null ? "shown" : "none"));
		System.out.println("  bitrate: " + ((TextView) activity.findViewById(bitrate.getCheckedRadioButtonId())).getText()
				+ " | button: " + (shows(button, R.drawable.btn_pause) ? "pause" : shows(button, R.drawable.btn_play) ? "play" : "?")
				+ (button.isEnabled() ? ", enabled" : ", disabled")
				+ " | progress: " + (activity.findViewById(R.id.progressBar1).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
		System.out.println("  volume bar: " + volumeBar.getProgress() + "/" + volumeBar.getMax()
				+ " | music volume: " + audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("  dialog: " + shadowOf(dialog).getTitle() + " | " + shadowOf(dialog).getMessage());
		}
		Notification notification = notification();
		System.out.println("  notification: " + (notification == null ? "none"
				: notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
						+ notification.extras.getCharSequence(Notification.EXTRA_TEXT)
						+ (notification.getLargeIcon() != null ? " | large icon" : "")));
	}
}
