package com.syvetia.gomel.andy.chat.util;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from URLs off the main thread into image views, which show a placeholder until the
 * image arrives. Only the last URL asked for a view is shown in it.
 */
public class DrawableBackgroudDownloader {

	private static final String TAG = DrawableBackgroudDownloader.class.getSimpleName();

	/**
	 * Shared by every instance: at most two downloads run at once and the rest wait in the queue.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(2);

	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Holds the last URL asked for each view. Weak keys let dropped views be collected. The map is
	 * read only on the main thread.
	 */
	private final Map<ImageView, String> requested = new WeakHashMap<ImageView, String>();

	public void loadDrawable(final String url, final ImageView imageView, final Drawable placeholder) {
		requested.put(imageView, url);
		imageView.setImageDrawable(placeholder);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					InputStream in = new URL(url).openStream();
					final Drawable drawable;
					try {
						drawable = Drawable.createFromStream(in, url);
					} finally {
						in.close();
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							// A view asked for another URL since then keeps that newer request. An
							// undecodable image gives null and leaves the placeholder.
							if (drawable != null && url.equals(requested.get(imageView))) {
								imageView.setImageDrawable(drawable);
							}
						}
					});
				} catch (IOException e) {
					// On failure the placeholder stays in the view.
					Log.e(TAG, "Unable to load " + url, e);
				}
			}
		});
	}
}
