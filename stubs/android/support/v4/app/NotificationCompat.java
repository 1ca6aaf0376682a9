// Stand-in for the support library's NotificationCompat: its Builder is the framework Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class NotificationCompat {

	/**
	 * Unlike the support library, whose Builder is its own class, this one is a framework
	 * Notification.Builder whose setters return this type.
	 */
	public static class Builder extends Notification.Builder {

		public Builder(Context context) {
			super(context);
		}

		@Override
		public Builder setSmallIcon(int icon) {
			super.setSmallIcon(icon);
			return this;
		}

		@Override
		public Builder setLargeIcon(Bitmap icon) {
			super.setLargeIcon(icon);
			return this;
		}

		@Override
		public Builder setContentTitle(CharSequence title) {
			super.setContentTitle(title);
			return this;
		}

		@Override
		public Builder setContentText(CharSequence text) {
			super.setContentText(text);
			return this;
		}

		@Override
		public Builder setContentIntent(PendingIntent intent) {
			super.setContentIntent(intent);
			return this;
		}

		@Override
		public Builder setDefaults(int defaults) {
			super.setDefaults(defaults);
			return this;
		}

		@Override
		public Builder setAutoCancel(boolean autoCancel) {
			super.setAutoCancel(autoCancel);
			return this;
		}

		@Override
		public Builder setOngoing(boolean ongoing) {
			super.setOngoing(ongoing);
			return this;
		}
	}
}
