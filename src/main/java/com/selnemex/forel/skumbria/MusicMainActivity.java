/*
 * Builds the main screen in onCreate from the source saved in AppPreferences: a search bar with a
 * source picker, a two-column grid of the source's tab names, the track list and a drawer of
 * filter buttons. A tab pick or a submitted query ends in loadSection, which sets currentPage,
 * updates the source and sends a FetchRequest, then swaps the grid for the list. Two listeners are
 * added to process-wide sets in onCreate and removed in onDestroy; they turn player codes and
 * download statuses into row updates posted to the UI thread. handleView and refreshList keep at
 * most one ad row inside the adapter's own list.
 */
package com.selnemex.forel.skumbria;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ads.banner.AdController;
import app.cache.listener.CacheListener;
import app.cache.model.CacheEntry;
import app.cache.model.CacheEntryList;
import app.cache.model.ViewCacheEntry;
import app.config.loader.BaseDialog;
import app.download.worker.DownloadManagerHolder;
import app.download.worker.DownloadNotifier;
import app.download.worker.TransferListener;
import app.feed.source.FeedSource;
import app.feed.source.SourceFactory;
import app.locale.AppPreferences;
import app.locale.FetchRequest;
import app.player.BaseMusicActivity;
import app.player.ConfirmDialogListener;
import app.player.DismissDialogListener;
import app.player.SearchDropdownLayoutListener;
import app.player.SearchListener;
import app.player.SortDialogListener;
import app.player.ViewClickListener;
import app.player.list.DispatchRunnable;
import app.player.list.ItemChangedRunnable;
import app.player.list.LetterAdapter;
import app.player.list.RefreshRunnable;
import app.player.list.RetryRunnable;
import app.player.list.TrackListAdapter;
import app.settings.StorageUtils;

import com.selnemex.forel.skumbria.adapter.DebugRecyclerView;

import java.util.HashSet;

/**
 * Main screen: search bar with the source picker, the grid of the source's tabs, the track list,
 * the filter buttons in the drawer and the two ad holders.
 */
public class MusicMainActivity extends BaseMusicActivity {
    /** Fetch code handed to FetchRequest for a new list; the footer's 11 appends the next page. */
    public static final int FETCH_NEW = 10;

    /**
     * Owns the rows on screen (tracks) and the single ad row (adItem); both listeners look entries
     * up in tracks, so an entry outside it gets no row update.
     */
    public TrackListAdapter trackAdapter;
    public DrawerLayout drawerLayout;
    public LetterAdapter searchModeAdapter;
    public SearchView searchView;
    public DebugRecyclerView trackList;
    /**
     * The tab grid; loadSection hides it and shows the track list in its place.
     */
    public RecyclerView extraSearchHolder;
    public ViewGroup searchBar;
    public LinearLayout filterHolder;
    public Button sourcePicker;
    public TextView hintView;
    public TextView emptyView;
    public TrackInfoPanel trackInfoPanel;
    /**
     * Set together with overlayShown by whoever shows a BaseDialog over the main frame; closing
     * the dialog returns them to null and false, as DialogTest checks.
     */
    public BaseDialog overlayController;
    public boolean overlayShown;
    /**
     * Device RAM in bytes, from ActivityManager.MemoryInfo.totalMem, read once in onCreate.
     */
    public long totalMemory;
    /** Section id of the list on screen; the "load more" footer continues it. */
    public int currentPage = 10001;
    /** Filter button picked in the drawer: mode 1..n of the source's sections. */
    public int filterMode = 1;
    /**
     * Kept in fields so onDestroy can remove exactly the instances that onCreate added to the
     * shared sets.
     */
    public CacheListener cacheListener;
    public TransferListener transferListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The application keeps a pointer to the live activity; onDestroy clears it only while it
        // still points here.
        CustomApplication app = CustomApplication.instance;
        app.activity = this;

        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        totalMemory = memoryInfo.totalMem;

