/*
 * Downloads an image from a URL on a background thread and sets it on an ImageView on the UI
 * thread. It can show a non-cancelable spinner for the duration. Callers use load, which creates a
 * new task and executes it, since an AsyncTask instance runs only once.
 */
package com.apps.mizpick.a;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.apps.mizpick.R;

import java.io.InputStream;
import java.net.URL;

public class ImageLoadTask extends AsyncTask<Void, Void, Void> {

	private ImageView imageView;
	private String url;
	private Bitmap bitmap;
	private boolean downsample;
	private boolean showProgress;
	private ProgressDialog progressDialog;

	private ImageLoadTask(ImageView imageView, String url, boolean showProgress, boolean downsample) {
		this.imageView = imageView;
		this.url = url;
		this.downsample = downsample;
		this.showProgress = showProgress;
	}

	@Override
	protected Void doInBackground(Void... unused) {
		try {
			// Passed as the outPadding argument; decodeStream may write the image's padding into
			// it.
			Rect rect = new Rect(0, 0, 0, 0);
			InputStream is = (InputStream) new URL(url).getContent();
			if (downsample) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first pass decodes only the dimensions. That pass consumes the stream, so
				// the URL is fetched a second time to decode the pixels.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(is, rect, options);
				is.close();
				if (options.outWidth > 1024 || options.outHeight > 1024) {
					// If either side exceeds 1024 pixels, the image decodes at a quarter of each
					// dimension, so 2048x1536 becomes 512x384. Smaller images decode at full size.
					options.inSampleSize = 4;
				}
				options.inJustDecodeBounds = false;
				is = (InputStream) new URL(url).getContent();
				bitmap = BitmapFactory.decodeStream(is, rect, options);
			} else {
				bitmap = BitmapFactory.decodeStream(is);
			}
			is.close();
		} catch (Exception e) {
			// On any network or decode failure, onPostExecute leaves the view's current image
			// unchanged.
			bitmap = null;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void unused) {
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
		// Runs whether or not a bitmap was decoded, so the spinner also closes when loading fails.
		if (showProgress) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onPreExecute() {
		if (showProgress) {
			progressDialog = new ProgressDialog(AppState.mainActivity);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(AppState.mainActivity.getString(R.string.message_wait_moment_image));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		super.onPreExecute();
	}

	public static void load(ImageView imageView, String url, boolean showProgress, boolean downsample) {
		ImageLoadTask task = new ImageLoadTask(imageView, url, showProgress, downsample);
		task.execute();
	}
}
