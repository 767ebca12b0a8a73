/*
 * Checks that the now-playing line reaches the screen and the notification, using a local station
 * server that reads the title from a temporary file the tests rewrite. The file and server are
 * made once for the class and removed after it, while each test launches a fresh activity and its
 * own Device, so only the file's content carries over between tests. Tests change the title either
 * by tapping play through play or by rewriting the file and letting Device.pass run the poll
 * clock.
 */
package ru.dorvito.blackbirdradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Notification;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import device.Device;
import station.StationServer;

/** Now playing and the notification it posts, against the station's stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class MetaLoadTaskTest {
	private static Path titleFile;
	/**
	 * Static because the server binds port 80 on loopback; a second server started while this one
	 * is bound would fail to bind.
	 */
	private static StationServer station;
	private final Device device = new Device();
	private OnlineRadioPlayer activity;

	@BeforeClass
	public static void startStation() throws IOException {
		titleFile = Files.createTempFile("now-playing", ".txt");
		station = new StationServer(titleFile);
	}

	@AfterClass
	public static void stopStation() throws IOException {
		station.stop();
		Files.delete(titleFile);
	}

	@Before
	public void launch() {
		activity = Robolectric.setupActivity(OnlineRadioPlayer.class);
	}

	private void play(String title) throws IOException {
		// The trailing line is never seen by the app, since /title answers only the file's first
		// line.
		Files.writeString(titleFile, title + "\nnext line\n");
		activity.findViewById(R.id.playButton).performClick();
		// Settling runs the stream preparation and the background lookup to the end, so the
		// assertions see the final display.
		device.settle();
	}

	private void assertShows(String artist, String track, boolean image) {
		assertEquals(artist, ((TextView) activity.findViewById(R.id.textView1)).getText().toString());
		assertEquals(track, ((TextView) activity.findViewById(R.id.textView2)).getText().toString());
		assertEquals(image, Device.bitmap((ImageView) activity.findViewById(R.id.imageView1)) != null);
	}

	@Test
	public void aCatalogTrackShowsWithItsImageAndPollingStopsWithThePlayer() throws IOException {
		// Catalog matching ignores case, so the lowercase artist still finds the entry and its
		// image; the test expects the artist in upper case.
		play("deep purple - SMOKE ON THE WATER");
		assertShows("DEEP PURPLE", "SMOKE ON THE WATER", true);
		Notification notification = device.notification();
		assertEquals("DEEP PURPLE", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("SMOKE ON THE WATER", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertNotNull(notification.getLargeIcon());
		// Kept so later checks can prove that no further track.getInfo request was made.
		int lookups = station.lookups();

		// Thirty seconds with an unchanged title must bring no new lookup and leave the
		// notification's when timestamp as it was.
		device.pass(30);
		assertEquals(lookups, station.lookups());
		assertEquals(notification.when, device.notification().when);

		// The second tap stops the player; after that a changed title and 31 seconds must leave
		// the display and the lookup count untouched.
		activity.findViewById(R.id.playButton).performClick();
		Files.writeString(titleFile, "Black Sabbath - Paranoid\n");
		device.pass(31);
		assertShows("DEEP PURPLE", "SMOKE ON THE WATER", true);
		assertEquals(lookups, station.lookups());
	}

	@Test
	public void aLineWithoutATrackShowsTheStationAndAnUnknownTrackShowsNoImage() throws IOException {
		// A line without an artist and track pair is expected to show the station name and slogan
		// instead.
		play("Station ID");
		assertShows("BLACK BIRD RADIO", "Здесь рок жив!", false);
		assertEquals("BLACK BIRD RADIO", device.notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());

		// Changed without a tap, so only the running poll can pick it up; the catalog has no
		// match, so the lookup answers error 6 and no image is shown.
		Files.writeString(titleFile, "Unknown Band - Nowhere\n");
		device.pass(30);
		assertShows("UNKNOWN BAND", "Nowhere", false);
		assertNull(device.notification().getLargeIcon());
	}
}
