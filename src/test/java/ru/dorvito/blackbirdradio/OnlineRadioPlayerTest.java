/*
 * Drives the player activity under Robolectric with a fresh controller, activity and Device for
 * every test, reading the music volume through the activity's AudioManager. The tests cover launch
 * layout and fonts, preparing and stopping the stream, bitrate switching, the missing-network
 * warning, two-way volume sync, muting during calls, the notification's intents and teardown. The
 * player is read from the activity's private mediaPlayer field by reflection, and a null there is
 * taken to mean stopped, so renaming or keeping that field after release breaks these tests.
 * Device.settle is what lets preparation finish, so assertions before it see the preparing state.
 */
package ru.dorvito.blackbirdradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import device.Device;

@RunWith(RobolectricTestRunner.class)
public class OnlineRadioPlayerTest {
	private final Device device = new Device();
	/**
	 * Kept so the teardown test can walk the activity through pause, stop and destroy.
	 */
	private ActivityController<OnlineRadioPlayer> controller;
	private OnlineRadioPlayer activity;
	private AudioManager audio;

	@Before
	public void launch() {
		controller = Robolectric.buildActivity(OnlineRadioPlayer.class).setup();
		activity = controller.get();
		audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
	}

	private MediaPlayer player() {
		// Returns whatever the activity holds now; after a stop or an error the tests expect null
		// here.
		return ReflectionHelpers.getField(activity, "mediaPlayer");
	}

	private void tap(int id) {
		activity.findViewById(id).performClick();
	}

	private void assertStream(int urlId) {
		// Compares against the URL string resource, so the resource picked for the checked bitrate
		// decides the match: radio1 gives stream_url_64 and radio0 gives stream_url_128.
		assertEquals(DataSource.toDataSource(activity.getString(urlId)), shadowOf(player()).getDataSource());
	}

	private void assertButton(int drawableId, boolean enabled) {
		ImageView button = activity.findViewById(R.id.playButton);
		// Device.shows compares drawable constant states, so the button must be showing exactly
		// that resource.
		assertTrue(Device.shows(button, drawableId));
		assertEquals(enabled, button.isEnabled());
	}

