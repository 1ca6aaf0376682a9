package com.syvetia.gomel.andy.chat;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.syvetia.gomel.andy.chat.activity.ErrorActivity;
import com.syvetia.gomel.andy.chat.activity.MainActivity;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app (README): launches the launcher activity, logs in with the -Dserver, -Dport,
 * -Duser and -Dpassword given, and writes the screen it ends on to the -Dpng file. Its name keeps
 * it out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		AppHost host = new AppHost();
		host.submitLogin(System.getProperty("server"), System.getProperty("port"), System.getProperty("user"),
				System.getProperty("password"));
		// An error screen also ends the wait, so a refused login still gets its picture.
		host.waitUntil("home or error screen", 60, () -> host.top() instanceof MainActivity || host.top() instanceof ErrorActivity);
		long shown = System.currentTimeMillis();
		// Three seconds more of steps let late posts draw before the capture.
		host.waitUntil("the screen to settle", 10, () -> System.currentTimeMillis() - shown > 3000);

		View screen = host.top().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The png property must name a writable file path.
		try (OutputStream out = new FileOutputStream(System.getProperty("png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Ended on " + host.top().getClass().getSimpleName() + ", written to " + System.getProperty("png"));
		// Closed by hand, as it is no rule here.
		host.close();
	}
}
