/*
 * Decodes a bitmap from an asset path or a URL on a new thread for each request. It posts the
 * result to the main looper, and the callback runs only for a decoded bitmap, so failures are
 * silent.
 */
package co.mellevel.lib.ad.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads ad pictures, "file:///android_asset/..." files and http(s) URLs, on a worker thread;
 * results always reach the caller on the main thread, after the call has returned.
 */
public class ImageLoader {
  private static final String ASSET_PREFIX = "file:///android_asset/";
  private static final Handler mainHandler = new Handler(Looper.getMainLooper());

  public interface BitmapCallback {
    void onBitmap(Bitmap bitmap);
  }

  public static void load(Fragment fragment, String url, ImageView target, int placeholderRes) {
    load(fragment.getContext(), url, target, placeholderRes);
  }

  public static void load(Context context, String url, final ImageView target, int placeholderRes) {
    // The placeholder is shown at once and stays when the URL is empty or decoding fails, since
    // the callback then never runs.
    target.setImageResource(placeholderRes);
    fetch(context, url, new BitmapCallback() {
      @Override public void onBitmap(Bitmap bitmap) {
        target.setImageBitmap(bitmap);
      }
    });
  }

  /**
   * Calls back only when a bitmap was decoded.
   */
  public static void fetch(final Context context, final String url, final BitmapCallback callback) {
    // A null or empty URL starts no thread and never calls back.
    if (TextUtils.isEmpty(url)) return;
    new Thread(new Runnable() {
      @Override public void run() {
        final Bitmap bitmap = decode(context, url);
        // Posting keeps the callback on the main thread, where ImageView may be touched, even when
        // the decode finishes quickly.
        mainHandler.post(new Runnable() {
          @Override public void run() {
            deliver(bitmap, callback);
          }
        });
      }
    }).start();
  }

  private static void deliver(Bitmap bitmap, BitmapCallback callback) {
    if (bitmap != null) callback.onBitmap(bitmap);
  }

  private static Bitmap decode(Context context, String url) {
    try {
      InputStream in = url.startsWith(ASSET_PREFIX)
          ? context.getAssets().open(url.substring(ASSET_PREFIX.length()))
          : new URL(url).openStream();
      try {
        // decodeStream gives null for data that is not an image, and deliver then drops it.
        return BitmapFactory.decodeStream(in);
      } finally {
        in.close();
      }
    } catch (Exception e) {
      return null;
    }
  }
}
