// Stand-in for the support library's RoundedBitmapDrawableFactory: makes the stand-in RoundedBitmapDrawable from a file.
package android.support.v4.graphics.drawable;

import android.content.res.Resources;

public final class RoundedBitmapDrawableFactory {

	private RoundedBitmapDrawableFactory() {
	}

	public static RoundedBitmapDrawable create(Resources res, String filepath) {
		return new RoundedBitmapDrawable(res, filepath);
	}
}
