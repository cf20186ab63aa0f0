/*
 * Serves as the app's Application, storing itself in a static field during onCreate, recording the
 * first-launch time in PreferenceStore once, and binding to MusicService through the inner
 * PlayerConnection. PlayerConnection keeps the service reference handed over by the binder. Its
 * control methods first call isServiceBound, which starts a rebind when that reference is null. A
 * track requested before the connection arrives is held in pendingTrack and played when
 * onServiceConnected fires. The outer class also answers network-state queries and resolves
 * localized strings, preferring the attached activity when one is set.
 */
package com.selnemex.forel.skumbria;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import androidx.multidex.MultiDexApplication;

import app.player.PreferenceStore;
import app.player.engine.PlaybackController;
import app.cache.listener.CacheListener;
import app.cache.model.CacheEntry;
import app.locale.LocaleStrings;
import app.download.worker.NetworkReceiver;
import app.settings.StorageUtils;

import com.selnemex.forel.skumbria.strings.ObfuscatedStrings;

import java.util.HashSet;

/**
 * Класс приложения
 */


@SuppressWarnings("deprecation")
public class CustomApplication extends MultiDexApplication {
	/**
	 * Must be set before any binding, because PlayerConnection.bindService reads this static field
	 * rather than taking a context.
	 */
	public static CustomApplication instance;
	public NetworkReceiver networkReceiver = null;
	public long firstLaunchTime;
	public long lastSeenTime;
	public HashSet<CacheListener> listeners = null;
	public MusicMainActivity activity;
	public PlayerConnection playerConnection;

	public static void bindPlayerFor(final CustomApplication application) {
		application.bindPlayer();
	}

	public static CustomApplication getInstance() {
		return CustomApplication.instance;
	}

	public boolean isNetworkConnected() {
		final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

		// No active network gives false, while a network that is still connecting already counts
		// as connected.
		return (activeNetwork != null) && activeNetwork.isConnectedOrConnecting();
	}

	public final void bindPlayer() {
		PlayerConnection.bindService(playerConnection);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned before bindPlayer below, since the binding path dereferences the static
		// instance.
		CustomApplication.instance = this;

		ObfuscatedStrings.getInstance().init(this);
		PreferenceStore pref = PreferenceStore.getInstance();

		// The default of -1 marks a missing value. On the first run the current millis are stored,
		// and later runs read that stored value back unchanged.
		firstLaunchTime = pref.getLong(pref.fitValue, -1);
		if (firstLaunchTime < 0) {
			firstLaunchTime = System.currentTimeMillis();
			pref.putLong(pref.fitValue, firstLaunchTime);
		}

		playerConnection = new PlayerConnection();
		bindPlayer();
	}

	public MusicMainActivity getActivity() {
		return activity;
	}

	public String getLocalizedString(final int resid) {
		String out = null;
		if (activity != null) {
			out = activity.getLocalizedString(resid);
		} else {
			// Without an activity, the raw resource string is passed through
			// StorageUtils.normalize instead.
			out = StorageUtils.normalize(getString(resid));
		}

		return out;
	}

	public class PlayerConnection {
		public MusicService service;
		public CacheEntry pendingTrack = null;

		/**
		 * The binder is cast to MusicService.LocalBinder, so a different binder type fails with a
		 * ClassCastException.
		 */
		public ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(final ComponentName classname, final IBinder serviceBinder) {
				final MusicService.LocalBinder binder = (MusicService.LocalBinder) serviceBinder;
				service = binder.service;
				if (pendingTrack != null) {
					// The service reference is now set, so playTrack goes straight to the service.
					// Clearing afterwards makes the queued track play only once.
					playTrack(pendingTrack);
					pendingTrack = null;
				}
			}

			@Override
			public void onServiceDisconnected(final ComponentName comp) {
				// Leaving null here makes the next isServiceBound call start a fresh bind.
				service = null;
			}
		};

		public static void bindService(final CustomApplication.PlayerConnection connection) {
			// BIND_AUTO_CREATE creates the service if it is not already running.
			instance.bindService(new Intent(instance, MusicService.class), connection.connection,
					Context.BIND_AUTO_CREATE);
		}

		public int getBufferedPercent() {
			if (!isServiceBound()) {
				return 0;
			}

			CacheEntry entry = service.currentTrack;
			if (entry == null) {
				return -1;
			}

			String path = entry.resolvePath();
			if (path == null) {
				return -1;
			}

			// Paths under prefixText report the engine's buffered percentage, or 0 while not ready; other paths
			// report a fixed 100. Unbound gives 0; no track or path gives -1.
			if (path.startsWith(LocaleStrings.getInstance().prefixText)) {
				PlaybackController player = service.player;
				int position = 0;
				if (player.isEngineReady()) {
					position = player.engine.getBuffered();
				}
				return position;
			} else {
				return 100;
			}
		}

		public CacheEntry getCurrentTrack() {
			if (!isServiceBound()) {
				return null;
			}

			return service.currentTrack;
		}

		public boolean isPlaying() {
			if (!isServiceBound()) {
				return false;
			}

			return service.isPlaying();
		}

		public boolean isLoading() {
			if (!isServiceBound()) {
				return false;
			}

			return service.isLoading();
		}

		public void pause() {
			if (!isServiceBound()) {
				return;
			}

			if (isPlaying()) {
				service.pause();
			}
		}

		/*
		 * Returns whether the service is bound; starts binding if it is not.
		 */
		public boolean isServiceBound() {
			final boolean isDisconnected = (service == null);
			if (isDisconnected) {
				// Binding completes asynchronously, so this call still returns false and the
				// caller's action is skipped; only playTrack queues its request.
				bindPlayerFor(CustomApplication.this);
			}
			return !isDisconnected;
		}

		public void cancelCurrentTask() {
			if (!isServiceBound()) {
				return;
			}

			MusicService.PlaybackTask task = service.currentTask;
			if (task != null) {
				task.cancel();
			}
		}

		public void playTrack(final CacheEntry entry) {
			if (!isServiceBound()) {
				// Only the latest request is kept, because each call overwrites the previous
				// pending track.
				pendingTrack = entry;
				return;
			}

			long currentKey = -1;
			try {
				// A null currentTrack throws here, and the catch then plays the entry as a new
				// track.
				currentKey = service.currentTrack.hashKey;
			} catch (Exception err) {
				err.printStackTrace();
				service.playTrack(entry);
				return;
			}

			// A playing track that matches the entry is paused, acting as a toggle, while a
			// different entry replaces it. When paused, the same track resumes only if its
			// position lies in (0, duration]. For example, a position of 0 restarts playback from
			// scratch.
			if (service.isPlaying()) {
				if (entry.hashKey == currentKey) {
					service.pause();
				} else {
					service.playTrack(entry);
				}
			} else {
				if (entry.hashKey == currentKey) {
					if (service.getPosition() > 0 &&
							service.getPosition() <= service.getDuration()) {
						service.resume();
					} else {
						service.playTrack(entry);
					}
				} else {
					service.playTrack(entry);
				}
			}
		}

		public void seekTo(final int pos) {
			if (!isServiceBound()) {
				return;
			}

			// A seek is skipped while the service is loading or has no player.
			if (service.isPlaying()) {
				if (!service.isLoading()) {
					PlaybackController player = service.player;
					if (player != null) {
						player.engine.seekTo(pos);
					}
				}
			} else {
				if (!service.isLoading()) {
					PlaybackController player = service.player;
					if (player != null) {
						player.engine.seekTo(pos);
					}
				}
				// Resume runs even when the seek above was skipped.
				service.resume();
			}
		}
	}

}
