/*
 * Renders a contact row's icons from a cursor row: a circular photo, grayscale when the status is
 * 0, a status badge and an optional alert marker. Status codes drive three lookups: the photo
 * background, the badge drawable and, for codes above 512, a mobile overlay layered on the badge.
 * All methods are static and hold no state, and setStatusIcon calls the rest.
 */
package com.syvetia.gomel.andy.chat.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.syvetia.gomel.andy.chat.R;

public abstract class UserIconHelper {
	private static final String TAG = "UserIconHelper";
	
	/**
	 * Reads the photo, status and has_alert columns from the cursor's current row, so the cursor
	 * must already be positioned. The parent must contain the photo and status_icon views, while
	 * the alert view is optional and is skipped when absent.
	 */
	public static void setStatusIcon(View parent, Context context, Cursor cursor) {
		ImageView photoImage = (ImageView) parent.findViewById(R.id.photo);
		final String photoUri = cursor.getString(cursor.getColumnIndex("photo"));
		RoundedBitmapDrawable bmp = null;
		if (photoUri != null)
		{
			try {
				// Decodes the stored file path. A decode failure is logged and leaves bmp null,
				// which falls through to the default contact picture below.
				bmp = RoundedBitmapDrawableFactory.create(context.getResources(), photoUri);
				
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}

		final int status = cursor.getInt(cursor.getColumnIndex("status"));
		if (bmp == null || bmp.getBitmap() == null) {
			photoImage.setImageResource(R.drawable.ic_contact_picture);
		} else {			
			bmp.setCircular(true);
			// Offline contacts are shown in grayscale
			if (status == 0)
			{
		       ColorMatrix matrix = new ColorMatrix();
		       matrix.setSaturation(0);
	           ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
	           bmp.setColorFilter(filter);
			} else {
				bmp.setColorFilter(null);
			}					
			photoImage.setImageDrawable(bmp);
		}

		ImageView statusIcon = (ImageView) parent.findViewById(R.id.status_icon);
		View alertIcon = parent.findViewById(R.id.alert);
		if (alertIcon != null) {
			final int hasAlert = cursor.getInt(cursor
					.getColumnIndex("has_alert"));
			if (hasAlert > 0) {
				alertIcon.setVisibility(View.VISIBLE);
			} else {
				alertIcon.setVisibility(View.GONE);
			}
		}

		statusIcon.setImageDrawable(UserIconHelper.getStatusIcon(status, context));
		statusIcon.setVisibility(View.VISIBLE);
		// Looks up the same photo view again and sets its background from the status; for example,
		// 544 gives the active background and 0 the offline one.
		final View photo = parent.findViewById(R.id.photo);
		photo.setBackgroundResource(getStatusBackgroundResource(status));
	}

	// Mobile variants of a status are the base code plus 512
	private static int getStatusBackgroundResource(int status) {
		int resId;
		switch (status) {
		case 32:
		case 544:
			resId = R.drawable.photo_background_active;
			break;
		case 128:
		case 640:
			resId = R.drawable.photo_background_dnd;
			break;
		case 8:
		case 520:
			resId = R.drawable.photo_background_mtg;
			break;
		case 64:
		case 576:
		case 96:
		case 608:
			resId = R.drawable.photo_background_away;
			break;
		default:
			resId = R.drawable.photo_background_offline;
			break;
		}
		return resId;
	}
	
	/**
	 * True for any code above 512. For example, 544 gives 32 > 0, so it is mobile, while 32 gives
	 * -480 and 512 itself gives 0, so neither is mobile.
	 */
	private static boolean isMobile(int statusMode){
		return statusMode - 512 > 0;
	}
	
	/**
	 * Only called for mobile codes. 520, 576, 608 and 640 get their own overlay, and any other
	 * code above 512, such as 544, keeps the active overlay.
	 */
	private static int getMobileIconResource(int statusMode){
		int resId = R.drawable.stat_mobile_active;
		switch (statusMode) {
		case 520:
			resId = R.drawable.stat_mobile_mtg;
			break;
		case 576:
		case 608:
			resId = R.drawable.stat_mobile_away;
			break;
		case 640:
			resId = R.drawable.stat_mobile_dnd;
		}
		return resId;
	}
	
	private static int getStatusResourceId(int statusMode){
		int resId;
		switch (statusMode) {
		case 32:
		case 544:
			resId = R.drawable.stat_active;
			break;
		case 128:
		case 640:
			resId = R.drawable.stat_dnd;
			break;
		case 8:
		case 520:
			resId = R.drawable.stat_mtg;
			break;
		case 64:
		case 576:
		case 96:
		case 608:
			resId = R.drawable.stat_away;
			break;
		default:
			resId = R.drawable.stat_dsc;
			break;
		}
		return resId;
	}

	/**
	 * For mobile codes the result is a two-layer drawable: the base status badge with the mobile
	 * overlay drawn over it as the later layer. Otherwise it is the base badge alone, for example
	 * stat_dsc for an unknown code.
	 */
	public static Drawable getStatusIcon(int statusMode, Context context) {
		final int resId = getStatusResourceId(statusMode);
		if (isMobile(statusMode)) {
			Drawable layers[] = new Drawable[2];
			layers[0] = ContextCompat.getDrawable(context, resId);
			layers[1] = ContextCompat.getDrawable(context, getMobileIconResource(statusMode));
			return new LayerDrawable(layers);
		} else {
			return ContextCompat.getDrawable(context, resId);
		}
	}
	
}
