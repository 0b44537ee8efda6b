/*
 * Shows one audio section's playlist in a RecyclerView and drives playback through a bound
 * AudioService, keeping the controls, seek bar and time labels in step with the service's local
 * broadcasts. The playlist is loaded, expanded or saved by a playlist manager service that answers
 * with broadcasts, or is built directly from array resources when it needs no expanding. The
 * playlist is shared with the service, and the connection callback and applyPlaylistToService
 * decide which side adopts which list. onStart binds and registers receivers and onStop saves,
 * unbinds and unregisters them, so broadcast-driven updates arrive only in between. Context-menu
 * actions set sounds after permission checks, share, show track info or manage cached downloads.
 */
package com.callerio.twicelyricswallpaper;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.callerio.twicelyricswallpaper.Playlist.RepeatMode;
import com.callerio.twicelyricswallpaper.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and the adapter's listener for
 * row taps and context menus, so every user action on the list and the controls ends in a method
 * of this class.
 */
public class Audio473894 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.OnItemSelectListener, AudioListAdapter.OnContextMenuListener {

    /**
     * Inflated once in onCreateDialog for DIALOG_TRACK_INFO and kept, so onPrepareDialog,
     * onSaveInstanceState and the static helpers can reach its child views; it stays null until
     * that dialog has been created, which every reader checks for.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the info dialog's scroll view. onSaveInstanceState captures it while the
     * dialog is shown, onCreate restores it, and onPrepareDialog scrolls back to it after layout,
     * so a rotation keeps the reader's place.
     */
    int infoScrollY;
    /**
     * The info strings are filled by showTrackInfo, emptied by clearTrackDetails, saved and
     * restored through the TrackInfo bundle keys, and rendered by onPrepareDialog, where a null or
     * empty value hides that section's heading, line and text.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * A live stream whose URL equals this value is not fetched again; onPrepareDialog shows it
     * with empty info instead. It is volatile so a write from a background thread is seen by the
     * main thread, and it survives recreation under KEY_LAST_BAD_URL.
     */
    volatile String lastBadUrl;
    /**
     * Non-null while a track-info fetch is wanted or running. It is saved as a Parcelable in
     * onSaveInstanceState, and onCreate treats a restored value as a fetch to restart;
     * showTrackInfo, a cancel of the progress dialog and onDestroy clear it.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task, kept so cancelling the progress dialog or destroying the activity
     * can call cancel(true) on it. showTrackInfo and the asset IOException path set it back to
     * null.
     */
    InfoFetchTask metadataTask;
    /**
     * True from the moment showTrackInfo shows the info dialog until its OK button or a cancel; it
     * is saved across recreation, and onCreate then asks the manager for a playlist with a max age
     * of 0 instead of a day.
     */
    boolean showingTrackInfo;

    /**
     * Passed to AppText.get to build the fallback share text when the share message would
     * otherwise be empty.
     */
    int currentIndex = -1;
    /**
     * pendingGroup and pendingItemId remember the requested sound type (group 1 ringtone, 2
     * notification, 3 alarm) and the playlist index while a permission dialog or the system
     * settings screen is open; -1 in either means nothing is pending, and every permission outcome
     * resets both.
     */
    private int pendingGroup = -1;
    private int pendingItemId = -1;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private Playlist playlist;
    /**
     * Whether the track resources need expanding by the playlist manager. It decides in onCreate
     * between asking the manager and building the list locally, and it gates the save in onStop
     * and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * The options menu's refresh item, or null before the menu exists or when needRefreshAction
     * removed it; the refresh animation swaps its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh animation was asked for before the menu existed, so onCreateOptionsMenu
     * can start it later; it is also saved across recreation.
     */
    private boolean progressRunning;
    /**
     * When set, the first track is started once both the playlist and the service are ready, in
     * refreshList or in the connection callback, and it is then cleared so the start happens at
     * most once per setting.
     */
    private boolean shouldRefreshList;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it for expandable
     * playlists and it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * A single Toast reused by showToast, so a fast run of shuffle or repeat toggles replaces the
     * shown text instead of queueing one toast per tap.
     */
    private Toast toast = null;

    /**
     * The starting values of activeColor and accentColor are replaced by applyThemeColors, which
     * onCreate calls; activeColor tints the enabled controls and accentColor the shuffle and
     * repeat indicators when off.
     */
    private int activeColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Ids for showDialog: 2 is the track info dialog and 3 the indeterminate progress dialog shown
     * while the info is fetched; onCreateDialog and onPrepareDialog switch on them.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Bundle keys for onSaveInstanceState and onCreate; each value written under a key is read
     * back under the same key, so changing a string here alone is enough to keep them paired.
     */
    private static final String KEY_LAST_BAD_URL = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String KEY_REFRESH_ANIMATION_RUNNING = "StartProgressWhenActionReady";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static boolean isFirstLaunch = true;

    /**
     * Shared by all instances of this activity; shouldShowPrompt asks it whether the prompt is
     * enabled.
     */
    private static PromptHelper adHelper = new PromptHelper();

    /**
     * Keys inside PREF_FILE holding the enum names of the shuffle and repeat modes; setShuffleMode
     * and setRepeatMode write them and getShuffleMode and getRepeatMode read them back with
     * valueOf.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean retainingConfig;

    /**
     * Name of the shared preferences file used by getPrefs for the shuffle and repeat modes; the
     * list position uses getPreferences instead, which is private to this activity class.
     */
    private static final String PREF_FILE = "com.callerio.twicelyricswallpaper.AudioActivity";
    /**
     * serviceConnected and serviceBinding together guard bindService and unbindService: binding is
     * set before bindService so onStart and playTrack do not bind twice, and onStop unbinds when
     * either is set and clears both.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    /**
     * The three receivers are non-null only while registered with the LocalBroadcastManager,
     * between onStart and onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * These flags gate the matching context-menu entries and their handlers, and
     * shareActionEnabled decides whether the toolbar share action stays in the menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Read from PodcastPreferences each time onStart runs.
     */
    private StreamType streamType = StreamType.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * Toggled on each blink tick; its value before the flip picks the visibility applied on that
     * tick.
     */
    private boolean blinkVisible = false;
    /**
     * Main-thread handler used to post dialog work from the info callbacks and from
     * onPrepareDialog, so dialogs are changed outside the call that triggered them.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Index from the launching intent's "AutoPlayTrack" extra, -1 when absent; refreshList or the
     * connection callback plays it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing, so it can be
     * saved and compared against the no-track string.
     */
    private String statusText;
    private int controlsBackgroundColor;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; a disconnect clears only
     * serviceConnected, so checks on this field alone can still see the last service.
     */
    private AudioService audioService;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service through its ref field, and audioService can still end
            // up null here, which every later use in this callback checks for.
            audioService = (AudioService) ((ServiceBinder) service).ref.get();
            serviceConnected = true;

            // Brings the seek bar, times, title and play/pause buttons in line with the freshly
            // bound service before the playlist is reconciled.
            refreshPlaybackState();

