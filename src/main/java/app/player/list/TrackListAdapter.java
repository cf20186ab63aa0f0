/*
 * Shows a list of CacheEntry tracks in a RecyclerView, with an optional ad entry placed at one end
 * of the list and an extra row counted by headerCount, which appears as a footer at index
 * tracks.size(). Rows are refreshed in place by integer payloads passed to notifyItemChanged and
 * decoded in TrackViewHolder.applyPayload, which toggles the download views, the load indicators
 * and the seek bar. A Handler loop posts message -100 once a second to push payload -9 to the
 * playing row, and seek bar touches stop and restart that loop. Row taps start playback through
 * the shared player connection, and the download button queues the entry on the download manager.
 */
package app.player.list;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.LongSparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.cache.model.CacheEntry;
import app.cache.model.CacheEntryList;
import app.cache.model.ViewCacheEntry;
import app.download.worker.DownloadManager;
import app.download.worker.DownloadManagerHolder;
import app.download.worker.DownloadNotifier;
import app.feed.source.FeedSource;
import app.feed.source.SourceFactory;
import app.image.cache.ImageLoader;
import app.locale.FetchRequest;
import app.locale.LocaleStrings;
import app.network.stats.Session;
import app.player.BaseMusicActivity;
import app.player.PreferenceStore;
import app.settings.MediaFileResolver;
import app.settings.MessageToast;
import app.settings.MusicDatabase;
import app.settings.StorageUtils;

import com.selnemex.forel.skumbria.CustomApplication;
import com.selnemex.forel.skumbria.CustomApplication.PlayerConnection;
import com.selnemex.forel.skumbria.MusicMainActivity;
import com.selnemex.forel.skumbria.R;
import com.selnemex.forel.skumbria.adapter.DebugRecyclerView;
import com.selnemex.forel.skumbria.view.CircularProgressInteractive;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Adapter positions map one to one onto indices in tracks, so every notify call uses
 * tracks.indexOf. The adapter is also the click listener for whole track rows, which each
 * TrackViewHolder registers in its constructor.
 */
public final  class TrackListAdapter extends RecyclerView.Adapter implements View.OnClickListener {
  /**
   * Ad entry shared across lists. setTracks moves it from the old list into the new one,
   * onCreateViewHolder wraps its view for type 12345, and onClick removes it from the playlist
   * copy.
   */
  public ViewCacheEntry adItem = null;
  public DebugRecyclerView recyclerView;
  /**
   * Stored without copying. setTracks inserts the ad entry into whatever list it is given, and
   * holders read entries from it by adapter position.
   */
  public	CacheEntryList  tracks;
  public int pendingTrackIndex = -1;
  /**
   * Polling loop driven by message -100: while a current track exists and isLoading() is false,
   * it refreshes that track's row with payload -9 and re-posts itself every 1000 ms. It stops when
   * there is no player connection, when isLoading() turns true, or when there is no current
   * track.
   */
  public Handler handler = new Handler(new Handler.Callback() {
    @Override
    public boolean handleMessage(Message message) {
      // Only message -100 is handled. Any other message is still consumed, because the callback
      // always returns true.
      if (message.what == -100) {
        CacheEntry track;
        if (CustomApplication.instance.playerConnection == null)  return true;
        if (CustomApplication.instance.playerConnection.isLoading() == true) return true;

        track = CustomApplication.instance.playerConnection.getCurrentTrack();
        if (track != null) {
          int index;
          index = tracks.indexOf(track);
          if (index >= 0) {
            if(  recyclerView !=null)   {
              // RecyclerView rejects item notifications while it computes a layout, so the change
              // is posted to run after the current layout pass.
              if (recyclerView.isComputingLayout()) {
                recyclerView.post(new Runnable() {
                  @Override
                  public void run() {
                    notifyItemChanged(index, -9 );
                  }
                });
              } else {
                notifyItemChanged(index,-9);
              }
            }
          }
          // The loop re-posts itself whenever a current track exists, even if that track is not in
          // this list. A second sendEmptyMessage(-100) while a message is pending starts a
          // parallel chain. Only removeCallbacksAndMessages(null) clears every pending message.
          handler.sendEmptyMessageDelayed(-100, 1000);
        }
      }
      return true;
    }
  });
  /**
   * Added to the row count only when tracks is non-empty. With 10 tracks and headerCount 1 there
   * are 11 rows, and position 10 gets the footer type.
   */
  public int headerCount=0;
  public MusicMainActivity activity;
  /**
   * The list view can be missing from the activity at this point. In that case onCreateViewHolder
   * takes it from the parent it receives.
   */
  public TrackListAdapter(MusicMainActivity activity, CacheEntryList tracks) {
    this.tracks = tracks;
    this.activity = activity;
    this.recyclerView =  activity.findViewById(R.id.trackList);
  }

