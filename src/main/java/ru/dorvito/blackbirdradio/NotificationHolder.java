/*
 * Builds and posts the player's notification as a mirror of the screen: the title comes from tv1,
 * the text from tv2 and the large icon from the bitmap in imageView. Every post uses id 0, so each
 * call replaces the previous notification instead of adding another, and removeNotification
 * cancels it. Tapping the notification brings OnlineRadioPlayer forward. Dismissing it broadcasts
 * NOTIFICATION_DELETED_ACTION, which the activity's receiver answers by finishing.
 */
package ru.dorvito.blackbirdradio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.widget.ImageView;
import android.widget.TextView;

public class NotificationHolder {
	private static final int NOTIFY_ID = 0;
	/**
	 * Must equal the action string OnlineRadioPlayer registers its receiver for, or dismissing the
	 * notification will not close the player.
	 */
	private static final String NOTIFICATION_DELETED_ACTION = "ru.kkirs.p0001_iradio.notification_deleted";
	private TextView tv1;
	private TextView tv2;
	private ImageView imageView;
	private Context context;

	public NotificationHolder(Context context, TextView tv1, TextView tv2, ImageView imageView) {
		this.context = context;
		this.tv1 = tv1;
		this.tv2 = tv2;
		this.imageView = imageView;
	}

	public void addUpdateNotification(MediaPlayer mediaPlayer) {
		Bitmap image = null;

		// Scales the shown bitmap to the system large-icon size. If this fails, for example
		// because the view has no drawable, the image is set to null and the notification has no
		// large icon.
		try {
			Bitmap bm = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
			Resources res = context.getResources();
			int height = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
			int width = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
			image = Bitmap.createScaledBitmap(bm, width, height, false);
		} catch (Exception e) {
			image = null;
		}

		Intent notifIntent = new Intent(context, OnlineRadioPlayer.class);
		// CLEAR_TOP with SINGLE_TOP brings forward the player already running instead of stacking
		// a new one.
		notifIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, notifIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		Notification.Builder builder = new Notification.Builder(context);
		// Auto-cancel is off, so tapping the notification keeps it in place.
		builder.setContentIntent(pIntent).setAutoCancel(false)
				.setDeleteIntent(PendingIntent.getBroadcast(context, 0, new Intent(
						NOTIFICATION_DELETED_ACTION), 0))
				.setSmallIcon(R.drawable.ic_launcher).setLargeIcon(image)
				.setWhen(System.currentTimeMillis()).setContentTitle(tv1.getText().toString())
				.setContentText(tv2.getText().toString());

		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		nm.notify(NOTIFY_ID, builder.build());
	}

	public void removeNotification() {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		nm.cancel(NOTIFY_ID);
	}

}
