/*
 * Downloads queued audio tracks on four worker threads and reports each step back to the
 * notification service through one Handler. Each DownloadWorker takes a CacheEntry from the shared
 * queue, prepares the target folder, opens an HTTP range request with fetchRange, checks free
 * space, and opens an output. The output is a File, a document-tree file or a pending MediaStore
 * item. It then copies the stream in 8 KB blocks, resuming from the last written byte on early end
 * or socket errors. Some sources are converted to mp3 once copied. Every stage reports to
 * handleMessage as a numeric status, which drives the progress notifications, listeners and error
 * reports.
 */
package app.download.worker;

import app.settings.MediaStoreFiles;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Pair;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.selnemex.forel.skumbria.CustomApplication;
import com.selnemex.forel.skumbria.MusicMainActivity;
import com.selnemex.forel.skumbria.R;
import com.selnemex.forel.skumbria.converter.AudioConverter;

import app.player.PreferenceStore;
import app.audio.codec.CodecOption;
import app.audio.codec.encoder.Mp3Encoder;
import app.audio.codec.device.ProbeResult;
import app.cache.model.CacheEntry;
import app.settings.AppConstants;
import app.settings.MessageToast;
import app.settings.MediaFileResolver;
import app.settings.MusicDatabase;
import app.settings.StorageLocator;
import app.settings.StorageUtils;
import app.locale.HttpClient;
import app.locale.LocaleStrings;
import java.util.zip.InflaterInputStream;
import app.network.stats.StatsClient;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.GZIPInputStream;

/**
 * Acts as the Handler callback for its own handler, so every worker status posted there is handled
 * in handleMessage on the handler's looper thread rather than on a worker thread.
 */
public final class DownloadManager implements Handler.Callback {
	public static DownloadManager instance;
	/**
	 * Number of worker threads started by the constructor; all of them block on the same queue, so
	 * up to four tasks download at once.
	 */
	private static final int WORKERS_NUM = 4;

	/**
	 * Receives every UI-side effect in handleMessage: the notification map, the notification
	 * manager, the listeners and error reporting.
	 */
	public DownloadNotifier service = null;
	public CustomApplication app = CustomApplication.instance;

	/**
	 * Bounded at 512 entries by LinkedBlockingQueue, so put blocks and offer returns false once it
	 * is full; workers remove entries with take.
	 */
	public volatile LinkedBlockingQueue<CacheEntry> queue = new LinkedBlockingQueue<>(512);
	/**
	 * Slot per worker index; the uncaught-exception handler in DownloadWorker overwrites a slot
	 * with a fresh thread of the same index.
	 */
	public DownloadWorker []workers = new DownloadWorker[WORKERS_NUM];
	/**
	 * Handler(Callback) with no Looper argument binds to the Looper of the thread that builds this
	 * manager, so that thread must have one and all messages run there.
	 */
	public Handler handler = new Handler(this);



	/**
	 * Starts the workers before service is assigned; each worker immediately blocks in queue.take
	 * until a task arrives.
	 */
	public DownloadManager(DownloadNotifier service)
	{

		for(int i=0; i < this.workers.length; i++){
			workers[i] = new DownloadWorker(i);
			workers[i].setName("PD("+i+")");
			workers[i].start();
		}
		this.service = service;

	}

