/*
 * Each load call makes a new one-shot task. doInBackground fetches and decodes the URL on a pool
 * thread, and onPostExecute passes a non-null bitmap to the callback on the main thread.
 */
package garvidor.companyapp.training.Component;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;

/* loads a picture from its URL off the main thread and hands it over on the main thread */
public class LoadImage extends AsyncTask<String, Void, Bitmap> {

    public interface OnImageLoaded {
        void imageLoaded(Bitmap bitmap);
    }

    private final OnImageLoaded onImageLoaded;

    private LoadImage(OnImageLoaded onImageLoaded) {
        this.onImageLoaded = onImageLoaded;
    }

    public static void load(String url, OnImageLoaded onImageLoaded) {
        // The thread-pool executor lets several pictures download at once rather than one after
        // another.
        new LoadImage(onImageLoaded).executeOnExecutor(THREAD_POOL_EXECUTOR, url);
    }

    @Override
    public Bitmap doInBackground(String... url) {
        try (InputStream is = new URL(url[0]).openStream()) {
            return BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onPostExecute(Bitmap bitmap) {
        // On null the callback is never called, so callers keep whatever they showed before.
        if (bitmap != null)
            onImageLoaded.imageLoaded(bitmap);
    }
}
