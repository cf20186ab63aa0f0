/*
 * Downloads images over HTTP on one background thread and hands them to an ImageView or a Handler.
 * enqueue serves cache hits at once, otherwise shows a placeholder and queues a LoadRequest.
 * LoadWorker takes requests in order, skips those whose view now marks another position, decodes
 * the stream, stores the bitmap in BitmapCache and delivers it. The queue is shared between
 * callers and that single worker, so downloads run one at a time.
 */
package app.image.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import com.selnemex.forel.skumbria.MusicMainActivity;
import com.selnemex.forel.skumbria.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;

public final class ImageLoader {
    /**
     * Lazily created singleton; the first getInstance call starts the worker thread.
     */
    public static ImageLoader loader;

    public LinkedBlockingQueue<LoadRequest> queue;

    public ImageLoader() {
        this.queue = new LinkedBlockingQueue<LoadRequest>();
        new Thread(new LoadWorker(this.queue)).start();
    }

    public static ImageLoader getInstance() {
        if (loader == null)
            loader = new ImageLoader();
        return loader;
    }

    /**
     * Only requests with an ImageView are checked against the cache; handler requests are always
     * queued, even when the bitmap is already cached.
     */
    public void enqueue(LoadRequest task) {
        if (task.imageView != null)
            if (BitmapCache.getInstance().getBitmap(task.url) != null) {
                task.imageView.setImageBitmap(BitmapCache.getInstance().getBitmap(task.url));
                return;
            } else {
                // Clearing the bitmap before setting the placeholder keeps a recycled view from
                // showing an earlier row's image while this one downloads.
                task.imageView.setImageBitmap(null);
                task.imageView.setImageResource(R.drawable.lc_batk_kouairiadcc);
            }
        try {
            // The queue is unbounded, so put does not wait for space; an interrupt is only logged
            // and the request is dropped.
            this.queue.put(task);
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }
    }

    /**
     * Inner class, so it is built through an ImageLoader instance; view requests carry activity,
     * view and position, handler requests only the url.
     */
    public class LoadRequest {
        public Handler handler;
        public MusicMainActivity activity;
        public String url;
        public ImageView imageView;
        /**
         * -1 means no position, which turns off both the skip check and the recheck on the UI
         * thread.
         */
        public int position = -1;

        public LoadRequest(MusicMainActivity activity, String url, ImageView view, int position) {
            this.activity = activity;
            this.url = url;
            this.imageView = view;
            this.position = position;
        }

        public LoadRequest(Handler handler, String url) {
            this.handler = handler;
            this.url = url;
        }
    }

    public class LoadWorker implements Runnable {

        public LinkedBlockingQueue<LoadRequest> queue;

        public LoadWorker(LinkedBlockingQueue<LoadRequest> queue) {
            this.queue = queue;
        }

        public void run() {
            while (true) {
                try {
                    final LoadRequest loadRequest = this.queue.take();

                    // an empty url stops the worker
                    if (loadRequest.url == null || loadRequest.url.isEmpty())
                        return;
                    if (loadRequest.imageView != null) {
                        // The tag is unboxed as an int, so the view must carry an Integer under
                        // this key; views without a tag are always loaded.
                        Object tag = loadRequest.imageView.getTag(R.id.position_view_marker);
                        if (tag != null) {
                            // skip requests for views that were recycled to another position
                            if (loadRequest.position >= 0 && (int) tag != loadRequest.position)
                                continue;
                        }
                    }

                    String url = loadRequest.url;
                    Bitmap bitmap = null;
                    InputStream stream = null;

                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

                        connection.setDoInput(true);
                        // A stalled read fails after the same time as the connect.
                        connection.setConnectTimeout(20_10);
                        connection.setReadTimeout(20_10);
                        connection.connect();

                        stream = connection.getInputStream();
                        BitmapFactory.Options options = new BitmapFactory.Options();

                        // optimisation 50% memory decrease
                        options.inPreferredConfig = Bitmap.Config.RGB_565;

                        // decodeStream returns null for undecodable data; that and any connection
                        // failure caught below leave bitmap null, so nothing is cached or
                        // delivered.
                        bitmap = BitmapFactory.decodeStream(stream, null, options);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (stream != null)
                            stream.close();
                    }

                    if (bitmap != null) {
                        // An existing entry is kept, so a url loaded twice caches only the first
                        // bitmap.
                        if (BitmapCache.getInstance().getBitmap(loadRequest.url) == null)
                            BitmapCache.getInstance().memory.put(loadRequest.url, bitmap);

                        if (loadRequest.handler != null) {
                            // Handler requests receive a message whose what is 563 and whose obj
                            // is the bitmap.
                            loadRequest.handler.obtainMessage(563, bitmap).sendToTarget();
                        } else {
                            // The view is updated only while the activity is not finishing, and
                            // only if it still shows the requested position.
                            if (loadRequest.activity != null && !loadRequest.activity.isFinishing() && loadRequest.imageView != null) {
                                final Bitmap bitmapCopy = bitmap;
                                loadRequest.activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Rechecked on the UI thread because the view may have
                                        // been rebound to another position during the download.
                                        Object tag = loadRequest.imageView.getTag(R.id.position_view_marker);
                                        if (tag == null || loadRequest.position < 0 || (int) tag == loadRequest.position)
                                            loadRequest.imageView.setImageBitmap(bitmapCopy);
                                    }
                                });
                            }
                        }
                    }
                } catch (Exception e) {
                    // Catching here keeps the worker looping after any failure in one request.
                    e.printStackTrace();
                }
            }
        }
    }
}