        // The saved index has to be set before getSource, because the tab grid, the picker label
        // and the drawer lock all read the source chosen by it.
        SourceFactory.getInstance().index = AppPreferences.getInstance().selectedSource;
        FeedSource source = SourceFactory.getInstance().getSource();

        drawerLayout = findViewById(R.id.drawer_layout);
        searchBar = findViewById(R.id.search_holder);
        searchView = findViewById(R.id.search_view);
        hintView = findViewById(R.id.hint_view);
        emptyView = findViewById(R.id.empty_view);
        filterHolder = findViewById(R.id.filter_holder);
        trackInfoPanel = new TrackInfoPanel();

        trackList = findViewById(R.id.trackList);
        trackList.setLayoutManager(new LinearLayoutManager(this));
        trackAdapter = new TrackListAdapter(this, new CacheEntryList());
        trackList.setAdapter(trackAdapter);

        extraSearchHolder = findViewById(R.id.tab_grid);
        extraSearchHolder.setLayoutManager(new GridLayoutManager(this, 2));
        // The grid's labels are the source's tab names; onSearchModeSelected reuses these same
        // strings as section text, so tab i loads letters[i] as page i.
        searchModeAdapter = new LetterAdapter(R.layout.letter_item, getLayoutInflater(), source.getTabNames(this));
        extraSearchHolder.setAdapter(searchModeAdapter);

        searchView.setOnQueryTextListener(new SearchListener(this));
        // Watches layout changes of the search bar together with the search field's inner text
        // view, looked up by its platform id.
        searchBar.addOnLayoutChangeListener(new SearchDropdownLayoutListener(this, searchBar,
                (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text)));

