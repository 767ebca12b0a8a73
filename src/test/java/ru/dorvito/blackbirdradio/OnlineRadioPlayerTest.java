package ru.dorvito.blackbirdradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnlineRadioPlayerTest {

	@Test
	public void launchShowsTheScreenWithAssetFontsAndMusicVolume() {
		OnlineRadioPlayer activity = Robolectric.setupActivity(OnlineRadioPlayer.class);
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		TextView artist = activity.findViewById(R.id.textView1);
		SeekBar volume = activity.findViewById(R.id.seekBar1);

		assertFalse(activity.getActionBar().isShowing());
		assertTrue(((RadioButton) activity.findViewById(R.id.radio1)).isChecked());
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.getMax());
		assertEquals(audio.getStreamVolume(AudioManager.STREAM_MUSIC), volume.getProgress());
		assertEquals("Black Bird Radio", artist.getText().toString());
		Typeface titleFont = ((TextView) activity.findViewById(R.id.textView2)).getTypeface();
		assertNotSame(Typeface.DEFAULT, artist.getTypeface());
		assertNotSame(titleFont, artist.getTypeface());
		assertSame(titleFont, ((RadioButton) activity.findViewById(R.id.radio0)).getTypeface());
	}
}
