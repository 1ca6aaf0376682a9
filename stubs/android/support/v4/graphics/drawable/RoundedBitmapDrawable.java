// Stand-in for the support library's RoundedBitmapDrawable: a framework BitmapDrawable that can draw its bitmap as a circle.
package android.support.v4.graphics.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;

public class RoundedBitmapDrawable extends BitmapDrawable {

	private boolean circular;

	RoundedBitmapDrawable(Resources res, String filepath) {
		super(res, filepath);
	}

	public void setCircular(boolean circular) {
		this.circular = circular;
		invalidateSelf();
	}

	/**
	 * A circular drawable draws the bitmap scaled into the largest square centred in its bounds,
	 * clipped to a circle; otherwise it draws as a plain BitmapDrawable.
	 */
	@Override
	public void draw(Canvas canvas) {
		Bitmap bitmap = getBitmap();
		if (!circular || bitmap == null) {
			super.draw(canvas);
			return;
		}
		RectF dst = new RectF(getBounds());
		float radius = Math.min(dst.width(), dst.height()) / 2;
		dst.set(dst.centerX() - radius, dst.centerY() - radius, dst.centerX() + radius, dst.centerY() + radius);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		Matrix matrix = new Matrix();
		matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), dst, Matrix.ScaleToFit.FILL);
		shader.setLocalMatrix(matrix);
		Paint paint = getPaint();
		Shader previous = paint.getShader();
		paint.setShader(shader);
		canvas.drawRoundRect(dst, radius, radius, paint);
		paint.setShader(previous);
	}
}
