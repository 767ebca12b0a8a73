/*
 * A single-screen radio player. The play button creates a MediaPlayer for streamUrl and prepares
 * it asynchronously. onPrepared starts playback and begins polling for metadata. Stopping, a
 * player error and onDestroy all go through releaseMP, which also stops the polling. Polling
 * reposts itself on a main-thread Handler every 30 seconds and starts a new MetaLoadTask only
 * after the previous one has finished. A single broadcast receiver does three jobs: it keeps the
 * seek bar in step with the system music volume, finishes the activity when the notification is
 * dismissed, and mutes music during phone calls.
 */
package ru.dorvito.blackbirdradio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

public class OnlineRadioPlayer extends Activity implements View.OnClickListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener {
	
	private static final String NOTIFICATION_DELETED_ACTION = "ru.kkirs.p0001_iradio.notification_deleted";
	private MediaPlayer mediaPlayer;
	private String streamUrl;
	private String titleUrl;
	private TextView tv1;
	private TextView tv2;
	private ImageButton playButton;
	private SeekBar volumeSeekbar;
	private RadioGroup radiogroup;
	private RadioButton radio0;
	private RadioButton radio1;
	private ProgressBar pb;
	private ImageView im;
	private AudioManager audioManager;
	private BroadcastReceiver br;
	private Handler mHandler;
	private Runnable mStatusChecker;
	private NotificationHolder nh;
	/**
	 * True from RINGING until IDLE. This lets OFFHOOK tell an answered incoming call, whose volume
	 * is already saved and muted, from an outgoing call.
	 */
	private boolean incomingCall;
	/**
	 * Music volume saved just before muting for a call; it is restored when the phone goes IDLE.
	 */
	private int actualVolumeValue;

	void startRepeatingTask() {
		// Runs the first poll immediately on the calling thread; the runnable then reposts itself
		// every 30000 ms.
		mStatusChecker.run();
	}

	void stopRepeatingTask() {
		// This removes only pending posts. A MetaLoadTask that is already running still finishes
		// and updates the views, unless the activity is finishing.
		mHandler.removeCallbacks(mStatusChecker);
	}
	
	/**
	 * Returns true only when some network of type WIFI or MOBILE reports connected; any other
	 * network type counts as none.
	 */
	public boolean hasInternetConnection() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

		if (cm == null)
			return false;

		NetworkInfo[] netInfo = cm.getAllNetworkInfo();

