package com.torsanix.hysteriamagazine.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Shows an image from an http url or a local file path in an ImageView,
 * loaded off the UI thread and scaled to about the size asked for.
 */
public class ImageLoader {

	private static final String TAG = "ImageLoader";
	private int placeholder;

	public ImageLoader(Context context, int placeholderRes) {
		this.placeholder = placeholderRes;
	}

	/**
	 * Shows the placeholder at once, then the image, if the view's tag still equals the url.
	 */
	public void DisplayImage(final String url, Activity activity, final ImageView imageView, final int width, final int height) {
		imageView.setImageResource(placeholder);
		if (url == null) {
			return;
		}
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return loadBitmap(url, width, height);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// The view may have been given another url while this one loaded; the tag check
				// drops the stale bitmap.
				if (bitmap != null && url.equals(imageView.getTag())) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private static Bitmap loadBitmap(String url, int width, int height) {
		try {
			// Anything starting with "http", https included, is fetched as a URL; everything else
			// is read as a file path.
			InputStream in = url.startsWith("http") ? new URL(url).openStream() : new FileInputStream(url);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, count);
				}
			} finally {
				in.close();
			}
			byte[] data = bytes.toByteArray();

			// decode the bounds first, then the image at the largest power of two that still covers the size
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
			// are decoded.
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			int scale = 1;
			// Example: 1000x800 asked at 240x180 gives 500x400, then 250x200, both covering; 125
			// is too small, so scale is 4.
			while (options.outWidth / (scale * 2) >= width && options.outHeight / (scale * 2) >= height) {
				scale *= 2;
			}
			// Fresh options, so inJustDecodeBounds is false again and the pixels are decoded.
			options = new BitmapFactory.Options();
			options.inSampleSize = scale;
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (IOException e) {
			Log.e(TAG, url + " could not be loaded", e);
			// A null result leaves the placeholder in the view.
			return null;
		}
	}
}