	@Test
	public void launchShowsTheScreenWithAssetFontsAndMusicVolume() {
		TextView artist = activity.findViewById(R.id.textView1);
		SeekBar volume = activity.findViewById(R.id.seekBar1);

		assertFalse(activity.getActionBar().isShowing());
		assertTrue(((RadioButton) activity.findViewById(R.id.radio1)).isChecked());
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.getMax());
		assertEquals(audio.getStreamVolume(AudioManager.STREAM_MUSIC), volume.getProgress());
		assertEquals("Black Bird Radio", artist.getText().toString());
		Typeface titleFont = ((TextView) activity.findViewById(R.id.textView2)).getTypeface();
		// The artist font must differ both from the default and from the title font, while the
		// radio buttons must share the very same Typeface instance as the title.
		assertNotSame(Typeface.DEFAULT, artist.getTypeface());
		assertNotSame(titleFont, artist.getTypeface());
		assertSame(titleFont, ((RadioButton) activity.findViewById(R.id.radio0)).getTypeface());
	}

	@Test
	public void playPreparesTheCheckedStreamThenPlaysAndASecondTapStops() {
		// Right after the tap, before settling, the stream is set but still preparing: progress
		// bar shown and the play image disabled.
		tap(R.id.playButton);
		assertStream(R.string.stream_url_64);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar1).getVisibility());
		assertButton(R.drawable.btn_play, false);

		// Device's media info gives no preparation delay, so one settle completes preparation and
		// starts playback.
		device.settle();
		assertTrue(player().isPlaying());
		assertButton(R.drawable.btn_pause, true);
		assertEquals(View.GONE, activity.findViewById(R.id.progressBar1).getVisibility());

		tap(R.id.playButton);
		// A second tap must release the player and drop the field to null, not merely pause it.
		assertNull(player());
		assertButton(R.drawable.btn_play, true);
	}

	@Test
	public void aPlayerErrorStopsIt() {
		tap(R.id.playButton);
		device.settle();
		// An error raised after playback has started must end in the same state as a stop.
		shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertNull(player());
		assertButton(R.drawable.btn_play, true);
	}

	@Test
	public void withoutANetworkPlayWarnsAndPlaysNothing() {
		// Both WIFI and MOBILE are reported disconnected, so the tap must warn instead of creating
		// a player.
		device.network(false);
		tap(R.id.playButton);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Внимание!", shadowOf(dialog).getTitle().toString());
		assertNull(player());

		// The neutral button dismisses the warning.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		device.settle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void bitrateRestartsAPlayingPlayerAndWaitsForTheNextPlayWhenStopped() {
		// Changing bitrate while stopped must not create a player; the choice only takes effect on
		// the next play.
		tap(R.id.radio0);
		assertNull(player());
		tap(R.id.playButton);
		assertStream(R.string.stream_url_128);
		device.settle();

		MediaPlayer first = player();
		// While playing, switching bitrate must replace the player with a new instance on the
		// other stream and start it again.
		tap(R.id.radio1);
		assertNotSame(first, player());
		assertStream(R.string.stream_url_64);
		device.settle();
		assertTrue(player().isPlaying());
	}

	@Test
	public void theVolumeBarAndTheMusicVolumeFollowEachOther() {
		SeekBar volume = activity.findViewById(R.id.seekBar1);
		// SeekBar.setProgress reports the change with fromUser false, so the bar's listener must
		// set the music volume even for changes not made by the user.
		volume.setProgress(3);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// The volume change broadcast must move the bar to the new volume.
		device.volumeKeys(6);
		assertEquals(6, volume.getProgress());
	}

	@Test
	public void theNotificationBringsThePlayerBackAndSwipingItClosesThePlayer() {
		tap(R.id.playButton);
		device.settle();
		Intent open = shadowOf(device.notification().contentIntent).getSavedIntent();
		assertEquals(OnlineRadioPlayer.class.getName(), open.getComponent().getClassName());
		// Flags are compared with equals, so any extra flag on the content intent fails this
		// check.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, open.getFlags());

		// The delete intent fires when the notification is swiped away and must finish the
		// activity.
		device.broadcast(shadowOf(device.notification().deleteIntent).getSavedIntent());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void callsMuteTheMusicAndRestoreTheVolumeSavedBeforeThem() {
		// Five is the volume that must be saved before the call and restored after it.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		device.call(TelephonyManager.EXTRA_STATE_RINGING);
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Off-hook after ringing leaves the music muted, and idle restores the saved 5.
		device.call(TelephonyManager.EXTRA_STATE_OFFHOOK);
		device.call(TelephonyManager.EXTRA_STATE_IDLE);
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// Off-hook with no ringing first, as for an outgoing call, must mute too, and idle must
		// again restore 5.
		device.call(TelephonyManager.EXTRA_STATE_OFFHOOK);
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		device.call(TelephonyManager.EXTRA_STATE_IDLE);
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void closingReleasesThePlayerStopsPollingAndForgetsTheReceiverAndNotification() {
		tap(R.id.playButton);
		device.settle();
		MediaPlayer player = player();
		// Runs the whole closing lifecycle so teardown code in each step is exercised.
		controller.pause().stop().destroy();
		// END is the state a released MediaPlayer reaches in the shadow.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		assertNull(device.notification());

		// Past one 30-second poll, no notification may come back, which shows polling stopped.
		device.pass(31);
		assertNull(device.notification());
		// The bar must not follow the volume keys to 4 once the activity is destroyed, which shows
		// its volume receiver is gone.
		device.volumeKeys(4);
		assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekBar1)).getProgress());
	}
}