		if (netInfo == null)
			return false;

		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("WIFI")) {
				if (ni.isConnected())
					return true;
			}
			if (ni.getTypeName().equalsIgnoreCase("MOBILE")) {
				if (ni.isConnected())
					return true;
			}
		}

		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		this.getActionBar().hide();

		playButton = (ImageButton) findViewById(R.id.playButton);
		volumeSeekbar = (SeekBar) findViewById(R.id.seekBar1);
		radiogroup = (RadioGroup) findViewById(R.id.RadioGroup1);
		radio0 = (RadioButton) findViewById(R.id.radio0);
		radio1 = (RadioButton) findViewById(R.id.radio1);

		pb = (ProgressBar) findViewById(R.id.progressBar1);
		im = (ImageView) findViewById(R.id.imageView1);

		Typeface ArtistFont = Typeface.createFromAsset(getAssets(), "fonts/BebasNeue.otf");
		Typeface TitleFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");

		tv1 = (TextView) findViewById(R.id.textView1);
		tv2 = (TextView) findViewById(R.id.textView2);

		tv1.setTypeface(ArtistFont);
		tv2.setTypeface(TitleFont);
		radio0.setTypeface(TitleFont);
		radio1.setTypeface(TitleFont);

		// Stream URLs are looked up by resource name at run time. Playback starts on the 64 stream
		// until a radio button changes it.
		streamUrl = getString(getResources().getIdentifier("stream_url_64", "string",
				getPackageName()));
		titleUrl = getString(getResources()
					.getIdentifier("title_url", "string", getPackageName()));

		playButton.setOnClickListener(this);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		// The seek bar's range is the stream's own volume range, so progress equals the volume
		// index with no conversion.
		volumeSeekbar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		volumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

		volumeSeekbar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						int oldVolume = audioManager
								.getStreamVolume(AudioManager.STREAM_MUSIC);
						// setProgress from the receiver also triggers this listener. Because the
						// progress then already equals the current volume, the check skips writing
						// the same value back.
						if (progress != oldVolume) {
							audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
									progress, 0);
						}
					}
				});
		
		incomingCall = false;

		radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(RadioGroup radiogroup, int checkedId) {
		        switch(checkedId) {
		            case R.id.radio0:
		                streamUrl =   getString(getResources().getIdentifier("stream_url_128", "string",
		        				getPackageName()));
		                // restartPlayer does nothing while stopped, so a new choice made then is
		                // simply used at the next press of play.
		                restartPlayer();
		                break;
		            case R.id.radio1:
		                streamUrl =   getString(getResources().getIdentifier("stream_url_64", "string",
		        				getPackageName()));
		                restartPlayer();
		                break;
		        }
		    }
		});

		nh = new NotificationHolder(getApplicationContext(), tv1, tv2, im);

		mHandler = new Handler();
		// The task reference lives inside the runnable, so at most one MetaLoadTask runs at a
		// time; a poll that finds one still running skips starting another.
		mStatusChecker = new Runnable() {
			private MetaLoadTask metaLoadTask;
			
			@Override
			public void run() {
				if(metaLoadTask != null) {
					if(metaLoadTask.getStatus() == AsyncTask.Status.FINISHED) {
						metaLoadTask = new MetaLoadTask(titleUrl, tv1, tv2, im, nh, mediaPlayer);
						metaLoadTask.execute();
					}					
				} else {
					metaLoadTask = new MetaLoadTask(titleUrl, tv1, tv2, im, nh, mediaPlayer);
					metaLoadTask.execute();
				}
				
				// The runnable keeps rescheduling itself until stopRepeatingTask removes the
				// pending post.
				mHandler.postDelayed(mStatusChecker, 30000);
			}
		};

		br = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) {
					int newVolume = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE",
							0);
					int oldVolume = intent.getIntExtra(
							"android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", 0);

					// The seek bar is set from the actual stream volume rather than from the
					// extra, and only when the volume really changed.
					if (newVolume != oldVolume) {
						volumeSeekbar.setProgress(audioManager
								.getStreamVolume(AudioManager.STREAM_MUSIC));
					}
				} else if(intent.getAction().equals(NOTIFICATION_DELETED_ACTION)) {
					// Finishing leads to onDestroy, which releases the player and cancels the
					// notification.
					finish();
				} else if(intent.getAction().equals("android.intent.action.PHONE_STATE")) {
					String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
					// RINGING saves the volume and mutes; IDLE restores the saved value; OFFHOOK
					// mutes only when no ringing came first, which is the case for an outgoing
					// call.
					if(phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
						incomingCall = true;
						actualVolumeValue = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
					} else if(phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
						incomingCall = false;
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, actualVolumeValue, 0);
					} else if(phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
						if (!incomingCall) {
							actualVolumeValue = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
							audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
						}
					}
				}
			}
		};

		IntentFilter intFilt = new IntentFilter();
		intFilt.addAction("android.media.VOLUME_CHANGED_ACTION");
		intFilt.addAction(NOTIFICATION_DELETED_ACTION);
		intFilt.addAction("android.intent.action.PHONE_STATE");
		// Registered here and unregistered in onDestroy, so the receiver keeps working while the
		// activity is in the background.
		registerReceiver(br, intFilt);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releasing the player also stops polling. A task already running checks isFinishing and
		// does not repost the notification.
		releaseMP();
		unregisterReceiver(br);
		nh.removeNotification();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * The null mediaPlayer is the "stopped" state that onClick and restartPlayer test for. This
	 * method also returns the UI to its play state and stops polling, and does nothing when
	 * already stopped.
	 */
	private void releaseMP() {
		if (mediaPlayer != null) {
			try {
				mediaPlayer.release();
				mediaPlayer = null;
				playButton.setImageResource(R.drawable.btn_play);
				playButton.setEnabled(true);
				pb.setVisibility(View.GONE);
				stopRepeatingTask();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void startMP() {
		// With no network, a modal dialog is shown and mediaPlayer stays null, so a later press of
		// play tries again.
		if (!hasInternetConnection()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Внимание!");
			builder.setMessage("Отсутствует сетевое соединение. Проверьте связь.");
			builder.setNeutralButton("Закрыть", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			
			builder.setCancelable(false);
			builder.show();
		} else {
			try {
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setDataSource(streamUrl);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setOnPreparedListener(this);
				mediaPlayer.setOnInfoListener(this);
				mediaPlayer.setOnErrorListener(this);

				// The button stays disabled and the spinner stays visible until onPrepared, or
				// until onError releases the player.
				pb.setVisibility(View.VISIBLE);
				playButton.setEnabled(false);
				mediaPlayer.prepareAsync();
			} catch (IOException e) {
				e.printStackTrace();
				releaseMP();
			}
		}
	}
	
	private void restartPlayer() {
		// Only a player that is playing or preparing is rebuilt with the new streamUrl.
		if(mediaPlayer != null) {
			releaseMP();
			startMP();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.playButton:
			if (mediaPlayer == null) {
				startMP();
			} else {
				releaseMP();
				playButton.setImageResource(R.drawable.btn_play);
			}
			break;
		default:

		}

	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mediaPlayer.start();
		playButton.setImageResource(R.drawable.btn_pause);
		playButton.setEnabled(true);
		pb.setVisibility(View.GONE);
		// Metadata polling begins only once audio is actually playing.
		startRepeatingTask();
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		// Returning false marks the info event as not handled.
		return false;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Releasing here puts the screen back in the stopped state. Returning false would make
		// MediaPlayer call an OnCompletionListener, but none is set.
		releaseMP();
		return false;
	}

}
