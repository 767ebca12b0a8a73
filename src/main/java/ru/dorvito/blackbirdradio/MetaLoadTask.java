/*
 * Polls a now-playing title URL in the background and, when the song has changed, fetches album
 * art for it through the Last.fm track.getInfo service. doInBackground runs off the UI thread and
 * only fills the fields artist, track, albumImg and the_same. onPostExecute then reads those
 * fields on the UI thread, updates the two text views and the image, and asks NotificationHolder
 * to repost the notification. An AsyncTask runs only once, so OnlineRadioPlayer builds a new
 * instance for every poll.
 */
package ru.dorvito.blackbirdradio;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class MetaLoadTask extends AsyncTask<Void, Void, Void> {

	private String url;
	private JSONObject jsonObject;
	private TextView tv1;
	private TextView tv2;
	private ImageView imageView;
	private Bitmap albumImg;
	/**
	 * Set when the parsed artist and track match what the text views already show; onPostExecute
	 * then leaves the views and the notification untouched.
	 */
	private boolean the_same;
	private String artist;
	private String track;
	private NotificationHolder nh;
	private MediaPlayer mediaPlayer;

	/**
	 * Base of the track.getInfo query; getAlbumImgUrl appends the artist, the track and the JSON
	 * format parameters to it.
	 */
	private static final String albumUrlBaseLink = "http://ws.audioscrobbler.com/2.0/?method=track.getInfo&api_key=YOUR_LASTFM_API_KEY";

	private String getAlbumImgUrl(String artist, String track) {
		// Uri.encode escapes each name, so "Deep Purple" becomes "Deep%20Purple" and an "&" or "#"
		// stays inside its own parameter.
		return albumUrlBaseLink + "&artist=" + Uri.encode(artist) + "&track=" + Uri.encode(track)
				+ "&format=json";
	}

	public MetaLoadTask(String url, TextView tv1, TextView tv2, ImageView imageView,
			NotificationHolder nh, MediaPlayer mediaPlayer) {
		super();
		this.url = url;
		this.tv1 = tv1;
		this.tv2 = tv2;
		this.imageView = imageView;
		this.artist = null;
		this.track = null;
		this.albumImg = null;
		this.the_same = false;
		this.nh = nh;
		this.mediaPlayer = mediaPlayer;
	}

	@Override
	protected Void doInBackground(Void... params) {
		InputStream is;
		BufferedReader reader;

		try {
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(url);
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity ht = response.getEntity();
			BufferedHttpEntity buf = new BufferedHttpEntity(ht);
			is = buf.getContent();
		} catch (Exception e) {
			return null;
		}

		reader = new BufferedReader(new InputStreamReader(is));

		String line;

		try {
			line = reader.readLine();
		} catch (Exception e) {
			return null;
		}

		// empty title response
		if (line == null) {
			return null;
		}

		// Splits on one whitespace character, a hyphen and one more whitespace character. "Artist
		// - Song" gives ["Artist", "Song"] and "AC-DC - Song" keeps "AC-DC" whole. "A - B - C"
		// gives three tokens and only the first two are used, so "C" is dropped.
		Pattern p = Pattern.compile("\\s\\-\\s");
		String[] tokens = p.split(line);

		// Fewer than two tokens leaves artist and track null, so no lookup is made and
		// onPostExecute shows the station name.
		if (tokens.length >= 2) {
			artist = tokens[0];
			track = tokens[1];

		}

		if (artist != null && track != null) {
			// The comparison ignores case because onPostExecute writes the artist uppercased:
			// "Deep Purple" still matches a view showing "DEEP PURPLE".
			if (artist.equalsIgnoreCase(tv1.getText().toString())
					&& track.equalsIgnoreCase(tv2.getText().toString())) {
				the_same = true;
			} else {
				// The url field is reused, first for the Last.fm request and then for the image
				// address.
				this.url = getAlbumImgUrl(artist, track);

				try {
					// A return from here on has already set artist and track, so the new names are
					// still displayed, just without an image.
					is.close();
				} catch (IOException e) {
					return null;
				}

				String result;

				try {
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(url);
					HttpResponse response = httpclient.execute(httppost);
					HttpEntity entity = response.getEntity();
					is = entity.getContent();

					// Reads the JSON reply as UTF-8 and rejoins its lines with "\n".
					BufferedReader reader2 = new BufferedReader(new InputStreamReader(is, "utf-8"),
							8);
					StringBuilder sb = new StringBuilder();
					String line2;

					while ((line2 = reader2.readLine()) != null) {
						sb.append(line2 + "\n");
					}

					is.close();
					result = sb.toString();
				} catch (Exception e) {
					return null;
				}

				try {

					jsonObject = new JSONObject(result);

					if (jsonObject == null)
						this.url = null;

					// Takes track.album.image[2]["#text"], the third image entry. A missing key or
					// an array shorter than three entries throws JSONException, and the task
					// returns with albumImg still null.
					this.url = jsonObject.getJSONObject("track").getJSONObject("album")
							.getJSONArray("image").getJSONObject(2).getString("#text");

				} catch (JSONException e) {
					return null;
				}

				// Any download failure is swallowed and leaves albumImg null.
				// BitmapFactory.decodeStream also returns null for data it cannot decode, so the
				// image view is cleared in those cases.
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(this.url)
							.openConnection();
					connection.setDoInput(true);
					connection.connect();
					is = connection.getInputStream();
					albumImg = BitmapFactory.decodeStream(is);
					is.close();
					connection.disconnect();
				} catch (Exception e) {
				}
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// A return from any step after parsing still shows the new artist and track. With no
		// separator in the title, artist stays null and the station name is shown. Once the activity
		// is finishing, its notification has been removed and is not posted again.
		if(!the_same && !((Activity) tv1.getContext()).isFinishing()) {
			if(artist == null) {
				// Shown when the title line had no " - " separator: the station name, the slogan
				// and no picture.
				tv1.setText("Black Bird Radio".toUpperCase(Locale.US));				
				tv2.setText("Здесь рок жив!");
				imageView.setImageBitmap(null);
				// The notification is rebuilt only after the views are set, because
				// NotificationHolder reads its title, text and icon from these same views.
				nh.addUpdateNotification(mediaPlayer);
			} else {
				tv1.setText(artist.toUpperCase(Locale.US));
				tv2.setText(track);
				imageView.setImageBitmap(albumImg);
				nh.addUpdateNotification(mediaPlayer);
			}
		}
		super.onPostExecute(result);
	}

}