	 @Override
		public boolean handleMessage(Message msg) {

		switch (msg.what)
		{

			case 201: {
				// progress update, arg1 carries the task key
				int key = msg.arg1;
				// An arg1 of -13 drops the update without touching the notification.
				if (key == -13)
					break;

				ProgressInfo progressInfo = (ProgressInfo) msg.obj;
				DownloadNotifier notifier = service;
				CacheEntry entry = progressInfo.task;
				long bytesDownloaded = progressInfo.bytesDownloaded;
				long totalBytes = progressInfo.totalBytes;
				long elapsedTime = progressInfo.elapsedMillis;

				if (notifier.notifications == null || notifier.notifications.indexOfKey(key) >= 0) {
					// progress in tenths of a percent
					int progress;
					// The bar uses a 0..1000 scale: 2,500,000 of 10,000,000 bytes gives progress
					// 250 and percent 25.0. A totalBytes of 1 or less, such as -1 for an unknown
					// length, shows 0 instead of dividing by it.
					if (totalBytes > 1L) {
						progress = (int) (bytesDownloaded * 1000 / totalBytes);
					} else {
						progress = 0;
					}
					float percent = progress / 10.0F;
					try {
						RemoteViews contentView = notifier.notifications.get(key).contentView;
						contentView.setProgressBar(R.id.status_progress, 1000, progress, false);
						contentView.setTextViewText(R.id.percents_downloaded, percent + "%");
						contentView.setTextViewText(R.id.time_elapsed, notifier.formatDuration(elapsedTime));
						// The estimate spreads elapsed time evenly over each whole percent: 25%
						// after 30000 ms gives 1200 ms per percent, times the remaining 75, so
						// 90000 ms. Requiring more than 1% keeps wholePercent at 1 or above for
						// the division.
						if (percent > 1.0F) {
							int wholePercent = (int) percent;
							contentView.setTextViewText(R.id.time_remain,
									notifier.remainingPrefix + notifier.formatDuration((100 - wholePercent) * (elapsedTime / wholePercent)));
						}
						// The notification is re-posted by NotifyLaterTask on a minimum-priority
						// thread, and only while the notifier's notifying flag is clear.
						if (!notifier.notifying) {
							Thread thread = new Thread(new NotifyLaterTask(notifier, key));
							thread.setPriority(Thread.MIN_PRIORITY);
							thread.start();
						}
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
					// Priority marks the task's stage for listeners: 1 when started, 4 while
					// progressing, and 2 once saved.
					entry.priority = 4;
					for (TransferListener listener : notifier.listeners) {
						listener.onStatus(entry, (int) percent);
					}
				}
				break;
			}

			case 203: {
				// file saved
				if (msg.obj == null)
					break;

				DownloadNotifier notifier = service;
				CacheEntry entry = (CacheEntry) msg.obj;
				// A task whose notification was already removed, for example by a dismiss, gets no
				// saved handling at all.
				if (notifier.notifications != null && notifier.notifications.indexOfKey(entry.hashKey) < 0)
					break;

				PreferenceStore.getInstance().getDirectory("d_path");
				// The progress notification is cancelled and forgotten before the file is checked,
				// so a later error report starts from no progress notification.
				notifier.notificationManager.cancel((int) entry.hashKey);
				if (notifier.notifications != null) {
					notifier.notifications.remove(entry.hashKey);
				}

				// An exception in this block sets saved false, so the finally block reports an error.
				boolean saved = true;
				try {
					// On scoped storage filePath holds a content Uri string set by the worker, so
					// its size comes from a file descriptor rather than a File.
					if (StorageUtils.isScopedStorage()) {
						ParcelFileDescriptor descriptor = CustomApplication.instance.getContentResolver()
								.openFileDescriptor(Uri.parse(entry.filePath), "r");
						long statSize = descriptor.getStatSize();
						descriptor.close();
						// Only content over 10000 bytes is added to the song database and gets the
						// finished notification.
						if (statSize > 10000L) {
							new MusicDatabase(CustomApplication.instance).insertSong(entry);
							Cursor cursor = CustomApplication.instance.getContentResolver()
									.query(Uri.parse(entry.filePath),
											new String[]{"_id", "relative_path", "volume_name", "_display_name"},
											null, null, null);
							if (cursor != null && cursor.moveToFirst()) {
								cursor.getLong(cursor.getColumnIndex("_id"));
								String volumeName = cursor.getString(cursor.getColumnIndex("volume_name"));
								String relativePath = cursor.getString(cursor.getColumnIndex("relative_path"));
								cursor.getString(cursor.getColumnIndex("_display_name"));
								volumeName.equals("external_primary");
								relativePath.startsWith("/");
								PendingIntent intent = notifier.createOpenIntent(notifier.app, entry);
								notifier.slots[1] = StorageUtils.ensureChannel(
										notifier.slots[1], notifier.channelIds[1], notifier.notificationManager);
								notifier.notificationManager.cancel((int) entry.hashKey);
								// The finished notification is posted 1000 ms later through a
								// Handler on this same looper, after the progress one has been
								// cancelled.
								new Handler().postDelayed(new PlaybackNotificationTask(notifier, intent, entry), 1000L);
							}
							if (cursor != null) {
								cursor.close();
							}
						}
					} else {
						// On legacy storage filePath is a plain path. A file that is missing or no
						// larger than 10000 bytes counts as not saved and is logged with stats
						// event 6. An existing but too small file is first reported with code 419,
						// then again by the finally block with -1.
						File file = new File(entry.filePath);
						boolean exists = file.exists();
						String info = "directLink : " + entry.alternateSource + "   path : " + entry.savePath
								+ "   exists " + exists + "   KIND " + entry.kind;
						if (exists && file.length() > 10000L) {
							new MusicDatabase(CustomApplication.instance).insertSong(entry);
							PendingIntent intent = notifier.createOpenIntent(notifier.app, entry);
							notifier.slots[1] = StorageUtils.ensureChannel(
									notifier.slots[1], notifier.channelIds[1], notifier.notificationManager);
							notifier.notificationManager.cancel((int) entry.hashKey);
							new Handler().postDelayed(new ProgressNotificationTask(notifier, intent, entry), 1000L);
						} else {
							saved = false;
							if (exists) {
								new StatsClient().logEvent(6, info + "    size " + file.length());
								notifier.onDownloadError(entry, 419);
							} else {
								new StatsClient().logEvent(6, info);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					saved = false;
				} finally {
					// The finally block runs on every path, including exceptions, so each saved
					// message ends in exactly one of these two branches.
					if (saved) {
						entry.priority = 2;
						for (TransferListener listener : notifier.listeners) {
							listener.onStatus(entry, 100);
						}
						// Only plain files need a media scan; scoped entries already live in
						// MediaStore through MediaStoreFiles.
						if (!StorageUtils.isScopedStorage()) {
							MediaScannerConnection.scanFile(notifier.app, new String[]{entry.filePath}, null, null);
						}
					} else {
						notifier.onDownloadError(entry, -1);
					}
				}
				break;
			}

			case 204: {
				// download started
				if (msg.obj == null)
					break;

				DownloadNotifier notifier = service;
				CacheEntry entry = (CacheEntry) msg.obj;
				long id = entry.hashKey;
				// The toast shows the configured download folder, not the final file name, which
				// is chosen later by the worker.
				entry.priority = 1;
				String directory = PreferenceStore.getInstance().getDirectory("d_path");
				MusicMainActivity activity = notifier.app.activity;
				if (activity != null) {
					MessageToast.makeText(activity, LocaleStrings.getInstance().downloadingText + " " + directory, Toast.LENGTH_LONG).show();
				}

				Notification notification = null;
				// An existing notification for this id is reused. A new one uses entry.hashKey as its
				// request code, so each task gets its own PendingIntent.
				if (notifier.notifications != null && notifier.notifications.size() > 0) {
					notification = notifier.notifications.get(entry.hashKey);
				}
				if (notification == null) {
					// The dismiss broadcast and the tap intent both carry the task's hash key as
					// DPID, so the receiver can tell which download was acted on.
					Intent deleteIntent = new Intent("ZZF");
					deleteIntent.putExtra("DPID", entry.hashKey);
					Intent openIntent = new Intent(notifier.app, MusicMainActivity.class);
					openIntent.setFlags(openIntent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
					openIntent.putExtra("DPID", entry.hashKey);
					openIntent.putExtra("DT", entry);
					PendingIntent contentIntent = PendingIntent.getActivity(notifier.app, (int) entry.hashKey,
							openIntent, PendingIntent.FLAG_CANCEL_CURRENT);
					Notification.Builder builder;
					// API levels above N_MR1 require a channel; progress notifications use
					// channelIds[0] and finished ones channelIds[1] in case 203.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
						builder = new Notification.Builder(notifier.app, notifier.channelIds[0]);
					} else {
						builder = new Notification.Builder(notifier.app);
					}
					builder.setSmallIcon(R.drawable.dcdwwo__neaitohil).setTicker("downloading to " + directory)
							.setWhen(System.currentTimeMillis());
					notification = builder.build();
					// Case 201 later fills this custom layout's progress bar, percent, elapsed and
					// remaining text.
					notification.contentView = new RemoteViews(notifier.app.getPackageName(), R.layout.dn_progress_notif);
					notification.contentView.setInt(R.id.notification_frame, "setBackgroundColor", Color.GRAY);
					notification.contentIntent = contentIntent;
					notification.contentView.setTextViewText(R.id.status_text,
							LocaleStrings.getInstance().downloadingText + " " + entry.artist + "...");
					notification.deleteIntent = PendingIntent.getBroadcast(notifier.app, (int) entry.hashKey, deleteIntent, 0);
				}
				// The notification is kept under the task's hash key, which is the key that cases
				// 201 and 203 look up.
				notifier.notifications.put(entry.hashKey, notification);
				notifier.notificationManager.notify((int) id, notification);
				for (TransferListener listener : notifier.listeners) {
					listener.onStatus(entry, 0);
				}
				break;
			}

			case 300:
				// Status 300 is a cancelled task: it is released through the notifier and
				// listeners see 100 as the final progress.
				service.releaseTask((CacheEntry)msg.obj, true);
				for (TransferListener listener : service.listeners) {
					listener.onStatus((CacheEntry)msg.obj, 100);
				}
				break;

			case 301:
			case 302:
			case 400:
			case 401:
			case 402:
			case 403:
			case 404:
			case 405:
			case 406:
			case 407:
			case 408:
			case 409:
			case 412:
			case 413:
			case 415:
			case 416:
			case 417:
			case 418:
				// Each error status is passed unchanged to onDownloadError as its code, and only
				// when the message carries the task.
				if (msg.obj != null)
					service.onDownloadError((CacheEntry)msg.obj, msg.what);
				break;

			default:
				return false;

		} // end of switch on message types

		return true;
	}

	public boolean isNetworkAvailable() {
		// Returns false when there is no ConnectivityManager or no active network, and otherwise
		// the active network's connected state.
		ConnectivityManager connectivityManager
				= (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		return connectivityManager != null
				&& connectivityManager.getActiveNetworkInfo() != null
				&& connectivityManager.getActiveNetworkInfo().isConnected();
	}

	/**
	 * Selects a decoder from the response's content-encoding header, whose name and accepted
	 * values come from LocaleStrings. The header is looked up as given and then in lower case; a
	 * deflate value gets an InflaterInputStream, a gzip value a GZIPInputStream, and anything else
	 * the raw stream.
	 */
	public static InputStream wrapResponseStream(DownloadManager manager, HttpURLConnection connection, InputStream is) throws Exception{
		InputStream inputStream = null;


		String acceptedContentEncoding = LocaleStrings.getInstance().contentEncodingHeader;
		String contentEncoding = connection.getHeaderField(acceptedContentEncoding);

		if (contentEncoding == null)
			contentEncoding = connection.getHeaderField(acceptedContentEncoding.toLowerCase());


		if (contentEncoding != null && contentEncoding.equals(LocaleStrings.getInstance().deflateEncoding)) {
			inputStream = new InflaterInputStream(connection.getInputStream());
		} else if (contentEncoding != null && contentEncoding.equals(LocaleStrings.getInstance().gzipEncoding)){
			inputStream = new GZIPInputStream(connection.getInputStream());
		} else {
			inputStream = connection.getInputStream();
		}

		return inputStream;

	}

	/**
	 * Runs tasks one at a time in run. Per-task fields are reset in releaseResources after each
	 * task, and buffer is reallocated on the next task.
	 */
	public class DownloadWorker extends Thread {

		/**
		 * Holds up to FILE_BUFFER_SIZE bytes of read but not yet written data; bufferOffset in run
		 * tracks how much is filled.
		 */
		public byte[] buffer;

		final private int FILE_BUFFER_SIZE = 8192;
		public boolean cancelled = false;
		public CacheEntry task = null;
		public BufferedInputStream input = null;
		public HttpClient httpClient;
		public File outputFile = null;
		public File partFile;
		public OutputStream output = null;
		public int index;
		public boolean paused = false;
		/**
		 * When this equals the running task's hash key, the copy loop ends the task with status
		 * 300. run resets it to 0 for each new task.
		 */
		public long cancelledTaskId = 0;
		/**
		 * 200 means keep going; each later stage in run runs only while it is still 200, and the
		 * final value becomes the message code.
		 */
		public int status = 200;
		/**
		 * Counts bytes read including those still in buffer, while rangeStart counts bytes written
		 * to output and is the offset used to resume.
		 */
		public long downloaded = 0;
		public long rangeStart = 0;
		public long startTime = 0, lastNotify = 0, elapsed = 0;
		public String log;

		/**
		 * The exception handler reports status 409 for the current task and releases its
		 * resources. It then starts a new worker on the same index, so the pool stays at four.
		 */
		public DownloadWorker(int index) {
			this.setPriority(Thread.MAX_PRIORITY);
			this.index = index;
			this.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(Thread thread, Throwable e) {
					status = 409;
					handler.obtainMessage(409, task).sendToTarget();
					releaseResources();

					// replace the dead worker with a fresh one on the same slot
					if (thread instanceof DownloadWorker ) {
						thread.interrupt();
						DownloadWorker thr = new DownloadWorker(((DownloadWorker) thread).index);
						workers[thr.index] = thr;
						thr.start();
					}

				}
			});
			task=null;


		}

		/**
		 * Retries up to 30 times while the length header is missing, unparsable or below 2000,
		 * waiting 1000 ms after each missing length. A short body is read whole into
		 * alternateSource as text. Returns the last length with input wrapped when a stream
		 * remains, and -1 otherwise.
		 */
		public final long download(CacheEntry cacheEntry){
			long contentLength = 0;
			InputStream in = null;
			int counter=0;
			log="";
			do{
				counter++;
				HttpURLConnection connection = null;

				try {
					URL url = new URL(cacheEntry.resolvePath().toString());
					connection = (HttpURLConnection) url.openConnection();
					String headerName = LocaleStrings.getInstance().contentLengthHeader;
					String contentLengthHeader = connection.getHeaderField(headerName);

					if (contentLengthHeader == null)
						contentLengthHeader = connection.getHeaderField(headerName.toLowerCase());

					try {
						contentLength = Long.parseLong(contentLengthHeader);
					} catch (Exception e) {

						// Waits on this worker's monitor, so notifyWaiter can end the 1000 ms
						// pause early.
						synchronized (this){
							try{this.wait(1000);

						}catch (Exception er){

							}
						}
						if (counter >= 30)
						   throw e;
						else {
							connection.disconnect();
							// In a do-while, continue jumps to the loop condition, so the attempt
							// counter still limits the retries.
							continue;
						}
					}


					in = wrapResponseStream(DownloadManager.this, connection, in);

					// a short body holds an alternate link instead of the audio data
					if (contentLength < 2000){
						String data = "";
						while (true){
							int r = in.read();
							if (r < 0) break;
							// Each byte becomes one char, which suits a link made of single-byte
							// characters.
							data+=(char)r;
						}

						cacheEntry.alternateSource = data;

						try{
							in.close();
							in=null;
						}catch (Exception e){
						}

					}
					log+=counter+":";



				} catch (Exception e) {
					try {
						log +=connection.getResponseCode()+" : "+connection.getResponseMessage()+"\n";
					} catch (Exception ex){

					}
					log+=(e.getClass().getSimpleName() + "  :  "+e.getMessage()+"\n");
					log+="link : "+cacheEntry.resolvePath()+"\n";
					log +=" headerName : "+LocaleStrings.getInstance().contentLengthHeader;

					if (connection != null) {
						Map<String, List<String>> headers =
								connection.getHeaderFields();
						log += "HEADERS : " + headers;
					}

					try {

						in.close();
						in = null;
					} catch (Exception closeError){

					}

					break;

				} finally{
					log +=" COUNTER "+counter;
				}


			}while (contentLength < 2000 && counter < 30);

			if (in != null)
			   input = new BufferedInputStream(in);
			else
				contentLength = -1;

			log += "  COUNTER : " + counter + "\n";
			return contentLength;

		}

		public final boolean isStorageMounted() {
			return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

		}

		/**
		 * Wakes a wait on this worker's monitor: the pause after a SocketException in run, or a
		 * retry wait in download.
		 */
		public void notifyWaiter() {

			synchronized (this) {
				this.notify();
			}

		}

		@Override
		public void interrupt() {
			super.interrupt();

			if (task != null){
				LockManager lockManager = LockManager.getInstance();
				long id = task.hashKey;
				try {
					lockManager.heldIds.remove(Long.valueOf(id));
					lockManager.heldIds.isEmpty();
				} catch (Throwable ignored) {
				}
			}

		}

		@Override
		public void run() {

			cancelled = false;
			String path = null;
			long contentLength = -1;
			long totalLength = -1;
			File destDir = null;
			Uri resultUri = null;

			while (!this.isInterrupted()){

					try {

						task = queue.take();

					}catch (InterruptedException e){

						if (!this.isInterrupted())
							try {
								task = queue.take();
							}catch (InterruptedException ie){
							}

					} finally {
						// The setup runs in finally, so it also runs after an interrupted take; a
						// null task gets status 400 and no download.
						if (task != null) {

						startTime = 0;
						lastNotify = 0;
						elapsed = 0;
						// a cancel of an earlier task with the same key does not stop this one
						cancelledTaskId = 0;

						// Registers the task's key with LockManager; releaseResources and
						// interrupt remove it from heldIds again.
						LockManager.getInstance().acquireLocks(task.getHashKey());

						PreferenceStore ps = PreferenceStore.getInstance();
						path = ps.getDirectory("d_path");

						if (!StorageUtils.isScopedStorage()) {

							destDir = new File(path);

							if (!destDir.exists()) {

								// An internal path is created directly. Otherwise, when the folder
								// tree setting changed, the path is walked upward until an
								// existing document folder is found. For a missing .../Music/Songs
								// with .../Music present, Songs is created there; only that one
								// level is created.
								if (StorageUtils.isInternalPath(path)) {
									destDir.mkdirs();
								} else if (ps.isTreeChanged()) {
									// walk up the path until an existing document folder is found
									try {
										do {
											String folderName = MediaFileResolver.getFileName(path, null);
											path = MediaFileResolver.getDirectory(path);
											DocumentFile parentFolder = StorageUtils.getDocumentFile(path);
											if (parentFolder != null && parentFolder.exists()) {
												parentFolder.createDirectory(folderName);
												break;
											}
										} while (path.contains("storage"));
									}catch (Exception e){
										e.printStackTrace();
									}

								}
							}
						}
						} else
							status = 400;


					}


					try {
						if (!isNetworkAvailable())
							status = 401;
					} catch (Exception e) {
						status = 401;
					}

					if (status == 200) {

						if (buffer == null) {
							buffer = new byte[FILE_BUFFER_SIZE];
						}

						try {

							// The first request starts at byte 0; on success both counters start
							// from zero and totalLength is the whole length.
							contentLength = fetchRange(0);
							if (status == 200) {
								rangeStart = 0;
								downloaded = 0;
								totalLength = contentLength;
							}

						} catch (Exception e) {
							e.printStackTrace();
							status = 404;
						}


					}


					if (status == 200) {
						StorageLocator storageLocator = StorageLocator.getInstance();
						StorageLocator.StorageStats rootStatFs;

						// Stats 2 are used for paths on external storage and stats 1 for the rest.
						if (storageLocator.isExternalReadable() && path.startsWith(storageLocator.getExternalPath()))
							rootStatFs = storageLocator.getStats(2);
						else
							rootStatFs = storageLocator.getStats(1);

						// keep at least 10 MB free beyond the download size
						if (rootStatFs.bytes <= 10485760 + contentLength){

							status = 301;
						}



					}

					if (status == 200) {

						if (path.endsWith (AppConstants.getInstance().pathSeparator))
							path = path.substring(0, path.length()-1);

						boolean fileWriteable;

						if (!StorageUtils.isScopedStorage()) {
							try {
								if (destDir == null)
									destDir = new File(path);

								fileWriteable = destDir.canWrite();

							} catch (Exception e) {
								e.printStackTrace();
								fileWriteable = false;
							}

						} else {
							// Scoped storage never writes to a File path here. Convertible sources
							// go to the app files folder, and the rest go through MediaStoreFiles.
							fileWriteable = false;
						}

						// Names without an mp3, webm or wma ending get the task's cacheSubdir
						// appended.
						String fname = MediaStoreFiles.fileName(task.getArtist(), path);
						if (!fname.endsWith(AppConstants.getInstance().mp3Extension) && !fname.endsWith(AppConstants.getInstance().webmExtension) && !fname.endsWith(AppConstants.getInstance().wmaExtension))
							fname += this.task.cacheSubdir;

						// Scoped tasks whose index is not 1, 3, 5 or 8 write straight into a
						// pending MediaStore item, whose Uri is published when the copy completes.
						if (StorageUtils.isScopedStorage() &&
								this.task.index != 1 &&
								this.task.index != 3 &&
								this.task.index != 5 &&
								this.task.index != 8) {
							Pair<Uri, OutputStream> uriOutputStreamPair = MediaStoreFiles.insertPending(path, fname, task.mediaType);

							resultUri = uriOutputStreamPair.first;

							output = uriOutputStreamPair.second;

						} else if (!fileWriteable && !StorageUtils.isScopedStorage()) {

							// A folder that File cannot write goes through the document tree: 415
							// folder missing, 416 not writable, 418 file not created, 417 stream
							// not opened.
							DocumentFile folder = StorageUtils.getDocumentFile(path);
							if (folder != null && folder.exists()) {


								if (folder.canWrite()) {

									DocumentFile file = folder.createFile(AppConstants.getInstance().mp3MimeType, fname);
									if (file != null) {
										try {
											output = app.getContentResolver().openOutputStream(file.getUri());
										} catch (Exception e) {
											e.printStackTrace();
											status = 417;
										}
									} else {
										status = 418;
									}
								} else {
									status = 416;
								}
							} else {
								status = 415;
							}

						} else {
							// Direct files go to the app files folder on scoped storage (the
							// sources converted later) and to the chosen folder otherwise.
							File outputDir = new File(StorageUtils.isScopedStorage() ? app.getFilesDir().getPath() : path);

							if (!outputDir.exists()) {
								outputDir.mkdirs();
							}

							outputFile = new File(outputDir, fname);

							try {
								if (!outputFile.exists()) {
									outputFile.createNewFile();

								}
							} catch (Exception ex) {

							}


							try {

								output = new FileOutputStream(outputFile, false);

							} catch (Exception openError) {
								openError.printStackTrace();

								// On an open failure, the half-made file is removed and the folder
								// recreated. An EINVAL message retries with a random mp3 name, and
								// any other message retries in destDir. A final failure gives 406
								// while storage is mounted and 302 otherwise.
								try {
									if (outputFile.exists())
										outputFile.delete();
								} catch (Exception ex) {
								}

								String message = openError.getMessage();

								try {
									outputDir = new File(path);

									if (!outputDir.exists())
										outputDir.mkdirs();
								} catch (Exception e) {
								}

								if (message != null) {

									if (message.contains("EINVAL")) {
										try {
											fname = "autogenereated_file_name" + (new Random()).nextInt(Integer.MAX_VALUE) + AppConstants.getInstance().mp3Extension;

											outputFile = new File(outputDir, fname);

											try {
												if (!outputFile.exists())
													outputFile.createNewFile();

											} catch (Exception err) {
											}

											output = new FileOutputStream(outputFile, false);
										} catch (Exception retryError) {
											status = isStorageMounted() ? 406 : 302;
											new StatsClient().logEvent(35, "1 e:"+openError.getClass().getSimpleName() +" message:"+openError.getMessage()+"  status "+status+"   path "+outputFile.getAbsolutePath());
										}
									} else {
										try {
											if (outputFile.exists())
												outputFile.delete();
										} catch (Exception ef) {
										}

										try {
											outputFile = new File(destDir, fname);
											output = new FileOutputStream(outputFile, false);
										}catch (Exception retryError){
											retryError.printStackTrace();
											this.task.errorMessage = retryError.getMessage();
											status = isStorageMounted() ? 406 : 302;
											new StatsClient().logEvent(34, "3 e:"+openError.getClass().getSimpleName() +" message:"+openError.getMessage()+"  status "+status+"   path "+outputFile.getAbsolutePath());
										}


									}

								} else {
									status = isStorageMounted() ? 406 : 302;
								}
							}

						}


					if (status == 200) {

						if (output != null) {

							// startTime is set only once an output is open, so elapsed time in
							// progress messages excludes the setup steps.
							startTime = System.currentTimeMillis();

							handler.obtainMessage(204, task).sendToTarget();

						} else
							status = 406;
					}


					// Number of bytes in buffer not yet written to output.
					int bufferOffset = 0;


					while (!this.isInterrupted() && status == 200) {

						int numRead = -1;

						try {

							// Reads only into the buffer's free tail, so one block fills from
							// several short reads before it is written.
							numRead = input.read(buffer, bufferOffset, FILE_BUFFER_SIZE -  bufferOffset);

							if (numRead != -1) {
								downloaded += numRead;
							}


							// stream ended early: resume from the last written position
							if (numRead == -1 && (downloaded < totalLength*0.999 && totalLength > (2*1024))) {
								contentLength = fetchRange(rangeStart);

								// A resume drops the unwritten bytes in buffer: downloaded goes
								// back to rangeStart and bufferOffset to 0. The new request starts
								// at rangeStart, so nothing is lost or doubled. With totalLength
								// 1,000,000, a stream ending below 999,000 read bytes is resumed.
								if (status == 200){
									totalLength = rangeStart + contentLength;
									bufferOffset = 0;
									downloaded = rangeStart;

									continue;
								} else
									break;
							}

							if (paused) {
								paused = false;
							}

						}catch (SocketException e){
							e.printStackTrace();
								// cancelledTaskId equal to this task's key marks it as cancelled, and
								// that case is handled after the catch. Source kind 3 cannot be
								// resumed (fetchRange throws for a nonzero offset), so a socket
								// error ends it with 401.
								if(cancelledTaskId != this.task.getHashKey()) {
									if (this.task.getKind() == 3){
										status = 401;
									}else {
										// wait until the worker is notified to go on
										paused = true;
										// The first wait lasts until notifyWaiter is called and
										// the second adds up to 3000 ms; paused then makes the
										// check below resume from rangeStart unless cancelled was
										// set.
										try {
											synchronized (this) {
												this.wait();
												this.wait(3000);

											}
										} catch (Exception ew) {
										} finally {
											if (this.cancelled)
												status = 412;
										}
									}
								}


						} catch (SocketTimeoutException e){
							e.printStackTrace();
							try {
								// A timeout gets one more read of the same stream; if that read
								// throws, the task ends with 407.
								numRead = input.read(buffer, bufferOffset, FILE_BUFFER_SIZE -  bufferOffset);
								if (numRead != -1) {
									downloaded += numRead;
								}

								if (numRead == -1 && (downloaded < totalLength*0.999 && totalLength > (2*1024))){

									contentLength = fetchRange(rangeStart);

									if (status == 200){
										totalLength = rangeStart + contentLength;
										bufferOffset = 0;
										downloaded = rangeStart;

										continue;
									} else
										break;
								}
							} catch (IOException ioException) {
								status = 407;
								ioException.printStackTrace();
							}


						}
						catch (Exception e){

							e.printStackTrace();
							try {
                                // Only a message containing "unexpected end of stream" resumes
                                // through fetchRange; other errors, or a failed resume, leave
                                // status 407.
                                if (e.getLocalizedMessage().contains("unexpected end of stream")) {

                                    contentLength = fetchRange(rangeStart);

                                    if (status == 200) {
                                        bufferOffset = 0;
                                        downloaded = rangeStart;
                                        totalLength = rangeStart + contentLength;
                                        continue;
                                    }
                                }
                            }catch (Exception ex){
                                ex.printStackTrace();
                                status = 407;
                            }

							status = 407;

						}


							// Cancellation is checked after every read, so a matching
							// cancelledTaskId stops the task within one read.
							if (cancelledTaskId == this.task.getHashKey())
							{
								status = 300;
								downloaded=0;
								rangeStart=0;

								break;

							} else {
								if (paused) {
									try {
										if (cancelled) {
											status = 412;
										}
									} catch (Exception e) {
										status = 405;
									}
									if (status == 200) {
										// The failed stream is not read again: a new request
										// resumes from the last written byte.
										try {
											// A paused task resumes with a new range request from
											// rangeStart, and a throwing request gives 413.
											contentLength = fetchRange(rangeStart);
										} catch (Exception e) {
											status = 413;
										}
										if (status == 200) {
											totalLength = rangeStart + contentLength;
											bufferOffset = 0;
											downloaded = rangeStart;

											continue;
										}
									}
								}

								if (status == 200) {

									// At end of stream the partly filled buffer is written out
									// first. Status 203 then ends the loop and is the saved
									// message sent to the handler. A failed write ends it with
									// 301 when no space is left, and 408 otherwise.
									if (numRead < 0 && !paused) {
										try{output.write(buffer, 0, bufferOffset);

											// After the final write every read byte is on disk, so
											// rangeStart equals downloaded.
											rangeStart = downloaded;
										}catch (Exception er){
											status = "No space left on device".equals(er.getMessage()) ? 301 : 408;
											break;
										}
										String savedPath = path.endsWith(AppConstants.getInstance().pathSeparator) ? path + fname :
												path + AppConstants.getInstance().pathSeparator + fname;

										Object pathToBeSaved = savedPath;

										// Status 203 ends the loop after this pass and becomes the
										// saved message for handleMessage.
										status = 203;


										if (this.task.index != 1 &&
												this.task.index != 3 &&
												this.task.index != 5 &&
												this.task.index != 8) {

											// On scoped storage the recorded path is the
											// MediaStore Uri, which publish then makes visible.
											if (StorageUtils.isScopedStorage()) {
												pathToBeSaved = resultUri;
											}

											this.task.setFilePath(String.valueOf(pathToBeSaved));

											if (StorageUtils.isScopedStorage()) {
												MediaStoreFiles.publish(resultUri);
											}

										} else {
											// these sources are converted to mp3 after the download
											ProbeResult res = null;
											boolean converted = false;
											try {
												AudioConverter audioConverter = new AudioConverter();

												audioConverter.setFFmpegCallback(new ProgressMessage());
												audioConverter.removeOriginalFileAfterConversion(true);
												audioConverter.setFormat();

												audioConverter.setMP3EncoderLib(Mp3Encoder.libraryName(1));
												audioConverter.setOutputFolder(MediaFileResolver.getDirectory(savedPath));
												// The mp3 name is built from the task's artist field
												// with a webm ending swapped for mp3, in the folder
												// of savedPath.
												audioConverter.setOutputFilename(this.task.getArtist().replace(AppConstants.getInstance().webmExtension, AppConstants.getInstance().mp3Extension));

												audioConverter.setTrack(task);

												// The converter is told to delete outputFile after
												// converting, which is why the code below checks the
												// converted file before relying on it.
												res = audioConverter.convert(outputFile);
												converted = true;

											} catch (Exception conversionError) {
												// When conversion throws, the downloaded file itself
												// becomes the result. On scoped storage it is first
												// copied through MediaStoreFiles.insertCopy. A cancelled task gets 300
												// instead.
												if (cancelledTaskId != this.task.getHashKey()) {
													if (StorageUtils.isScopedStorage()) {
														try {
															resultUri = MediaStoreFiles.insertCopy(path, fname, this.task.mediaType, new FileInputStream(outputFile));
															this.task.setFilePath(String.valueOf(resultUri));
														} catch (FileNotFoundException fnf) {
															fnf.printStackTrace();
														}
													} else {
														this.task.setFilePath(outputFile.getAbsolutePath());
													}
												} else
													status = 300;

											} catch (Error conversionError) {
												if (cancelledTaskId != this.task.getHashKey()) {
													if (StorageUtils.isScopedStorage()) {
														try {
															Uri savedUri = MediaStoreFiles.insertCopy(path, fname, this.task.mediaType, new FileInputStream(outputFile));
															this.task.setFilePath(String.valueOf(savedUri));
														} catch (FileNotFoundException fnf) {
															fnf.printStackTrace();
														}
													} else {
														this.task.setFilePath(outputFile.getAbsolutePath());
													}
												} else
													status = 300;
												throw conversionError;
											}

											if (converted) {
												if (cancelledTaskId != this.task.getHashKey()) {


													if (StorageUtils.isScopedStorage()) {

														if (res != null) {

															// A positive res.index means the converter produced
															// a file, and res.label is used as its path or Uri;
															// otherwise the downloaded file is copied into
															// MediaStore as is.
															if (res.index > 0) {
																this.task.setFilePath(res.label);

															} else {

																try {
																	resultUri = MediaStoreFiles.insertCopy(path, fname, this.task.mediaType, new FileInputStream(outputFile));
																	this.task.setFilePath(String.valueOf(resultUri));

																} catch (FileNotFoundException fnf) {

																	fnf.printStackTrace();

																}
															}

														} else {

															try {
																resultUri = MediaStoreFiles.insertCopy(path, fname, this.task.mediaType, new FileInputStream(outputFile));
																this.task.setFilePath(String.valueOf(resultUri));
															} catch (FileNotFoundException fnf) {
																fnf.printStackTrace();

															}
														}

													} else {

														if (res != null) {

															if (res.index > 0){

																this.task.setFilePath(res.label);

																// fall back to the downloaded file when the converted one is missing or too small
																try {
																	File encoded = new File(this.task.getFilePath());
																	// A converted file of 5000 bytes or less, or one
																	// that cannot be checked, is replaced by the
																	// downloaded file as the result.
																	if (encoded.exists() && encoded.length() > 5000) {

																	} else {
																		this.task.setFilePath(outputFile.getAbsolutePath());
																	}
																} catch (Exception ex) {
																	this.task.setFilePath(outputFile.getAbsolutePath());

																}

															} else {
																this.task.setFilePath(StorageUtils.isScopedStorage() ? String.valueOf(resultUri) : String.valueOf(pathToBeSaved));

															}

														} else {
															this.task.setFilePath(outputFile.getAbsolutePath());
														}

													}
												} else
													status = 300;
											}


										}

										// Deletes the file named by the task's key in the app
										// cache subfolder from AppConstants, and ignores any
										// failure.
										try {
											File file = CustomApplication.getInstance().getCacheDir();

											if (file != null) {

												File converter = new File(file.getAbsolutePath() + AppConstants.getInstance().cacheDirName);

												if (converter.exists() && converter.isDirectory()) {

													File cacheFile = new File(converter, this.task.key);
													if (cacheFile.exists()) {
														cacheFile.delete();
													}
												}
											}
										} catch (Exception ex) {
										}

									}

									// A paused pass read nothing into buffer, so the offset stays
									// put.
									if (!paused)
										bufferOffset += numRead;


									// A full 8192-byte block is written at once. After three
									// blocks, rangeStart is 24576. No space gives 301, and another
									// write error gets one retry before 408.
									if (bufferOffset == FILE_BUFFER_SIZE) {
										try {

											output.write(buffer);
										}catch (IOException e){
											 e.printStackTrace();
											 if ("No space left on device".equals(e.getMessage()))
											 	status = 301;
											 else{
												 try{
													 output.write(buffer);
												 }catch (IOException ioException){
												   status = 408;
												 }
											 }
										}

										rangeStart = downloaded;
										bufferOffset = 0;

									}


								}


								elapsed = System.currentTimeMillis() - startTime;

								// At least 1701 ms must pass between progress messages. They
								// report rangeStart, the bytes on disk, with the hash key cast to
								// int as arg1 for the notification lookup.
								if ((elapsed - lastNotify) >= 1701) {
									lastNotify = elapsed;


									ProgressInfo pri = new ProgressInfo();
									pri.totalBytes = totalLength;
									pri.elapsedMillis = elapsed;
									pri.bytesDownloaded = rangeStart;
									pri.task = task;



									handler.obtainMessage(201,
											 (int) task.getHashKey(),
											 0,
											 pri).sendToTarget();
								}


							}

					} //end of while loop


                // Every ending other than 203 records the intended path on the task, so error
                // handling sees where the file would have gone.
                if (status != 203) {

                    String savedPath = path.endsWith(AppConstants.getInstance().pathSeparator) ? path + fname :
                            path + AppConstants.getInstance().pathSeparator + fname;

                    this.task.setFilePath(savedPath);

                }
					}

					if (input != null) {
						try {
							httpClient.close();
						} catch (Exception ex) {

						}
					}


					if (output != null) {
						try {
							output.close();
							output = null;
						} catch (Exception ex) {
						}
					}


					// The final status is the message code. 203 saved, 300 cancelled and the error
					// codes each have a case in handleMessage, while a 200 left by an interrupt is
					// not handled there.
					handler.obtainMessage(status, this.task).sendToTarget();



					this.releaseResources();
					destDir = null;


				}

		}

		/**
		 * Opens input at byte offset from, sets status, and returns the length of what remains.
		 * Kind 3 sources cannot resume and throw for a nonzero offset. A task path starting with
		 * the path separator is read from disk, and its file length is returned.
		 */
		public final long fetchRange(long from) throws IOException {
			long contentLength = 0;
			if (from > 0 && task != null && task.kind == 3){
			     throw new IOException();
			}

			String dLink = task.resolvePath();

			// a local path is read straight from disk
			if (dLink != null && dLink.startsWith(AppConstants.getInstance().pathSeparator)){

				partFile = new File(dLink);
				this.input = new BufferedInputStream(new FileInputStream(partFile));
				return partFile.length();
			}


			httpClient = new HttpClient(40000, 90000);
			httpClient.setRequest(new HttpClient.HttpHeader(HttpClient.GET, dLink));
			// The Range header asks for everything from the offset onward, so the returned length
			// is the remainder and run adds rangeStart for the total.
			httpClient.addHeader("Range", "bytes=" + from + "-");

			try {
				httpClient.execute();

				status = 200;

			} catch (Exception x) {

				x.printStackTrace();
				// A failed request gives 412 at offset 0 and 413 on a resume.
				status = from == 0 ? 412 : 413;
			}


				if (status == 200) {
					contentLength = httpClient.getContentLength();
					// Index 1 sources with a body under 700 bytes go through download, which
					// follows the alternate link. A result under 2000 ends with 402.
					if (contentLength < 700 && task.index == 1){
						long length = download(task);
						if (length < 2000)
							status = 402;
						return length;
					}

					if (input!= null){
						try{
						input.close();
						}catch (Exception closeError){
							closeError.printStackTrace();
						}
					}


				// A body of 1 to 699 bytes is not taken as audio. The request is repeated once
				// from task.resolvePath() without a Range header; a still-short body gives 402 and
				// clears alternateSource.
				if (contentLength < 700 && contentLength > 0) {

					try {
						httpClient.close();
					} catch (Exception ex) {

					}

						if (status == 200) {

							httpClient.setRequest(new HttpClient.HttpHeader(HttpClient.GET, task.resolvePath()));

							try {
								httpClient.execute();
							} catch (ConnectException connectError) {
								connectError.printStackTrace();
								status = from != 0 ? 413 : 412;


							}

							contentLength = httpClient.getContentLength();

							if (contentLength < 700 && contentLength > 0) {
								status = 402;
								if (task != null)
									task.alternateSource = null;
							} else {

								this.input = new BufferedInputStream(httpClient.getInputStream());
								status = 200;

							}
						}

					} else {

						status = 200;
						this.input = new BufferedInputStream(httpClient.getInputStream());
					}

					if (status == 200) {
						// After a successful open, downloaded is aligned with rangeStart, the
						// offset the stream now starts from.
						this.downloaded = rangeStart;
					}

			}

			return contentLength;
		}

		/**
		 * Drops the task lock and per-task state, and closes output when it is still open (a worker
		 * that died).
		 */
		public final void releaseResources() {
			if (task != null) {
				LockManager lockManager = LockManager.getInstance();
				long id = task.hashKey;
				try {
					lockManager.heldIds.remove(Long.valueOf(id));
					lockManager.heldIds.isEmpty();
				} catch (Throwable ignored) {
				}
			}




			downloaded=0;
			rangeStart=0;
			// Status is set back to 200 after run has already posted the final one, so the next
			// task starts clean.
			status = 200;
			try {
				if (input != null) {
					input.close();
					input = null;
				}
				httpClient.close();
				httpClient = null;

			} catch (Exception e) {
				e.printStackTrace();
			}
				try {
					if (output != null)
						output.close();
				} catch (Exception e) {
				}
				output = null;
				// Dropping the buffer and task here is why run checks buffer for null and
				// allocates a new one per task.
				buffer = null;
				task = null;

				System.gc();

		}

		/**
		 * The converter's progress callback: AudioConverter reads the worker from it.
		 */
		public class ProgressMessage implements CodecOption {
			/**
			 * Gives the converter the worker running the conversion, and with it the current
			 * task's state.
			 */
			public DownloadWorker worker = DownloadWorker.this;
		}

	}



	/**
	 * bytesDownloaded carries the written byte count, and elapsedMillis carries milliseconds
	 * since the task started.
	 */
	public class ProgressInfo{

		public long elapsedMillis;
		/**
		 * After a resume this is rangeStart plus the remaining length, so it stays the whole
		 * file's size for the percent in case 201.
		 */
		public long totalBytes;
		public long bytesDownloaded;
		public CacheEntry task;

	}
}