  /**
   * Appends a marker to the shared Session log and rebinds every row. Once the log reaches 3072
   * characters, its older half is cut before the next append. For example, a 3080-character log
   * keeps its last 1540 characters and then gains the 15-character entry for marker 1111120.
   */
  public final void appendDebugLog(int marker) {
    if(Session.instance==null) {  Session.instance=new Session(); }
    Session session = Session.instance;
    String entry = "  >>"+marker      +"<<  ";
    if (session.value == null) {
      session.value = entry;
    } else if (session.value.length() < 3072) {
      session.value = session.value + entry;
    } else {
      // keep the log bounded: drop the older half before appending
      session.value = session.value.substring(session.value.length() / 2);
      session.value = session.value + entry;
    }
    super.notifyDataSetChanged();
  }

  /**
   * Deletes the track's stored row from every table whose name contains the helper's prefix,
   * matching uriColumn against resolvePath(). All deletes run in one transaction. It then resets
   * the entry and refreshes its row with payload -5, which reruns updateState only.
   */
  public void removeTrackFromDatabase(CacheEntry track) {
    int i;
      MusicDatabase databaseHelper = new MusicDatabase(activity);
      int trackIndex;
      SQLiteDatabase db = databaseHelper.getReadableDatabase();
      db.beginTransaction();
      ArrayList<String> tableNames;
      tableNames = new ArrayList<>();
      Cursor cursor = null;
      try {
        cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        if (cursor.moveToFirst()) {
          while (cursor.isAfterLast() == false) {
            String tableName = cursor.getString(cursor.getColumnIndex("name"));
            // contains matches the prefix anywhere in the name, not only at its start.
            if (tableName.contains(databaseHelper.tablePrefix)) tableNames.add(tableName);
            cursor.moveToNext();
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        if (cursor != null) cursor.close();
      }
      if (tableNames.size() > 0) {
        for (String tableName : tableNames) {
          int deletedCount = db.delete(tableName, databaseHelper.uriColumn + "=?", new String[]{String.valueOf(track   .resolvePath())});
          // The loop stops at the first table that deleted exactly one row. A table that deleted 0
          // or several rows lets the search go on to the next table.
          if (deletedCount == 1) {
            break;
          }
        }
        // This runs whenever at least one matching table exists, even if nothing was deleted. With
        // priority 5 and no filePath, updateState shows the download button if resolvePath() is
        // non-null.
        track.priority = 5;
        track.filePath = null;
      }
      db.setTransactionSuccessful();
      db.endTransaction();
      db.close();
      trackIndex = tracks.indexOf(track);
      // A track that is no longer in the list gets no row refresh.
      if (trackIndex < 0) return;
      i =trackIndex;

      if (recyclerView != null) {
        if (recyclerView.isComputingLayout()) {
          recyclerView.post(new Runnable() {
            @Override
            public void run() {
              notifyItemChanged(i, -5);
            }
          });
        } else {
          notifyItemChanged(i, -5);
        }
      }
  }

  /**
   * Payload -3 clears every pending handler message, which stops the -100 loop, and hides the
   * row's seek bar.
   */
  public void notifyTrackChanged(CacheEntry track) {
    Thread.currentThread().getName();
    if (track == null) return;
    int index;
    index = tracks.indexOf(track);
    if (index >= 0) {
      notifyItemChanged(index, -3);
    }
  }

  @Override
  public int getItemCount() {
    // A null or empty list yields no rows at all, so the extra row also disappears.
    int size=tracks == null ? 0 : tracks.size();
    return  size != 0 ?   size + headerCount : 0;
  }

  @Override
  public int getItemViewType(int position) {
    final int type;
    type = super.getItemViewType(position);
    // Position tracks.size() lies one past the last entry. It is reachable only when headerCount
    // is at least 1, and it uses footer type 1234.
    if (position == tracks.size()) return 1234;
      // With five or fewer entries no row gets type 12345. A kind-50 entry there is bound by a
      // track holder, whose bind returns early for that kind.
      if (tracks==null || tracks.size() <=5  )  return type;
      // The ad type is given at position 0 for the bottom player id and at the last index for the
      // top one, which are the same slots setTracks inserts adItem into.
      if (activity.getPlayerId() == R.id.advertisingviewholder_bottom && position == 0 &&  tracks. get(position) .kind == 50)
        return 12345; 
      if (activity.getPlayerId() == R.id.advertisingviewholder_top && position == tracks.size()
	  -1 &&  tracks. get(position) .kind == 50 ) return 12345;
    return type;
  }
  /**
   * Drops the extra row and sets headerCount to 0 at once, so any later count, including one
   * triggered by a posted callback, already excludes it.
   */
  public void clearHeaderItems() {
    Thread.currentThread().getName();
    if (headerCount <= 0) return;
    // With no list the removal is reported at position 0.
    if(tracks==null) {
      if (recyclerView.isComputingLayout()) {
        recyclerView.post(new Runnable() {
          @Override
          public void run() {
            notifyItemRemoved(0);
          }
        });
      } else {
        notifyItemRemoved(0);
      }
      return;
    }
    int pos = tracks.size();
    // This is the index of the last row, which is the footer. With 10 tracks and headerCount 1,
    // pos is 10.
    pos = headerCount + pos - 1;
    if (tracks.size() > 0) {
      if (recyclerView.isComputingLayout()) {
        recyclerView.post(new Runnable() {
          @Override
          public void run() {
            // During layout, the posted appendDebugLog ends in notifyDataSetChanged, which rebinds
            // with the reduced count instead of reporting a single removal.
            appendDebugLog(1111120); 
          }
        });
      } else {
        notifyItemRemoved(pos);
      }
    }
    headerCount = 0;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    CacheEntry track;
    BaseViewHolder viewHolder;
    viewHolder = (BaseViewHolder) holder;
    if (position < this.tracks.size()) {
      track = this.tracks.get(position);
      track.position = position;
      viewHolder.bind(track);
    }
  }

  @Override
  public void onClick(View view) {
    // Row taps are ignored with a message while isLoading() reports true.
    if (CustomApplication.instance.playerConnection.isLoading()) {
      MessageToast.makeText(activity, LocaleStrings.getInstance().localeText95, Toast.LENGTH_LONG).show();
    } else {

      CacheEntry  track;
      int cpos;
      // A view that no longer maps to an adapter item gives -1 here, and get then throws.
      cpos = recyclerView.getChildAdapterPosition(view);
      try {
        track = tracks. get(cpos);
      } catch (Exception e) {
        String debugText;
        StringBuilder sb = new StringBuilder();
        sb.append("RRRRRR cpos:");
        sb.append( cpos);
        sb.append("  m l size ");
        sb.append( MediaFileResolver.INSTANCE.songs == null     ? "NULL webSlist" :     ( MediaFileResolver.INSTANCE.songs ).size());
        sb.append("  rv ch count:");
        sb.append(recyclerView.getChildCount());
        debugText = sb.toString();
        CacheEntryList items = MediaFileResolver.INSTANCE.songs;
        // Recovery rebinds the resolver's song list and drops the tap, so nothing plays.
        if (items != null) setTracks(items);
        e.printStackTrace();
        return;
      }
      PlayerConnection connection = CustomApplication.instance.playerConnection;
      // The playlist gets the list without its ad row, so next and previous only reach tracks.
      CacheEntryList tracks = (CacheEntryList) this.tracks.clone();
      tracks.remove(adItem);
      // When the service is not bound, the playlist keeps its old contents, but playTrack is still
      // called.
      if(connection.isServiceBound() ) connection.service.playlist = tracks;
      CustomApplication.instance.playerConnection.playTrack(track);
    }
  }

  /**
   * Payload -56 only reruns updateState and counts as handled, so the download views change
   * without a full rebind. mayDownloadFile calls this after changing an entry's priority.
   */
  public void notifyTrackUpdated(CacheEntry track) {
    {
      Thread.currentThread().getName();
      int idx, n;
      idx = tracks.indexOf(track);
      n=idx;
      if (idx != -1) {
     	if(  recyclerView !=null)   {
         if (recyclerView.isComputingLayout()) {
           recyclerView.post(new Runnable() {
             @Override
             public void run() {
               notifyItemChanged(n, -56);
             }
           });
         } else {
           notifyItemChanged(n,-56);
         }
       }
      }
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
    final MusicMainActivity musicMainActivity;
    final RecyclerView.ViewHolder result;
    if (recyclerView == null) {
      // Falls back to the parent when the activity lookup in the constructor found nothing. The
      // cast assumes the parent is the DebugRecyclerView.
      recyclerView = (DebugRecyclerView)parent;
    }
    if (type == 1234) {
      
     {TextView tv;
       
      musicMainActivity = activity;
      tv = new TextView(musicMainActivity);
      tv.setText(LocaleStrings.getInstance().localeText100);
      tv.setTextColor(activity.getResources().getColor(R.color.colorAccent));
      tv.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimaryDark));
      tv.setTextSize(30);
      tv.setGravity(Gravity.CENTER);
      ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      marginLayoutParams.setMargins(0, 10, 0, 10);
      tv.setPadding(0, 10, 0, 10);
      tv.setLayoutParams(marginLayoutParams);
      tv.setId(-10);
      tv.setTag("FOOT");
     
      result = new FooterViewHolder(tv);
     }
      
      
    } else if (type == 12345)        {

        
        // A missing ad entry or ad view gives an empty RelativeLayout, so the row still has a
        // holder.
        final View  view = adItem == null ? null: adItem.view;
        final RelativeLayout  container;

      container = view ==null? new RelativeLayout(activity) : this.prepareAdLayout(view);
      // The ad view goes into the reused container centered horizontally. The container spans the
      // width and wraps its content.
      if (view != null) {
            RelativeLayout.LayoutParams layoutParams;
          layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
          layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
          container.addView(view, layoutParams);
          container.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        container.setTag("ADV");
        result = new AdViewHolder(container, type);

    } else {
       
      result = new TrackViewHolder(LayoutInflater.from(activity).inflate(R.layout.track_item_layout, parent, false) );
      result.itemView.setTag("CONT");
     
    }
    return result;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
    BaseViewHolder viewHolder;
    viewHolder = (BaseViewHolder) holder;
    if (payloads != null && payloads.size() > 0) {
      Object payload;
      payload = payloads.get(0);
      CacheEntry cacheEntry;
      try {
        // The footer position has no entry, so payload binds for it end here.
        cacheEntry = tracks.get(position);
      } catch (Exception ex) {
        ex.printStackTrace();
        return;
      }
      if (!viewHolder.applyPayload(payload, cacheEntry)) super.onBindViewHolder(holder, position, payloads);

    } else if (position < tracks.size()) {
      CacheEntry cacheEntry;
      cacheEntry = tracks.get(position);
      cacheEntry.position = position;
      viewHolder.bind(cacheEntry);
    }
  }

  /**
   * Keeps one container per ad view in that view's tag and reuses it. Emptying it and detaching it
   * from its old parent lets addView and a new holder take it without a "child already has a
   * parent" error. The cast assumes nothing else tags the ad view.
   */
  public final RelativeLayout prepareAdLayout( View  view) {
    RelativeLayout layout;
    layout = view.getTag() == null ? new RelativeLayout(activity) : (RelativeLayout) view.getTag();
    view.setTag(layout);
    layout. removeAllViews();
    if (layout.getParent() != null) ((ViewGroup) layout.getParent()).removeView(layout);
      return layout;
  }

  /**
   * The ad entry is taken out of the old list before switching. It is then inserted into the new
   * list itself, which is mutated: first for the bottom player id, last for the top one, matching
   * getItemViewType.
   */
  public void setTracks(CacheEntryList  list) {
    int index;
    if (tracks != null) {
      // The ad entry leaves the old list first so that list no longer holds it once it is placed
      // in the new one.
      if( adItem!=null) { 
      	index = tracks.indexOf(adItem);
      	if (index >= 0) {
      		tracks.remove(index);
      		notifyDataSetChanged();
        }
      }
    }
    tracks = list;
    if (adItem != null) {
      if (activity.getPlayerId() == R.id.advertisingviewholder_bottom) {
        // The bottom player id puts the ad entry first and the top id puts it last. Any other id
        // leaves it out of the list.
        tracks.add(0, adItem);
      } else if (activity.getPlayerId() == R.id.advertisingviewholder_top) {
        tracks.add(tracks.size(), adItem);
      }
    } else {
      // Without an ad entry, lists of more than five tracks ask the ad controller for an MREC with
      // a random non-negative seed.
      if (list.size() > 5) {
	  BaseMusicActivity baseMusicActivity;    	
        baseMusicActivity = activity;
        if (baseMusicActivity.adController != null) {
    	      baseMusicActivity.adController.showMrecAd(   baseMusicActivity.random.nextInt(Integer.MAX_VALUE));
        }
      }
    }
    // Starts the per-second refresh of the playing row for the new list.
    handler.sendEmptyMessage(-100);
    notifyDataSetChanged();
  }

  /**
   * Ids follow positions, so an entry's id changes whenever entries move.
   */
  @Override
  public long getItemId(int position) {
    return position;
  }

  /**
   * bind redraws a whole row. applyPayload returns true when it handled a partial update in place,
   * and false makes the adapter fall back to a full bind.
   */
  public abstract class BaseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public BaseViewHolder(View paramView) {
      super(paramView);
    }

    public abstract void bind(CacheEntry paramCacheEntry);

    public abstract boolean applyPayload(Object oChanges, CacheEntry track);
  }

  /**
   * The footer click cancels the player's current task. Only if a network is active does it show
   * the current track in the info panel, update the feed source with the current page, send fetch
   * request 11 and clear the search and hint views.
   */
  public class FooterViewHolder extends BaseViewHolder {
    public FooterViewHolder(View view) {
      super(view);
      view.setOnClickListener(this);
    }

    public void bind(CacheEntry track) {
    }

    public boolean applyPayload(Object oChanges, CacheEntry track) {
      return false;
    }

    @Override
    public void onClick(View v) {
      if (CustomApplication.instance.playerConnection.isLoading()) {
        MessageToast.makeText(activity, LocaleStrings.getInstance().localeText95, Toast.LENGTH_LONG).show();
      } else {

        CustomApplication.instance.playerConnection.cancelCurrentTask();
        // A null active network means no connection, which only produces a toast.
        if (((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo() != null) {
          activity.trackInfoPanel.showTrack(CustomApplication.instance.playerConnection.getCurrentTrack());
          FeedSource source = SourceFactory.getInstance().getSource();
          source.update((String) null, activity.getCurrentPage());
          FetchRequest.getInstance().send(source, 11);
          activity.searchBar.clearFocus();
          ViewGroup group = activity.searchBar;
          group.setFocusable(false);
          View[] views = {activity.hintView, activity.emptyView};
          // The loop count of 2 matches the two views in the array.
          for (int i = 0; i < 2; i++) {
            views[i].setVisibility(View.GONE);
          }
        } else {
          MessageToast.makeText(activity, activity.getLocalizedString(R.string.tooneico_cnnn), Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /**
   * The ad row binds nothing and ignores clicks. Since applyPayload returns false, a payload for
   * this row ends in a full bind that also does nothing.
   */
  public class AdViewHolder extends BaseViewHolder {
    public AdViewHolder(View paramView, int paramInt) {
      super(paramView);
    }
    public void bind(CacheEntry paramCacheEntry) {
    }
    public boolean applyPayload(Object oChanges, CacheEntry track) {
      return false;
    }
    @Override
    public void onClick(View v) {
    }
  }

  /**
   * A track row: artwork, titles and duration, download state views, load indicators and a seek
   * bar for the playing track. The holder listens to the download button and to its own seek bar.
   */
  public class TrackViewHolder extends BaseViewHolder implements SeekBar.OnSeekBarChangeListener {
    public CircularProgressInteractive loadProgress;
    public ProgressBar loadProgressBar;
    public ImageView titleImage;
    public TextView titleText, subtitleText, durationText;
    public View downloadButton
      ,downloadCompleteView;
    public CircularProgressInteractive downloadProgress;
    public ProgressBar prepareProgress;
    public SeekBar seekBar;
    /**
     * Tapping either load indicator cancels the player's current task.
     */
    public View.OnClickListener deferredAction = new View.OnClickListener() {
      public void onClick(View v) {
        CustomApplication.instance.playerConnection.cancelCurrentTask();
      }
    };
    public TrackViewHolder(View view) {
      super(view);
      this.titleImage = view.findViewById(R.id.imTitle);
      this.titleText = view.findViewById(R.id.upper_text);
      this.subtitleText = view.findViewById(R.id.lower_text);
      this.durationText = view.findViewById(R.id.tvDuration);
      this.downloadButton = view.findViewById(R.id.download_track);
      downloadButton.setContentDescription(LocaleStrings.getInstance().localeText99);
      this.downloadCompleteView = view.findViewById(R.id.download_complete);
      this.prepareProgress = view.findViewById(R.id.prepare_download_progress);
      this.downloadProgress = view.findViewById(R.id.download_progress);
      this.seekBar = itemView.findViewById(R.id.trackProgressBar);
      loadProgress = view.findViewById(R.id.load_track_progress_interactive);
      loadProgress.setClickable(true);
      this.loadProgressBar = view.findViewById(R.id.load_track_progress);
      loadProgressBar.setClickable(true);
      // Progress runs in thousandths of the track. Buffered percent is multiplied by 10 to fit the
      // same 0 to 1000 scale.
      seekBar.setMax(1000);
      seekBar.setOnSeekBarChangeListener( this);
      if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        seekBar.getProgressDrawable().setColorFilter(activity.getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);
      }
      // Row taps go to the adapter's onClick. The download button is wired to this holder in bind.
      view.setOnClickListener(TrackListAdapter.this);
    }

    /**
     * Maps track.priority to which download view is visible. It returns true for priorities 1 to 6
     * and false for any other value. An entry counts as downloadable only when it has no filePath
     * and resolvePath() is non-null.
     */
    public final boolean updateState(int state, CacheEntry track) {
      boolean downloadable;
      downloadable = track.filePath == null;
      if (downloadable) {
        downloadable = track.resolvePath() != null;
      }
      
      switch (track.priority) {

      	case 1: 
          downloadProgress.setVisibility(View.VISIBLE);
          downloadCompleteView.setVisibility(View.GONE);
          downloadButton.setVisibility(View.GONE);
          prepareProgress.setVisibility(View.GONE);
          return true; 
       	case 2:
          downloadCompleteView.setVisibility(View.VISIBLE);
          downloadButton.setVisibility(View.GONE);
          prepareProgress.setVisibility(View.GONE);
          downloadProgress.setVisibility(View.GONE);
          return true;
        case 3:
          prepareProgress.setVisibility(View.VISIBLE);
          downloadButton.setVisibility(View.GONE);
          downloadProgress.setVisibility(View.GONE);
          downloadCompleteView.setVisibility(View.GONE);
          return true;

      case 4:
          downloadProgress.setVisibility(View.VISIBLE);
          // With priority 4, a state of 0 leaves an existing non-negative progress alone, so binds
          // do not reset a running download. For example, progress 40 stays at 40 after
          // updateState(0), and updateState(55) sets 55.
          if (!(downloadProgress.getProgress() >= 0 && state == 0)) {
            downloadProgress.progress = state;
            downloadProgress.invalidate();
          }
          downloadCompleteView.setVisibility(View.GONE);
          downloadButton.setVisibility(View.GONE);
          prepareProgress.setVisibility(View.GONE);
          return true;
        
        case 5 :
        case 6 : 
          downloadButton.setVisibility(downloadable ? View.VISIBLE : View.GONE);
          if (downloadable) {
            // Entries with index 8 get a different button background.
            if (track.index == 8)  downloadButton.setBackgroundResource(R.mipmap.ic_save_black_dot);
          }
          // The completed view follows filePath alone, independent of the download button.
          downloadCompleteView.setVisibility(track.filePath == null ? View.GONE : View.VISIBLE);
          prepareProgress.setVisibility(View.GONE);
          downloadProgress.setVisibility(View.GONE);
          return true;        	
        
        default:
          downloadButton.setVisibility(!downloadable ? View.GONE : View.VISIBLE);
          if (downloadable) {
            if (track.index == 8)  downloadButton.setBackgroundResource(R.mipmap.ic_save_black_dot);
          }
          downloadCompleteView.setVisibility(track.filePath == null ? View.GONE : View.VISIBLE);
          prepareProgress.setVisibility(View.GONE);
          downloadProgress.setVisibility(View.GONE);
          return false;
      }
    }

    /**
     * Hides the interactive load progress. For the track the service is playing, matched by
     * hashKey against -1 when unbound, the spinner shows only while the track has no filePath. A
     * null track only hides the interactive progress.
     */
    public void updatePlayingIndicator(CacheEntry track) {
      loadProgress.setVisibility(View.GONE);
      if (track != null) {
        PlayerConnection connection = CustomApplication.instance.playerConnection;
        long   currentKey = connection.isServiceBound() && connection.service.currentTrack != null ? connection.service.currentTrack.hashKey : -1L;
        boolean isCurrent  = track.hashKey == currentKey;
        if (isCurrent) {
          if (track.filePath != null) loadProgressBar.setVisibility(View.GONE);
           else loadProgressBar.setVisibility(View.VISIBLE);
        } else {
          loadProgressBar.setVisibility(View.GONE);
        }
      }
    }

    /**
     * Reached from the download button, which bind wires to this holder.
     */
    public void onClick(View v) {
      mayDownloadFile(v);
    }
    
    /**
     * Only user drags seek. A null current track throws inside the try block, so the drag is
     * ignored.
     */
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
      if (fromUser) {
        if (!CustomApplication.instance.playerConnection.isServiceBound()) 
          return;
        try {
          long duration, seekTo;
          duration = CustomApplication.instance.playerConnection.getCurrentTrack().timestamp;
          // The slider maps linearly onto the track length. With a 200000 ms track and progress
          // 500, seekTo is 200000 * 500 / 1000 = 100000 ms.
          seekTo   = duration * (long)progress / 1000L;
          
          // Seeks are clamped to the buffered percentage.
          // With 40% buffered the example above becomes 200000 * 40 / 100 = 80000 ms.
          if (CustomApplication.instance.playerConnection.getBufferedPercent() > 0) {
            if (seekTo >= duration / 100 * CustomApplication.instance.playerConnection.getBufferedPercent()) 
              seekTo = duration * (long) CustomApplication.instance.playerConnection.getBufferedPercent() / 100L;
          }
          CustomApplication.instance.playerConnection.seekTo((int) seekTo);
        } catch (Exception ex) {
          ex.printStackTrace();
          return;
        }
      }
    }

    /**
     * Clearing every pending message stops the -100 loop, so it cannot move the thumb during a
     * drag.
     */
    public void onStartTrackingTouch(SeekBar bar) {
      handler.removeCallbacksAndMessages(null);
    }

    /**
     * Restarts the refresh loop once the drag ends.
     */
    public void onStopTrackingTouch(SeekBar bar) {
      handler.sendEmptyMessage(-100);
    }

    public void bind(CacheEntry track) {
      // Kind-50 entries get no binding, so a track row holding one keeps whatever it last showed.
      if (   track.kind == 50) return;
          titleImage.setTag(R.id.position_view_marker, track.position);
          titleText.setText(track.artist);
          subtitleText.setText(track.label);
          TextView textView = this.durationText;
          long timestamp = track.timestamp;
          // Tracks of an hour or longer show hours. For example, 3725000 ms gives 01:02:05, while
          // 185000 ms gives 03:05.
          textView.setText(timestamp >= 3600000L ?
             String.format(Locale.ENGLISH, "%02d:%02d:%02d",
                           TimeUnit.MILLISECONDS.toHours(timestamp),
                           TimeUnit.MILLISECONDS.toMinutes(timestamp) -
                           TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timestamp)),
                           TimeUnit.MILLISECONDS.toSeconds(timestamp) -
                           TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timestamp))) :
             String.format(Locale.ENGLISH, "%02d:%02d",
                           TimeUnit.MILLISECONDS.toMinutes(timestamp),
                           TimeUnit.MILLISECONDS.toSeconds(timestamp) -
                           TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timestamp))));
          boolean  done ;
          CacheEntry playing;

          playing  = CustomApplication.instance.playerConnection.getCurrentTrack();
          // The playing track is matched by hashKey. Its seek bar appears only once the service
          // reports a position above 0. Until then, the bar's visibility stays as the recycled
          // holder left it.
          done = playing != null && track.hashKey== playing.hashKey;
          if (done) {
            PlayerConnection connection = CustomApplication.instance.playerConnection;
            long   playTime;

            playTime = connection.isServiceBound() ? connection.service.getPosition() : 0;
            if (playTime > 0) {
              seekBar.setVisibility(View.VISIBLE);
            }
          } else {
            seekBar.setVisibility(View.GONE);
          }
          // The image request carries the same position that was stored in titleImage's tag.
          ImageLoader.getInstance().enqueue(ImageLoader.getInstance().new LoadRequest(activity, track.toArtworkUri(false).toString(), titleImage, track.position));
          this.downloadButton.setOnClickListener(this);
          this.loadProgress.setOnClickListener(deferredAction);
          this.loadProgressBar.setOnClickListener(deferredAction);
          // State 0 draws the download views without overwriting a running download's progress.
          updateState(0, track);
          updatePlayingIndicator(track);
    }



    /**
     * Decodes Integer payloads. Negative codes first rerun updateState; -56 and -5 stop there as
     * handled. -9 updates the seek bar, -8, -4 and -2 refresh the load indicator, -3 stops the
     * loop and hides the bar, and -1 restarts the loop and refreshes the indicator. 1001 to 1999
     * update the load progress, 0 to 1000 update download progress, and 2000 and up fall back to a
     * full bind.
     */
    public boolean applyPayload(Object oChanges, CacheEntry track) {
      boolean    handled;
      if (oChanges instanceof Integer) {
          handled = false;
           int  action; 
           action =(Integer)oChanges;
           if (action < 0) {
              updateState(0, track);             
             if (action != -56 && action != -5)  {
              
              // Set before the switch so every listed negative code reports handled, while an
              // unlisted one returns false from the default case.
              handled = true;
  
              
             int code = -100;
             if (oChanges instanceof Integer) {
              code = (Integer) oChanges;
             }
              int index;
              index = tracks.indexOf(track);
              if (code < 0) {
                switch (code) {
                  case -9:
                    PlayerConnection connection = CustomApplication.instance.playerConnection;
                    if (connection == null) {
                      seekBar.setVisibility(View.GONE);
                      seekBar.setSecondaryProgress(0);
                    } else {
                      
                      boolean  isLoading;
                      isLoading = connection.isLoading();
                      if(isLoading) {
                        seekBar.setVisibility(View.GONE);
                        seekBar.setSecondaryProgress(0);
                      }else {
                        // The secondary progress is reset only when the bar turns visible, so a
                        // bar that is already showing keeps its buffer mark between ticks.
                        if (seekBar.getVisibility() != View.VISIBLE) {
                          seekBar.setSecondaryProgress(0);
                          seekBar.setVisibility(View.VISIBLE);
                        }
                        long total, contentPosition, bufferedPosition, playerPosition ;
                        
                        total = connection.isServiceBound() ? connection.service.getDuration() : 0;
                        if (total > 0) {
                          contentPosition = connection.getBufferedPercent();
                          playerPosition     = connection.isServiceBound() ? connection.service.getPosition() : 0;
                          // Playback position is scaled to the 0 to 1000 range. For example, 30000
                          // ms of 120000 ms gives 250.
                          seekBar.setProgress((int) (1000L * playerPosition / total));
                          bufferedPosition = contentPosition;
                          // The buffered percent is scaled the same way, so 40 percent gives 400.
                          seekBar.setSecondaryProgress((int) bufferedPosition * 10);
                        }
                      }
                    }
                    break;
                  case -8:
                    updatePlayingIndicator(track);
                    break;
                  case -4:
                    updatePlayingIndicator(track);
                    break;
                  case -3:
                    handler.removeCallbacksAndMessages(null);
                    seekBar.setSecondaryProgress(0);
                    seekBar.setVisibility(View.GONE);
                    break;
                  case -1:
                    handler.sendEmptyMessage(-100);
                    updatePlayingIndicator(track);
                    break;
                  case -2:
                    updatePlayingIndicator(track);
                    break;
                  default:
                    return false;
                }

              } else {
                handled = false;
              }
                return handled;
              
              
                      
            }
          } else if (action<2000) {
              // 1000 is subtracted and the result capped at 100, so 1045 gives 45 and 1500 gives
              // 100. These values affect only the playing track's load views, and any other track
              // hides both indicators.
              if (action > 1000) {
                if (action > 1100) action = 1100; 
                action = action - 1000;
                  PlayerConnection connection;
                  connection = CustomApplication.instance.playerConnection;
                if(track!=null) {
                  if (track.hashKey == (connection.isServiceBound() && connection.service.currentTrack != null ? connection.service.currentTrack.hashKey : -1)) {
                    if (track.filePath != null) {
                      loadProgressBar.setVisibility(View.GONE);
                      loadProgress.setVisibility(View.GONE);
                    } else {
                      if (action > 0) {
                        loadProgressBar.setVisibility(View.GONE);
                        // Values from 1 to 99 show the interactive progress at that value. At 100
                        // both load indicators are hidden.
                        if (action >= 100) {
                          loadProgress.setVisibility(View.GONE);
                        } else {
                          loadProgress.setVisibility(View.VISIBLE);
                          loadProgress.progress = action;
                          loadProgress.invalidate();
                        }
                      } else {
                        if (action == 0) {
                          loadProgress.setVisibility(View.VISIBLE);
                          loadProgressBar.setVisibility(View.GONE);
                          loadProgress.progress = 3;
                          loadProgress.invalidate();
                        } else {
                          loadProgress.setVisibility(View.GONE);
                          loadProgressBar.setVisibility(View.VISIBLE);
                        }
                      }
                    }
                  } else {
                    loadProgress.setVisibility(View.GONE);
                    loadProgressBar.setVisibility(View.GONE);
                  }
                }
                
              } else {
                // Download progress is capped at 100, so 250 becomes 100. It only shows for
                // priority-4 entries.
                updateState(action > 100 ? 100 : action, track);
              }
            
          } else {
            return false;
          }
          // Every branch that reaches here counts as handled, so there is no full rebind.
          handled = true;
          return handled;
      }
      return false;
    }

    /**
     * Queues the entry for download once a network is present and storage permission is granted.
     * It first lazily creates the notifier's map, its notification manager, its first channel and
     * the DownloadManager. It ends with a -56 refresh of the row.
     */
    protected   void mayDownloadFile(View v) {

      if(!  CustomApplication.instance.isNetworkConnected() ) {
        MessageToast.makeText(activity,   activity.getLocalizedString(R.string.tooneico_cnnn), Toast.LENGTH_LONG).show();
        return;
      }
      
      // Any click marks the entry preparing (priority 3) before the clicked id is checked. A
      // denied storage permission puts it back to 5. A row that maps to no entry (the list changed
      // and is not laid out yet) ignores the click, as a row tap does.
      if (getAdapterPosition() < 0) return;
      CacheEntry cacheEntry = tracks. get(getAdapterPosition());
      cacheEntry.priority = 3;
      int id = v.getId();
      // Clicks on any other view keep priority 3 but return before the row is refreshed.
      if (id != R.id.download_track) return;

      boolean granted;
      granted = activity.checkStoragePermission( true);
      if (!granted) {
        cacheEntry.priority = 5;
        return; 
      }
      // The cast assumes the holder's manager is a DownloadNotifier.
      DownloadNotifier notifier = (DownloadNotifier) DownloadManagerHolder.getInstance().manager;
      MusicMainActivity musicMainActivity;
      musicMainActivity=notifier.app.activity;
      
      // Permission is checked again through the notifier's activity. A null activity there shows
      // the permission toast instead.
      if(musicMainActivity!=null && musicMainActivity.checkStoragePermission(  true) ) {
        if(cacheEntry.resolvePath() == null) {
          MessageToast.makeText(musicMainActivity ,   CustomApplication.instance.getLocalizedString(R.string.errro), Toast.LENGTH_LONG).show();
        } else {
          NotificationManager notificationManager;
          DownloadNotifier   downloadNotifier = notifier;

          if (downloadNotifier.notifications == null) {
            downloadNotifier.notifications = new LongSparseArray<>();
          }
          if (downloadNotifier.notificationManager == null) {
            downloadNotifier.notificationManager = (NotificationManager) downloadNotifier.app.getSystemService(Context.NOTIFICATION_SERVICE);
          }
          // Makes sure the first notification channel exists before any download notification is
          // posted.
          downloadNotifier.slots[0] = StorageUtils.ensureChannel(downloadNotifier.slots[0], downloadNotifier.channelIds[0], downloadNotifier.notificationManager);
          if (downloadNotifier.manager == null) {
            if (DownloadManager.instance == null) {
                  DownloadManager.instance = new DownloadManager( downloadNotifier );
              }
            // The notifier reuses the single DownloadManager instance, creating it with itself
            // when none exists.
            downloadNotifier.manager = DownloadManager.instance;
          }      

          PreferenceStore helper;
          helper = PreferenceStore.getInstance();
          helper.getDirectory("d_path");
          notifier.manager.queue.add(cacheEntry);      
        }
      } else {
        MessageToast.makeText(  notifier.app,   CustomApplication.instance.getLocalizedString(R.string.errro) + " CAN'T WRITE, PERMISSION REQUIRED", Toast.LENGTH_LONG).show();
      }

        // Payload -56 redraws the download views for the entry's new priority.
        notifyTrackUpdated( cacheEntry);
        
    }
  }
}