            // A service that is already paused on this playlist makes the current time blink, just
            // as a Paused broadcast does.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Reconciles the two playlists: when the service already holds a non-empty list that
            // is the same playlist, this activity adopts the service's instance so both share its
            // current index and state; when the service has none or an empty one, it is given this
            // list. A non-empty different playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.isSamePlaylist(p)) {
                        // From here on the activity and the service hold the same Playlist object,
                        // so later mode changes affect both.
                        playlist = p;
                        audioService.startIndex = 0;
                        // Auto play is switched off and the start index reset in both branches, so
                        // binding alone never starts playback; only the autoPlayTrack and
                        // shouldRefreshList checks below can.
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the launching intent takes precedence over
                // shouldRefreshList, and both are cleared so a later reconnect does not replay
                // them. For example, AutoPlayTrack 3 plays index 3 and leaves autoPlayTrack at -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    shouldRefreshList = false;
                } else if (shouldRefreshList) {
                    playTrack(0);
                    shouldRefreshList = false;
                }
            }
            // The icons are refreshed from the stored modes, since the adopted playlist may carry
            // other modes than the ones last shown.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceConnected = false;
        }
    };
    /**
     * cacheBound, cacheService and cacheState follow the cache service connection; cacheService
     * stays null unless that connection completes.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheState cacheState;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).ref.get();
            cacheBound = true;

            // The cache service is first pointed at the common cache file and then this section's
            // own cache file is loaded and merged into it, in that order.
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadAndMerge(getCacheFileName());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheService keeps its reference after a disconnect; only the bound flag and
            // cacheState are cleared.
            cacheState = null;
        }
    };
    /**
     * Cancelled and cleared in onStop so a running sync does not outlive the visible activity.
     */
    private CacheSyncTask syncTask;
    /**
     * Each tick flips the current-time label between visible and invisible, which makes it flash
     * while playback is paused; showTimeDisplay stops the timer and leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                int v;
                // The visibility comes from the value before the flip: with blinkVisible false the
                // label is hidden and the flag becomes true, so the next tick shows it again.
                if (blinkVisible) {
                    v = View.VISIBLE;
                } else {
                    v = View.INVISIBLE;
                }
                timeCurrentView.setVisibility(v);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service for the position once per second and reschedules itself only while the
     * service reports playing, so the chain ends by itself on pause or stop; refreshPlaybackState
     * and the Playing broadcast restart it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int msec = audioService.getCurrentPosition();
                // A position of -1 means the service has none; the progress bar keeps its value
                // within range, so -1 shows as the start, and the label is set to 0:00 directly.
                if (msec != -1) {
                    seekBar.setProgress(msec);
                    setCurrentTime(TimeFormatter.format(msec));
                } else {
                    seekBar.setProgress(msec);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Redraws the controls from the service. The seek bar is looked up again each time because
     * onStop clears the field; with no service or another playlist playing, everything is reset to
     * the no-track display.
     */
    private void refreshPlaybackState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // A service playing another section's playlist must not drive these controls, so the
            // seek bar is disabled and the adapter refreshed so no row of this list stays marked
            // as playing.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                showTimeDisplay();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // Without an active track the seek bar is enabled but left at 0, and no title or
                // times are changed.
                if (audioService.hasActiveTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view has not been looked up yet, nothing
                    // was shown, or the no-track text is shown; a now-playing or error text from a
                    // broadcast is kept. playTrack clears trackTitleView to force this
                    // replacement.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getCurrentTrackTitle());
                    }
                    int msec = audioService.getCurrentPosition();
                    if (msec != -1) {
                        seekBar.setProgress(msec);
                        setCurrentTime(TimeFormatter.format(msec));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // Duration is read again for the total label; -1, meaning unknown, shows as
                    // 0:00 while the seek bar's maximum keeps the value set above.
                    msec = audioService.getDuration();
                    if (msec != -1) {
                        setTotalTime(TimeFormatter.format(msec));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the once-per-second position updates only when the service is
                    // actually playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is installed on every refresh; it reacts only to user drags, seeks
                // the service only when it plays this playlist, and updates the current-time label
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // updatePlayPauseButtons checks again that the service plays this playlist before
                // showing the pause button.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Saving goes through the playlist manager: the list is handed over through the manager's
     * static slot before the SAVE intent is started, so the manager finds it when it handles the
     * intent; the manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                getPlaylistManagerPrefix() + "action.SAVE",
                null,
                this,
                getPlaylistManagerClass());
        intent.putExtra("com.callerio.twicelyricswallpaper.PlaylistManager.extra.FILENAME",
                getPlaylistFileName());
        setManagerPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blinking and leaves the current time visible; it does nothing when either the
     * timer or the label is missing.
     */
    private void showTimeDisplay() {
        if (blinkTimer != null) {
            if (timeCurrentView != null) {
                blinkTimer.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty fields, then appends the URL for
     * shareable items. For example title T, artist A, no album and year Y gives "T (A, Y)"; with
     * no title only the URL is used, and a null item gives an empty string. The result is wrapped
     * in the listening_to format.
     */
    private String buildShareText(AudioItem item) {
        String s = "";
        if (item != null) {
            String t = item.title;
            if (t != null && t.length() > 0) {
                String a = item.artist;
                String l = item.album;
                String y = item.year;
                boolean hasArtist = a != null && a.length() > 0;
                boolean hasAlbum = l != null && l.length() > 0;
                boolean hasYear = y != null && y.length() > 0;
                // When only one of the three fields is present it stands alone in the parentheses,
                // so no leading comma appears; with none, the title is used bare.
                if (hasArtist || hasAlbum || hasYear) {
                    s = t + " (";
                    if (hasArtist) {
                        s += a;
                        if (hasAlbum) {
                            s += ", " + l;
                        }
                        if (hasYear) {
                            s += ", " + y;
                        }
                    } else if (hasAlbum) {
                        s += l;
                        if (hasYear) {
                            s += ", " + y;
                        }
                    } else if (hasYear) {
                        s += y;
                    }
                    s += ")";
                } else {
                    s = t;
                }
                // The URL is appended only when the item is shareable, separated by one space from
                // any text before it.
                if (item.isShareable()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.url;
                }
            } else {
                String u = item.url;
                if (u != null && u.length() > 0) {
                    s = item.url;
                }
            }
        }
        // The listening_to format is applied even when s is empty.
        s = getString(R.string.listening_to, s);
        return s;
    }

    /**
     * Asks the manager to load the saved playlist file if it is younger than maxAgeMilliseconds;
     * the manager answers PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand
     * the playlist from resources instead.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent(
                getPlaylistManagerPrefix() + "action.LOAD",
                null,
                this,
                getPlaylistManagerClass());
        intent.putExtra("com.callerio.twicelyricswallpaper.PlaylistManager.extra.FILENAME",
                getPlaylistFileName());
        intent.putExtra("com.callerio.twicelyricswallpaper.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Ends a track-info fetch: the fetch state is cleared at once, so a recreation from now on no
     * longer restarts it, and the dialog work is posted to the handler so it runs on the main
     * thread. The progress dialog is removed before the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final LoadResult loadResult) {
        metadataTask = null;
        pendingItem = null;
        final Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    // A null result or the LoadResult.empty() value, compared by reference, shows
                    // only the title with no stream section; any other result adds the stream
                    // description to the title and fills the stream section.
                    if (loadResult == null || loadResult == LoadResult.empty()) {
                        infoTitle = item.title;
                        infoShoutcast = "";
                    } else {
                        // The platform line separator joins title and description with a blank
                        // line between them and puts each stream figure on its own line.
                        String eol = System.getProperty("line.separator");
                        if (loadResult.getDescription().length() > 0) {
                            infoTitle = item.title +
                                    eol + eol +
                                    loadResult.getDescription();
                        } else {
                            infoTitle = item.title;
                        }
                        // The stream section lists online or offline status, current and total
                        // listeners, peak listeners, maximum listeners and bitrate, each formatted
                        // through its string resource with the values from the result.
                        infoShoutcast =
                                (getString((loadResult.onlineStatus != 0)
                                        ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                        + eol +
                                        getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.totalListeners)
                                        + eol +
                                        getString(R.string.metadata_peak_listeners, loadResult.peakListeners)
                                        + eol +
                                        getString(R.string.metadata_max_listeners, loadResult.maxListeners)
                                        + eol +
                                        getString(R.string.metadata_bitrate, loadResult.bitrate);
                    }
                    // Artist, album and year are emptied every time, so their sections stay hidden
                    // in the dialog; the description comes from the playlist item itself.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    // A new dialog starts at the top; showDialog then triggers onPrepareDialog,
                    // which fills the views from these fields.
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Empties the track info texts before a new track's info is filled in.
     */
    static void clearTrackDetails(Audio473894 activity) {
        activity.infoTitle = "";
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoShoutcast = "";
        activity.infoDescription = "";
    }

    /**
     * A new track's info starts scrolled to the top, in the open dialog too.
     */
    static void resetInfoViews(Audio473894 activity) {
        activity.infoScrollY = 0;
        // The dialog view may not exist yet, in which case only the stored offset is reset.
        if (activity.trackInfoView != null) {
            View scrollView = activity.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollView.scrollTo(0, 0);
            }
        }
    }

    /**
     * Puts infoDescription into the dialog's description view when the dialog exists.
     */
    static void refreshInfoDescription(Audio473894 activity) {
        // Nothing happens before the info dialog has been created, since the view is inflated in
        // onCreateDialog.
        if (activity.trackInfoView != null) {
            TextView description = (TextView) activity.trackInfoView.findViewById(R.id.description_text);
            if (description != null) {
                description.setText(activity.infoDescription);
            }
        }
    }

    /**
     * Applies the mode to this activity's playlist and to the service's playlist, persists it and
     * optionally toasts. Shuffling happens on the switch to SHUFFLE; a switch to SEQUENTIAL only
     * sets the mode field.
     */
    private void setShuffleMode(ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist p = audioService.getPlaylist();
            if (p != null) {
                // When the service's playlist matches this one's tracks, as when the same instance
                // was adopted on connection, it is not shuffled a second time; only a service list
                // with other tracks gets its own shuffle.
                boolean reShuffle = !(playlist != null && p.matchesTracks(playlist));
                p.shuffleMode = mode;
                if (mode == ShuffleMode.SHUFFLE && reShuffle) {
                    p.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // Stored as the enum's name so getShuffleMode can read it back with valueOf; commit writes
        // synchronously before the toast is shown.
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        // Menu items pass null, so they change the mode silently while the indicator button passes
        // its toast text.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE tints the current drawable with the active colour; SEQUENTIAL and any other value
     * reset the drawable and tint it with the accent colour, so off reads as dimmed.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton shuffleModeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleModeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleModeButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleModeButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleModeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleModeButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is updated first, then this activity's playlist, then the icon and the stored
     * preference; with no service the mode still takes effect on the next getRepeatMode.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF uses the plain repeat icon in the accent colour, ONE_TRACK the repeat-one icon in the
     * active colour, and ALL_TRACKS the plain icon in the active colour.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView repeatModeButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatModeButton != null) {
            switch (mode) {
                case OFF:
                    repeatModeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatModeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatModeButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatModeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatModeButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatModeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty messages are ignored; the Toast is created once with empty text and then
     * reused by setting new text, so the latest message replaces the previous one.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A small OK/cancel dialog; both buttons call onOKClick, which tells them apart by its which
     * argument, and onCancel handles back or an outside touch.
     */
    private void showConfirmDialog(final String text,
                                   final DialogInterface.OnClickListener onOKClick,
                                   final DialogInterface.OnCancelListener onCancel) {
        AlertDialog dlg =
                new AlertDialog.Builder(this)
                        .setMessage(text)
                        .setPositiveButton(android.R.string.ok, onOKClick)
                        .setNegativeButton(android.R.string.cancel, onOKClick)
                        .setOnCancelListener(onCancel)
                        .create();
        dlg.show();
    }

    /**
     * A requested playing state is downgraded to not playing unless the service plays this
     * playlist, so another section's playback never shows a pause button here; exactly one of play
     * and pause is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing) {
            playing = isPlayingThisPlaylist();
        }
        // The button fields are filled lazily, so the method works before onCreate has looked them
        // up and after views are recreated.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets activeColor from the argument, or from the toolbar theme's foreground colour when the
     * argument is -1, then derives accentColor and tints every control. For example an explicit
     * colour C gives active C and an accent from the theme's secondary colour for C, or C itself
     * when the theme attribute is missing.
     */
    private void applyThemeColors(int primaryColor) {
        // -1 takes the color from the toolbar theme
        if (primaryColor != -1) {
            activeColor = primaryColor;
        } else {
            int tid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // When the theme attribute cannot be resolved, activeColor keeps its previous value.
            if (tid != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainStyle(this, tid));
                activeColor = primaryColor;
            }
        }
        accentColor = activeColor;

        // Adjust accent color
        int tid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        // accentColor first copies activeColor and is replaced only when the toolbar theme
        // resolves.
        if (tid != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainStyle(this, tid), activeColor);
        }

        // Play, pause, previous, next and both time labels and the title use the active colour;
        // the shuffle and repeat indicators use the accent colour until updateShuffleIcon or
        // updateRepeatIcon recolour them.
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(activeColor);
        }
        t = (TextView) findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(activeColor);
        }
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        t = (TextView) findViewById(R.id.time_total);
        if (t != null) {
            t.setTextColor(activeColor);
        }
    }

    /**
     * Null is never new. Otherwise a URL counts as new unless it equals lastBadUrl, so a live
     * stream recorded there is shown with empty info instead of being fetched again.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE before setting the sound. The group number doubles as the
     * permission request code, so onRequestPermissionsResult can map codes 1 to 3 back to
     * ringtone, notification and alarm. When permission is already granted the sound is set at
     * once and the pending state cleared.
     */
    private void setAsRingtoneWithPermission(final int group, int itemId) {
        pendingGroup = group;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the request is made only after the
            // user confirms the explanation; declining or cancelling clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingGroup equals group here, because it was set at
                                        // the start of the method, so the request code is the same
                                        // as on the direct path.
                                        ActivityCompat.requestPermissions(Audio473894.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingGroup);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingGroup = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingGroup = -1;
                                pendingItemId = -1;
                            }
                        });
                // NOTE: Callback will be handled in onRequestPermissionsResult()
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        group);
            }
        } else {
            // Groups outside 1 to 3 do nothing but still clear the pending state.
            switch (group) {
                case 1:
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingGroup = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Asks the user before opening the system screen for modifying system settings for this
     * package, started with request code 50; onActivityResult checks the permission again and, if
     * granted, continues with setAsRingtoneWithPermission using the pending values.
     */
    private void requestWriteSettingsPermission(final int group, int itemId) {
        pendingGroup = group;
        pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.callerio.twicelyricswallpaper"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingGroup = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingGroup = -1;
                        pendingItemId = -1;
                    }
                });
        // NOTE: Callback will be handled in onActivityResult()
    }

    /**
     * Looks the label up lazily and ignores the call when the layout has no total-time view.
     */
    private void setTotalTime(String timeText) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeText);
        }
    }

    /**
     * Checks run in order: mounted external storage, a playlist, a valid index, a non-live source,
     * and for ringtones a phone radio. Each failure shows its own long toast. On success
     * SetRingtoneService receives the item, the playlist folder and the type, and reports through
     * SetRingtoneReceiver's actions.
     */
    private void setAsSound(int itemId, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(itemId)) ? playlist.getItem(itemId) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.callerio.twicelyricswallpaper.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.callerio.twicelyricswallpaper.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.callerio.twicelyricswallpaper.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the label up lazily; missing views make the call a no-op.
     */
    private void setCurrentTime(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * statusText is recorded before the view lookup, so the text survives in saved state even when
     * the title view is absent.
     */
    private void setTrackTitle(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Selects index in this playlist, hands the whole list to the service and starts the play
     * action with that index. The index addresses the adapter's rows, which come from the same
     * playlist. Nothing is started when the adapter has no item there or the service is not bound
     * yet.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.callerio.twicelyricswallpaper.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached view makes the next refreshPlaybackState take the title from the
            // service instead of keeping the old text.
            trackTitleView = null;
            // playTrack runs only with a service object, yet the connection may have been dropped;
            // in that case it binds again and onServiceConnected redraws the controls.
            if (!serviceConnected) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackState();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; setAsSound passes only the alarm,
     * notification and ringtone types, and any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resourceID;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resourceID = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceID = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resourceID = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceID);
    }

    /**
     * Asks the manager to rebuild the playlist from the track resources and save it afterwards.
     * The manager's slot is first given a playlist built with this section's key, modes and owner
     * but no resources, and the resource ids travel as extras. The manager answers
     * PLAYLIST_EXPANDED or ERROR, which stop the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                getPlaylistManagerPrefix() + "action.EXPAND",
                null,
                getApplicationContext(),
                getPlaylistManagerClass());

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = getPlaylistKey();
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = this.getClass().getName();
        setManagerPlaylist(expander.build());

        intent.putExtra("com.callerio.twicelyricswallpaper.PlaylistManager.extra.FILES_RES_ID",
                getTrackFilesResource());
        intent.putExtra("com.callerio.twicelyricswallpaper.PlaylistManager.extra.TITLES_RES_ID",
                getTrackTitlesResource());
        intent.putExtra("com.callerio.twicelyricswallpaper.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                getTrackDescriptionsResource());
        intent.putExtra("com.callerio.twicelyricswallpaper.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                getTrackTypesResource());
        intent.putExtra("com.callerio.twicelyricswallpaper.PlaylistManager.extra.FILENAME",
                getPlaylistFileName());
        intent.putExtra("com.callerio.twicelyricswallpaper.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Attaches an adapter on the first call and swaps the playlist into it afterwards, restores
     * the saved scroll position, then starts playback if a start was requested.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio473894));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is private to this activity class, separate from the PREF_FILE
        // preferences; savePosition writes listIndex here, and 0 is used when nothing was saved.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist != null && audioService != null) {
            boolean playTheList = false;
            // A requested start plays only when the service is stopped, or paused on a different
            // playlist. For example, a service paused on this same playlist keeps its paused track
            // and the request is dropped; both requests are cleared either way.
            if (autoPlayTrack >= 0) {
                boolean isPlaylistSame = playlist.isSamePlaylist(audioService.getPlaylist());
                playTheList = audioService.isStopped() || (audioService.isPaused() && !isPlaylistSame);
                if (playTheList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                shouldRefreshList = false;
            } else if (shouldRefreshList) {
                boolean isPlaylistSame = playlist.isSamePlaylist(audioService.getPlaylist());
                playTheList = audioService.isStopped() || (audioService.isPaused() && !isPlaylistSame);
                if (playTheList) {
                    playTrack(0);
                }
                shouldRefreshList = false;
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named file, so they are read the same way wherever
     * getPrefs is called.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences(PREF_FILE, MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, OFF when unset. valueOf throws IllegalArgumentException for a
     * stored name that is not a RepeatMode constant. The playlist, service and OFF fallbacks apply
     * only when getPrefs returns null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode result = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String s = preferences.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name());
            result = RepeatMode.valueOf(s);
        }
        if (result == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            result = RepeatMode.OFF;
        }
        return result;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default and
     * valueOf rules on the stored name.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode result = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String s = preferences.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name());
            result = ShuffleMode.valueOf(s);
        }
        if (result == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            result = ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, and with a playlist also
     * its playback state name and current index, in the activity's private preferences.
     * refreshList scrolls back to listIndex.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only with a bound service, a playlist here, and the service holding the same playlist;
     * most control updates and broadcast handling depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M apps could write system settings without asking, so the check passes; from
     * M on the user must have granted it.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only an explicit PHONE_TYPE_NONE
     * rules it out.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the menu item present the spinner layout replaces its icon at once; otherwise
     * progressRunning records the request and onCreateOptionsMenu starts it once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.audio_refresh_progress);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    /**
     * Clears the request flag even without a menu item, so a pending animation is not started
     * later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressRunning = false;
    }

    /**
     * Hands a newly loaded or expanded playlist to the service. A service holding a different
     * playlist keeps it and this returns early. A service holding an earlier copy of this playlist
     * has its selection and playback state carried over before the new object replaces it. A
     * service with no playlist simply receives it.
     */
    private static void applyPlaylistToService(Audio473894 activity, Playlist playlist) {
        if (activity.audioService != null && playlist != null) {
            Playlist current = activity.audioService.getPlaylist();
            if (current != null) {
                Playlist.checkState();
                // The call sites assign the new list to activity.playlist before calling, so this
                // compares the service's list with the new one; a match skips the index transfer
                // but still copies the playback state.
                if (!current.matches(activity.playlist)) {
                    if (!current.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Keep the track the service is on selected in the new playlist
                    int index = current.getCurrentIndex();
                    // The service's stored index is used only while the new playlist holds the
                    // item the service is playing at it. Otherwise the item is looked up there,
                    // first by item and then by URL, because the reloaded list can hold different
                    // objects or a different order. Without a current item the index becomes -1,
                    // and any index that fails isValidIndex leaves the new playlist's selection as
                    // it was.
                    if (index == -1 || !AudioItem.areSame(playlist.getItem(index),
                            activity.audioService.getCurrentItem())) {
                        // The service's current item is looked up in the new list, first as an
                        // item and then by URL; an item found by neither leaves index at -1.
                        AudioItem item = activity.audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUrl(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The playback state is taken from the service, so a list that replaced a playing
                // one shows as playing too.
                playlist.playbackState = activity.audioService.getPlaybackState();
            }
            activity.audioService.setPlaylist(playlist);
            activity.audioService.startIndex = 0;
        }
    }

    /**
     * Handles the playlist manager's broadcasts for this section's prefix: loaded and expanded
     * lists replace the current one, not loaded triggers an expansion, and errors stop the refresh
     * animation only when expanding failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_LOADED")
                    .equals(action)) {
                // Computed before the field is replaced, so it compares the service with the
                // previous list; it is true when the service has no playlist or the same one, and
                // false without a service.
                boolean isPlaylistSame = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // The stored modes override whatever the loaded file held, so the user's last
                // choice wins.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = getManagerPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(Audio473894.this, playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved straight back through the manager.
                    savePlaylist();
                    // isPlaylistSame is true only with a service, so audioService is non-null
                    // here; the service then holds the new object even when applyPlaylistToService
                    // returned early.
                    if (isPlaylistSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // The controls are redrawn for the new list, and a paused service on it
                    // restarts the blinking time label as on connection.
                    refreshPlaybackState();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED")
                    .equals(action)) {
                // No usable saved list, for example one older than the max age, means it is
                // rebuilt from resources.
                expandPlaylist();
            } else if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_EXPANDED")
                    .equals(action)) {
                boolean isPlaylistSame = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // The expanded branch mirrors the loaded one, except that it does not save, since
                // expandPlaylist already asked the manager to save after expanding, and it always
                // stops the refresh animation, even when the manager had no list to give.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = getManagerPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(Audio473894.this, playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isPlaylistSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_SAVED")
                    .equals(action)) {
            } else if ((getPlaylistManagerPrefix() + "broadcast.ERROR")
                    .equals(action)) {
                // The status extra must name a PlaylistStatus constant, since valueOf throws
                // otherwise; a missing extra is ignored.
                String s = intent.getStringExtra("com.callerio.twicelyricswallpaper.PlaylistManager.extra.STATUS");
                if (s != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handles the audio service's state, position, now-playing text and error broadcasts, but
     * returns at once unless the service plays this activity's playlist, so another section's
     * playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.callerio.twicelyricswallpaper.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.callerio.twicelyricswallpaper.extra.STATE");
                // The state extra must name an AudioService.PlaybackState constant.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(s);
                RecyclerView.Adapter adapter;
                String status;
                switch (playbackState) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        showTimeDisplay();

                        // A stop clears the title unless it already shows the no-track text.
                        status = statusText;
                        if (status != null && !status.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Paused keeps the position and makes the current time flash until the next
                    // state that calls showTimeDisplay.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Preparing shows the new track's title and the pause button and resets the
                    // position to the start before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        showTimeDisplay();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // Playing redraws everything from the service, which also restarts the
                        // once-per-second position updates.
                        refreshPlaybackState();
                        updatePlayPauseButtons(true);
                        showTimeDisplay();
                        break;
                    default:
                        break;
                }
                // After any state the adapter is told to redraw, so the row marking follows the
                // service.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.callerio.twicelyricswallpaper.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra is treated as position 0.
                    int msec = intent.getIntExtra("com.callerio.twicelyricswallpaper.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(msec);
                    setCurrentTime(TimeFormatter.format(msec));
                }
            } else if ("com.callerio.twicelyricswallpaper.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String msg = intent.getStringExtra("com.callerio.twicelyricswallpaper.extra.NOW_PLAYING_TEXT");
                if (msg == null || msg.length() == 0) {
                    msg = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            msg = "";
                        }
                    }
                }
                setTrackTitle(msg);
            } else if ("com.callerio.twicelyricswallpaper.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.callerio.twicelyricswallpaper.broadcast.ERROR".equals(action)) {
                // The error text replaces the title; a broadcast without text leaves the title as
                // it was.
                String msg = intent.getStringExtra("com.callerio.twicelyricswallpaper.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callerio.twicelyricswallpaper.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.callerio.twicelyricswallpaper.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Negative indexes from the adapter are ignored; others start that track.
     */
    @Override
    public final void onItemSelected(int index) {
        if (index >= 0) {
            playTrack(index);
        }
    }

    /**
     * Builds the row's context menu with the playlist index as each entry's item id and the action
     * as its group id: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     * onContextItemSelected reads both back. An invalid index leaves the menu empty.
     */
    @Override
    public final void onCreateContextMenuItem(ContextMenu menu, int itemId) {
        if (playlist != null) {
            if (playlist.isValidIndex(itemId)) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry needs a phone radio as well as its enabled flag.
                if (ringtoneEnabled && hasPhoneService()) {
                    menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, itemId, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * A background of -1 leaves the controls' background unchanged; the foreground goes to
     * applyThemeColors, where -1 means the toolbar theme's colour.
     */
    @Override
    protected final void onThemeColorsChanged(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected final boolean isHomeActivity() {
        return false;
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(getTitleResource());
    }

    // What names this section: its playlist manager, files, key, track arrays, title and track
    // info helpers. Audio473886 and Audio473898 return their own.

    protected Class<?> getPlaylistManagerClass() {
        return Audio473894_PlaylistManager.class;
    }

    protected String getPlaylistManagerPrefix() {
        return Audio473894_PlaylistManager.getPrefix();
    }

    protected Playlist getManagerPlaylist() {
        return Audio473894_PlaylistManager.getLoadedPlaylist();
    }

    protected void setManagerPlaylist(Playlist playlist) {
        Audio473894_PlaylistManager.setLoadedPlaylist(playlist);
    }

    protected Intent createPlaylistLoadIntent(String filename) {
        return Audio473894_PlaylistManager.createLoadIntent(this, filename);
    }

    protected PlaylistStatus getPlaylistStatus() {
        return Audio473894_PlaylistManager.getStatus(this);
    }

    protected boolean isPlaylistLoading() {
        return Audio473894_PlaylistManager.isLoading(this);
    }

    protected boolean isPlaylistExpanding() {
        return Audio473894_PlaylistManager.isExpanding(this);
    }

    protected boolean isPlaylistSaving() {
        return Audio473894_PlaylistManager.isSaving(this);
    }

    protected String getPlaylistFileName() {
        return "Audio473894_playlist.json";
    }

    protected String getCacheFileName() {
        return "Audio473894_cache.dat";
    }

    protected String getPlaylistKey() {
        return "Audio473894/playlist_904210_548182_473894";
    }

    protected int getTrackFilesResource() {
        return R.array.Audio473894_track_files;
    }

    protected int getTrackTitlesResource() {
        return R.array.Audio473894_track_titles;
    }

    protected int getTrackDescriptionsResource() {
        return R.array.Audio473894_track_descriptions;
    }

    protected int getTrackTypesResource() {
        return R.array.Audio473894_track_types;
    }

    protected int getTitleResource() {
        return R.string.Audio473894_activity_title;
    }

    protected PlaylistLoaderHost.LoadCallback createStreamInfoCallback(AudioItem item) {
        return new Audio473894_LoadCallback(this, item);
    }

    protected TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audio473894_TrackInfoCallback(this, item);
    }

    protected Runnable createShowTrackInfoRunnable(AudioItem item) {
        return new Audio473894_ShowTrackInfoRunnable(this, item);
    }

    protected Runnable createUnableToGetInfoRunnable() {
        return new Audio473894_UnableToGetInfoRunnable(this);
    }

    /**
     * Asks the shared helper whether the prompt is enabled for this activity with the "none"
     * argument.
     */
    @Override
    protected final boolean shouldShowPrompt() {
        return adHelper.isEnabled(this,
                "none");
    }

    @Override
    protected final void setupContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadContentAd() {
        // The base class's content ad loading runs first, then AdLoader loads into this layout's
        // contentAdLayout.
        super.loadContentAd();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50: returning from the write settings screen
        if (requestCode == 50) {
            // The settings screen reports through canWriteSettings rather than the result code;
            // with permission the pending request moves on to the storage-permission step,
            // otherwise it is dropped.
            if (canWriteSettings()) {
                if (pendingGroup != -1 && pendingItemId != -1) {
                    setAsRingtoneWithPermission(pendingGroup, pendingItemId);
                }
            } else {
                pendingGroup = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons. Play hands this playlist to the service and plays its current
     * index, or 0 without a playlist; pause and stop go straight to the service; previous and next
     * move only the list's selection when the service plays another list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int i = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.callerio.twicelyricswallpaper.extra.TRACK_INDEX", i);
                    intent.putExtra("com.callerio.twicelyricswallpaper.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Without the service on this list, the selection moves inside the playlist and
                // the adapter redraws; no playback starts.
                if (!isPlayingThisPlaylist()) {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.next) {
                if (!isPlayingThisPlaylist()) {
                    if (playlist != null) {
                        playlist.advance(Playlist.TrackAdvance.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new
                // state.
                ShuffleMode nextMode;
                String message;
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    nextMode = ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    nextMode = ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(nextMode, message);
            } else if (id == R.id.indicator_repeat) {
                String message;
                RepeatMode nextMode;
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting
                // each step.
                switch (getRepeatMode()) {
                    case OFF:
                        nextMode = RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(nextMode, message);
                        break;
                    case ONE_TRACK:
                        nextMode = RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(nextMode, message);
                        break;
                    case ALL_TRACKS:
                        nextMode = RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(nextMode, message);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The menu item's id carries the playlist index and its group the action; -1 means no row, and
     * unknown groups or a -1 index fall through to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();
        if (index != -1) {
            Intent intent;
            // Groups 1-4 and 6 come from onCreateContextMenuItem(); 11-19 act on the cache and the player
            switch (item.getGroupId()) {
                // Only records the item and shows the progress dialog; onPrepareDialog starts the
                // actual fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null) {
                            pendingItem = playlistItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    handled = true;
                    break;
                // Groups 1 to 3 first need the write-settings permission, asked for through the
                // settings screen, then the storage permission.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setAsRingtoneWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setAsRingtoneWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setAsRingtoneWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    handled = true;
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(index);
                            if (playlistItem != null) {
                                // buildShareText wraps its result in listening_to; an empty result
                                // falls back to the text from AppText.get.
                                String s = buildShareText(playlistItem);
                                if (s.length() == 0) {
                                    s = getString(R.string.listening_to, AppText.get(this, currentIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, s);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                // Downloads a downloadable, non-live item and plays it when done. The service play
                // intent is wrapped in a PendingIntent that also carries a PendingIntent for
                // reloading the playlist file. Each PendingIntent gets a new request code from
                // IdGenerator, so the system does not merge them with earlier ones.
                case 11:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.source.isLive()) {
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = playlistItem.title;
                            Intent playIntent = new Intent(
                                    "com.callerio.twicelyricswallpaper.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.callerio.twicelyricswallpaper.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.callerio.twicelyricswallpaper.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.callerio.twicelyricswallpaper.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.callerio.twicelyricswallpaper.extra.PLAYLIST_MANAGER_PREFIX",
                                    getPlaylistManagerPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.callerio.twicelyricswallpaper.extra.TITLE", title);
                            }
                            Intent loadIntent = createPlaylistLoadIntent(getPlaylistFileName());
                            playIntent.putExtra("com.callerio.twicelyricswallpaper.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service downloads directly; otherwise the download
                                // is requested by intent, carrying the same autoplay
                                // PendingIntent.
                                if (cacheService != null) {
                                    cacheService.download(playlistItem.url, false, true, pendingIntent);
                                } else {
                                    intent = new Intent(
                                            "com.example.twicelyricswallpaper.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.example.twicelyricswallpaper.extra.FROM_URI",
                                            playlistItem.url);
                                    intent.putExtra("com.example.twicelyricswallpaper.extra.AUTOPLAY", true);
                                    intent.putExtra("com.example.twicelyricswallpaper.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(intent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                // Returns handled at once after telling the user that the service
                                // could not be started.
                                return true;
                            }
                        }
                    }
                    handled = true;
                    break;
                // Download without autoplay, with the same downloadable, non-live conditions and
                // the same bound or intent paths.
                case 12:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(playlistItem.url);
                            } else {
                                intent = new Intent(
                                        "com.example.twicelyricswallpaper.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.example.twicelyricswallpaper.extra.FROM_URI",
                                        playlistItem.url);
                                intent.putExtra("com.example.twicelyricswallpaper.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Cancelling needs a bound cache service; without one the action does nothing but
                // is still handled.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null) {
                            cacheService.cancelDownload(playlistItem.url);
                        }
                    }
                    handled = true;
                    break;
                case 14:
                case 15:
                    playTrack(index);
                    handled = true;
                    break;
                // Pause and stop act only when the service plays this playlist and the row is
                // selectable, and they turn auto play off first.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isSelectable(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isSelectable(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;
                // Rewinds the track the service plays from this list and resets its cache
                // progress; for another list only the cache progress is reset, and only with a
                // bound cache service. The adapter redraws when either happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean success = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isSelectable(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setCacheProgress(playlist.getItemUri(index), 0);
                            }
                            success = true;
                        } else if (cacheService != null) {
                            cacheService.setCacheProgress(playlist.getItemUri(index), 0);
                            success = true;
                        }
                        if (success) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Deletes the cached file directly or by intent to the cache service.
                case 19:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(playlistItem.url);
                            } else {
                                intent = new Intent(
                                        "com.example.twicelyricswallpaper.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.example.twicelyricswallpaper.extra.FROM_URI",
                                        playlistItem.url);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    break;
            }
        }
        // Anything not handled here goes to the base class, whose answer is returned.
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Set-up order: content and controls, saved state, the launching intent's AutoPlayTrack, then
     * the playlist, which is loaded from the manager, built from resources, or left to a load
     * already in progress; volume keys, ads, rotation and colours follow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setTitleResource(getTitleResource());
        // The controls layout is inflated into the stub, and setInflatedId(View.NO_ID) lets the
        // inflated view keep its own id, so later lookups by R.id.music_controls find the
        // LinearLayout rather than the stub.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View musicControlsView = viewStub.inflate();
            if (musicControlsView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleModeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeButton != null) {
            shuffleModeButton.setOnClickListener(this);
        }
        ImageButton repeatModeButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatModeButton != null) {
            repeatModeButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            // A pending fetch counts as restoring track info too, which makes the playlist load
            // below use a max age of 0.
            restoringTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString(KEY_LAST_BAD_URL);
            pendingItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            infoTitle = savedInstanceState.getString(KEY_INFO_TITLE);
            infoAlbum = savedInstanceState.getString(KEY_INFO_ALBUM);
            infoArtist = savedInstanceState.getString(KEY_INFO_ARTIST);
            infoYear = savedInstanceState.getString(KEY_INFO_YEAR);
            infoShoutcast = savedInstanceState.getString(KEY_INFO_SHOUTCAST);
            infoDescription = savedInstanceState.getString(KEY_INFO_DESCRIPTION);
            infoScrollY = savedInstanceState.getInt(KEY_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // The restored title is applied at once, before the service has connected.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRunning = savedInstanceState.getBoolean(KEY_REFRESH_ANIMATION_RUNNING);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // No start of track 0 is requested at creation; only an AutoPlayTrack extra can start
        // playback.
        shouldRefreshList = false;
        // With no load already running, an expandable list is asked from the manager and arrives
        // by broadcast, while a plain list is built here from the four array resources and shown
        // at once.
        if (!isPlaylistLoading()) {
            playlistExpandable = Playlist.isExpandable(this,
                    getTrackTypesResource(),
                    getTrackFilesResource());
            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAge = DateUtils.DAY_IN_MILLIS;
                // While track info is shown or being restored, the manager is asked with a max age
                // of 0 instead of one day.
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = getPlaylistKey();
                expander = expander.withResources(this,
                        getTrackFilesResource(),
                        getTrackTitlesResource(),
                        getTrackDescriptionsResource(),
                        getTrackTypesResource());
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerName = this.getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // A load is already running from an earlier instance, so no new one starts; a fresh
            // start computes the flags that saved state would otherwise have restored, and an
            // expansion still in progress gets its animation back.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        getTrackTypesResource(),
                        getTrackFilesResource());
                needRefreshAction = playlistExpandable;
            }
            if (isPlaylistExpanding()) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 takes the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * The info dialog's view is kept in trackInfoView for filling; both its OK button and a cancel
     * clear showingTrackInfo so it is not shown again after recreation. The progress dialog's
     * cancel stops a running fetch and removes the dialog, so it is created anew next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(
                        this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(
                                    DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // With no task, as when the dialog was restored after recreation,
                        // cancelling does nothing to the fetch state.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share action is pinned to the toolbar when enabled and removed otherwise; the refresh
     * item is kept only for expandable playlists, and an animation requested earlier starts now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The menu's final setup is left to the base class's createOptionsMenu.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled so its callback does not show dialogs on a destroyed
        // activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh saves the list position and rebuilds the playlist; mode
     * items set the modes silently; share composes a message from the service's track or the
     * list's selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                handled = true;
                break;

            // The shuffle items leave handled false, so the base class is still asked and its
            // answer decides the return value.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            // The repeat items act only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.share:
                String message = "";
                // The service's active track is preferred: its title, unless it is the no-track
                // text, plus its URL when shareable. Otherwise the list's current item is used,
                // and an empty result falls back to the AppText text.
                if (audioService != null && audioService.hasActiveTrack()) {
                    String title = audioService.getCurrentTrackTitle();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildShareText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppText.get(this, currentIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
            if (!handled) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        // The list position is saved each time the activity loses the foreground.
        super.onPause();
        savePosition();
        retainingConfig = false;
    }

    /**
     * Fills the info dialog from the info fields each time it is shown; each section's heading,
     * line and text appear only when the field is non-empty. The progress dialog branch starts the
     * fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled when the dialog is not meant to be showing or its view was not
            // inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // A missing title shows the track_has_no_title text instead of an empty line.
                    title.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                boolean artistFound = infoArtist != null && infoArtist.length() > 0;
                if (artistFound) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(infoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                boolean albumFound = infoAlbum != null && infoAlbum.length() > 0;
                if (albumFound) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(infoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                boolean yearFound = infoYear != null && infoYear.length() > 0;
                if (yearFound) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(infoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                boolean shoutcastInfoFound = infoShoutcast != null && infoShoutcast.length() > 0;
                if (shoutcastInfoFound) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(infoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                boolean descriptionFound = infoDescription != null && infoDescription.length() > 0;
                if (descriptionFound) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(infoDescription);
                        description.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, when the scroll view knows
                        // its content height; scrolling at once would stop at 0.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // pendingItem comes from the context menu or from saved state. Live streams use the
            // stream loader unless the URL was recorded in lastBadUrl. Assets are read through an
            // AssetFileDescriptor. Everything else is fetched by URL. In every case pendingItem
            // stays set until showTrackInfo runs, so a recreation restarts the fetch.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.source.isLive()) {
                    // Only a URL that is not lastBadUrl is fetched with the stream loader; a known
                    // bad URL shows the dialog with empty info right away.
                    if (isNewUrl(item.url)) {
                        pendingItem = item;
                        PlaylistLoaderHost.LoadCallback streamCallback = createStreamInfoCallback(item);
                        PlaylistLoaderHost loaderTask = new PlaylistLoaderHost(streamCallback);
                        metadataTask = loaderTask;
                        loaderTask.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, LoadResult.empty());
                    }
                    return;
                }
                pendingItem = item;
                TrackInfoCallback callback = createTrackInfoCallback(item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    metadataTask = assetTask;
                    try {
                        String url = item.url;
                        String folder = playlist.folder;
                        // The asset path joins the playlist folder and the URL, for example folder
                        // "a" and URL "b" give "a/b"; a null or empty folder leaves the URL alone.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(createShowTrackInfoRunnable(item));
                        }
                    }
                    return;
                }
                // Any other item is fetched by its URL on RemoteInfoTask, which reports through
                // the same callback.
                RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                metadataTask = remoteTask;
                remoteTask.execute(new String[]{item.url});
                return;
            }
            // With nothing to fetch, the progress dialog is removed in a later message, after it
            // has been shown, and the user is told.
            if (handler != null) {
                handler.post(createUnableToGetInfoRunnable());
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens, so they follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                modeItem = modeMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        break;
                }
                modeItem = modeMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound groups from setAsRingtoneWithPermission; the sound is set
     * only when the first result is granted, and an empty result array, as after an interrupted
     * request, sets nothing. Both pending values are reset in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingGroup = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return: an expanded list is expanded again
        // and a saved one is reloaded if under a day old.
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = getPlaylistStatus();
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is going through a configuration change; onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending fetch is saved so onCreate restarts it with a fresh playlist load.
        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(KEY_LAST_BAD_URL, lastBadUrl);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the view only while the dialog is shown; otherwise no
        // offset is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_INFO_SCROLLY, infoScrollY);
            }
        }
        outState.putString(KEY_INFO_TITLE, infoTitle);
        outState.putString(KEY_INFO_ALBUM, infoAlbum);
        outState.putString(KEY_INFO_ARTIST, infoArtist);
        outState.putString(KEY_INFO_YEAR, infoYear);
        outState.putString(KEY_INFO_SHOUTCAST, infoShoutcast);
        outState.putString(KEY_INFO_DESCRIPTION, infoDescription);

        outState.putBoolean(KEY_REFRESH_ANIMATION_RUNNING, progressRunning);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service with the START action unless already bound or binding, and registers
     * the three receivers once each. The controls are redrawn right away, showing the no-track
     * state until the connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The stream type is read again on every start, so a change made elsewhere applies when
        // the user returns.
        streamType = PodcastPreferences.getStreamType(this);
        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.callerio.twicelyricswallpaper.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.callerio.twicelyricswallpaper.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Every audio broadcast the AudioServiceReceiver handles is listed in this filter; a
            // new action must be added in both places.
            IntentFilter filter = new IntentFilter("com.callerio.twicelyricswallpaper.broadcast.STATE_CHANGED");
            filter.addAction("com.callerio.twicelyricswallpaper.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.callerio.twicelyricswallpaper.broadcast.POSITION_CHANGED");
            filter.addAction("com.callerio.twicelyricswallpaper.broadcast.TRACK_CHANGED");
            filter.addAction("com.callerio.twicelyricswallpaper.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.callerio.twicelyricswallpaper.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.callerio.twicelyricswallpaper.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // The manager's actions carry this section's prefix, so broadcasts for other sections'
            // playlists do not reach this receiver.
            IntentFilter filter = new IntentFilter(
                    getPlaylistManagerPrefix() + "broadcast.PLAYLIST_LOADED");
            filter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_SAVED");
            filter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_EXPANDED");
            filter.addAction(getPlaylistManagerPrefix() + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackState();
    }

    /**
     * Saves the playlist unless the manager is already saving. Unbinds a completed connection or
     * one still binding. The cleared views are looked up again by the next refresh.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Saving is skipped for lists built from resources, which onCreate can rebuild, and while
        // the manager is already saving.
        if (playlistExpandable && !isPlaylistSaving()) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbinding also covers a bind that has not completed, so the flags are cleared together
        // and onStart can bind again.
        if (serviceConnected || serviceBinding) {
            unbindService(audioConnection);
            serviceConnected = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These cached views are looked up again on the next refresh; stopping the animation also
        // clears its pending request.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The activity field must be set before execute, since doInBackground reads it without a
     * check. The task walks the playlist and aligns each cached entry with its file and with the
     * player, and onPostExecute redraws the list only when an entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio473894 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Check that cached files of the playlist's items still exist
                // and bring their cache status in line with the player.
                boolean wifiAvailable = NetworkPolicy.isWifiAvailable();
                // A cached file counts as present only when wifi is available and the file exists
                // at its cache path, so without wifi pinned entries lose their flag and downloaded
                // ones fall back to NONE.
                boolean isNetworkAvailable = NetworkPolicy.isNetworkAvailable();
                if (activity.audioService != null) {
                    boolean isPlaylistSame = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    // When the service plays another list, the current item is an empty item, so
                    // isCurrentItem comes out false for every row, checked against the same item
                    // on each pass.
                    AudioItem currentItem = isPlaylistSame
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrentItem = item.isSame(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    boolean fileExists = wifiAvailable &&
                                            (activity.cacheService != null &&
                                                    cacheItem.path != null &&
                                                    cacheItem.path.length() > 0 &&
                                                    (new File(activity.cacheService.getCachePath(cacheItem.path))).exists());
                                    if (!fileExists) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists = wifiAvailable &&
                                            (activity.cacheService != null &&
                                                    cacheItem.path != null &&
                                                    cacheItem.path.length() > 0 &&
                                                    (new File(activity.cacheService.getCachePath(cacheItem.path))).exists());
                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // A queued entry is downloaded when any network is available and
                                // the item is downloadable and not live; an entry still marked
                                // playing or streaming but no longer current is set to STOPPED.
                                if (isNetworkAvailable && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.downloadFile(item.url);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING ||
                                        status == CacheItem.Status.STREAMING)
                                        && (!isPlaylistSame || !isCurrentItem)) {
                                    activity.cacheService.setItemStatus(uri,
                                            CacheItem.Status.STOPPED);
                                    result = true;
                                }
                            }
                            // The current item gets its status from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused; any other state skips it
                            // without marking a change.
                            if (isPlaylistSame && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.Status.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.Status.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri,
                                            CacheItem.Status.PAUSED);
                                } else {
                                    continue;
                                }
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without a bound service only the file checks run, since there is no player
                    // state to compare.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                boolean fileExists = false;
                                if (cacheItem.pinned) {
                                    fileExists = wifiAvailable &&
                                            (activity.cacheService != null &&
                                                    cacheItem.path != null &&
                                                    cacheItem.path.length() > 0 &&
                                                    (new File(activity.cacheService.getCachePath(cacheItem.path))).exists());
                                    if (!fileExists) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    fileExists = wifiAvailable &&
                                            (activity.cacheService != null &&
                                                    cacheItem.path != null &&
                                                    cacheItem.path.length() > 0 &&
                                                    (new File(activity.cacheService.getCachePath(cacheItem.path))).exists());
                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object o) {
            // The Boolean from doInBackground decides the redraw, and a cancelled task or a
            // missing list view leaves the list as it is.
            Boolean result = (Boolean) o;
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