        sourcePicker = findViewById(R.id.source_picker);
        sourcePicker.setText(SourceFactory.getInstance().feedSourceNames[SourceFactory.getInstance().index]);
        sourcePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lists every source name with the current index checked; SortDialogListener
                // receives the pick.
                new AlertDialog.Builder(MusicMainActivity.this)
                        .setSingleChoiceItems(SourceFactory.getInstance().feedSourceNames,
                                SourceFactory.getInstance().index, new SortDialogListener(MusicMainActivity.this))
                        .show();
            }
        });
        // A source of kind 4 gets its drawer locked closed, so its filter buttons, though built,
        // can't be reached.
        drawerLayout.setDrawerLockMode(source.getKind() == 4 ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED
                : DrawerLayout.LOCK_MODE_UNLOCKED);
        buildFilterButtons();

        // Player states of the current track reach its row.
        cacheListener = new CacheListener() {
            // Every adapter change is posted with runOnUiThread, so this callback may come from
            // any thread.
            @Override
            public void onLoaded(final CacheEntry entry, int sequenceNumber) {
                // A file error forgets the download, also for a track no longer in the list.
                if (sequenceNumber == -7) {
                    // Posted before the row lookup, so the download is forgotten even when the
                    // entry has left the list; an entry still shown also gets -7 through
                    // ItemChangedRunnable below.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            trackAdapter.removeTrackFromDatabase(entry);
                        }
                    });
                }
                // indexOf compares with equals against the list the adapter holds now; -1 means
                // the entry isn't shown and the update is dropped.
                int index = trackAdapter.tracks.indexOf(entry);
                if (index < 0) return;
                // Code -8 posts a DispatchRunnable; any other code, e.g. 3, reaches
                // ItemChangedRunnable as that row's change payload.
                runOnUiThread(sequenceNumber == -8 ? new DispatchRunnable(trackAdapter, index)
                        : new ItemChangedRunnable(trackAdapter, index, sequenceNumber));
            }
        };
        // The set belongs to the application and may not exist yet on the first start; later
        // activities add to the same set.
        if (app.listeners == null) app.listeners = new HashSet<>();
        app.listeners.add(cacheListener);

        // Download progress (0..99) and the start and end of a download reach the row.
        transferListener = new TransferListener() {
            @Override
            public void onStatus(CacheEntry cacheEntry, int status) {
                // A status for an entry that isn't in the current list is dropped.
                int index = trackAdapter.tracks.indexOf(cacheEntry);
                if (index < 0) return;
                // Status 0 posts a RetryRunnable and 100 or more a RefreshRunnable; values in
                // between, e.g. 42, post an ItemChangedRunnable carrying 42.
                if (status == 0) {
                    runOnUiThread(new RetryRunnable(trackAdapter, index));
                } else if (status >= 100) {
                    runOnUiThread(new RefreshRunnable(trackAdapter, index));
                } else {
                    runOnUiThread(new ItemChangedRunnable(trackAdapter, index, status));
                }
            }
        };
        ((DownloadNotifier) DownloadManagerHolder.getInstance().manager).listeners.add(transferListener);

        adController = new AdController(this);
        // Runs last because it needs trackInfoPanel and trackAdapter; an intent without the track
        // extra changes nothing.
        showDownloadExtras(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When an intent reaches this already running activity it arrives here instead of in
        // onCreate, so a tapped notification is handled either way.
        showDownloadExtras(intent);
    }

    /**
     * Opened from a download notification: shows that track and scrolls to its row.
     */
    public void showDownloadExtras(Intent intent) {
        CacheEntry entry = (CacheEntry) intent.getSerializableExtra("DT");
        if (entry == null) return;
        trackInfoPanel.showTrack(entry);
        // The long is compared with each entry's hashKey and the first match is scrolled to; if
        // nothing matches, including the -1 used when the extra is absent, the list stays where it
        // was.
        long id = intent.getLongExtra("DPID", -1);
        for (int i = 0; i < trackAdapter.tracks.size(); i++) {
            if (trackAdapter.tracks.get(i).hashKey == id) {
                trackList.scrollToPosition(i);
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        CustomApplication app = CustomApplication.instance;
        // Unregistering drops the shared sets' references to this activity, which would otherwise
        // go on receiving row updates after it is gone.
        if (app.listeners != null) app.listeners.remove(cacheListener);
        ((DownloadNotifier) DownloadManagerHolder.getInstance().manager).listeners.remove(transferListener);
        // Clears the application's pointer only if a newer activity hasn't already put itself
        // there.
        if (app.activity == this) app.activity = null;
        super.onDestroy();
    }

    public String getLocalizedString(int resid) {
        // Resource text passes through StorageUtils.normalize before it is shown, e.g. as the
        // permission dialog's message.
        return StorageUtils.normalize(getString(resid));
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * Loads a section of the current source into the list: update, then the fetch off the UI
     * thread.
     */
    public void loadSection(String text, int page) {
        // Stored first, so getCurrentPage and the footer's next-page fetch continue this section.
        currentPage = page;
        FeedSource source = SourceFactory.getInstance().getSource();
        source.update(text, page);
        // Only sends the request; the list arrives later through FetchRequest.deliver with this
        // code, as DownloadTest drives it.
        FetchRequest.getInstance().send(source, FETCH_NEW);
        extraSearchHolder.setVisibility(View.GONE);
        trackList.setVisibility(View.VISIBLE);
    }

    /**
     * A tab of the grid: its name is the section's text.
     */
    public void onSearchModeSelected(int position) {
        // Out-of-range positions are ignored, so letters is never indexed past its ends.
        if (position < 0 || position >= searchModeAdapter.letters.length) return;
        loadSection(searchModeAdapter.letters[position], position);
    }

    /**
     * A submitted query goes to the section of the picked filter; an empty one loads the source's
     * default section.
     */
    public void search(String query) {
        FeedSource source = SourceFactory.getInstance().getSource();
        // Null counts as empty, and surrounding spaces are trimmed, so a query of only spaces also
        // loads the default section.
        String text = query == null ? "" : query.trim();
        searchView.clearFocus();
        // The page comes from source.getLimit: 0 for an empty query, otherwise filterMode, e.g.
        // filter 3 gives getLimit(3).
        loadSection(text, source.getLimit(text.isEmpty() ? 0 : filterMode));
    }

    /**
     * One button per section name of the current source, in the drawer.
     */
    public void buildFilterButtons() {
        // Clears the previous source's buttons so that a rebuild after a source change doesn't
        // stack them.
        filterHolder.removeAllViews();
        String[] names = SourceFactory.getInstance().getSource().getSectionNames(this);
        ViewClickListener listener = new ViewClickListener(this);
        for (int i = 0; i < names.length; i++) {
            Button button = new Button(this);
            // Ids start at 1 to match filterMode: the third name gets id 3, and clicking it sets
            // filterMode to 3 in clearFilterSelection.
            button.setId(i + 1);
            button.setText(names[i]);
            button.setSelected(i + 1 == filterMode);
            button.setOnClickListener(listener);
            filterHolder.addView(button);
        }
    }

    /**
     * Marks the clicked filter button as the only one picked and runs the query again under it.
     */
    public static void clearFilterSelection(MusicMainActivity activity, int viewId) {
        // Every child is visited, so exactly the button whose id equals viewId ends up selected.
        for (int i = 0; i < activity.filterHolder.getChildCount(); i++) {
            View child = activity.filterHolder.getChildAt(i);
            child.setSelected(child.getId() == viewId);
        }
        activity.filterMode = viewId;
        activity.drawerLayout.closeDrawers();
        // The search box's current text is run again under the new filter, so an empty box loads
        // the default section.
        activity.search(activity.searchView.getQuery().toString());
    }

    public static void openAppSettings(MusicMainActivity activity) {
        // Opens this app's page in the system settings, where a refused permission can be granted
        // by hand.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    /**
     * Whether the app may write the music folder. With request set, a missing permission is asked
     * for; once it was refused, a dialog offers the app's settings instead.
     */
    public boolean checkStoragePermission(boolean request) {
        // Below API 23 permissions are granted at install, so no runtime check is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (request) {
            // True once the user has refused before: a dialog whose OK and Cancel go to
            // ConfirmDialogListener and DismissDialogListener; otherwise the system prompt is
            // shown with request code 1.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                new AlertDialog.Builder(this)
                        .setMessage(getLocalizedString(R.string.errro))
                        .setPositiveButton(android.R.string.ok, new ConfirmDialogListener(this))
                        .setNegativeButton(android.R.string.cancel, new DismissDialogListener(this))
                        .show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        }
        // Still false after asking, because the answer comes later; callers have to try again once
        // the permission is granted.
        return false;
    }

    /**
     * The medium rectangle becomes a row of a list longer than five entries: first under the bottom
     * holder, last under the top one, as TrackListAdapter.setTracks places it.
     */
    @Override
    public boolean handleView(View view) {
        // No list, or five tracks or fewer, means no ad row; six tracks become seven rows.
        if (trackAdapter == null || trackAdapter.tracks == null || trackAdapter.tracks.size() <= 5) {
            return false;
        }
        // Any earlier ad row comes out first, so the list never holds two.
        refreshList();
        trackAdapter.adItem = new ViewCacheEntry(view);
        // When getPlayerId is the bottom holder the row goes to index 0; otherwise it is appended
        // after the last track.
        if (getPlayerId() == R.id.advertisingviewholder_bottom) {
            trackAdapter.tracks.add(0, trackAdapter.adItem);
        } else {
            trackAdapter.tracks.add(trackAdapter.adItem);
        }
        // The whole list is refreshed because inserting at index 0 shifts every other row by one.
        trackAdapter.notifyDataSetChanged();
        return true;
    }

    /**
     * Takes the ad row out of the list.
     */
    @Override
    public void refreshList() {
        // With no ad row present nothing happens, so repeated calls are harmless.
        if (trackAdapter == null || trackAdapter.adItem == null) return;
        // Removes the ad row by equality with adItem; the tracks around it keep their order.
        trackAdapter.tracks.remove(trackAdapter.adItem);
        trackAdapter.adItem = null;
        trackAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the playing (or downloading) track in the title bar; null shows the app's name.
     */
    public class TrackInfoPanel {
        public void showTrack(CacheEntry entry) {
            // With an entry, the title is its artist field.
            setTitle(entry == null ? getString(R.string.app) : entry.artist);
        }
    }
}
