package com.callerio.twicelyricswallpaper;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} for loading, expanding and saving {@link Playlist}s on a
 * thread separate from the UI thread. Results are reported with local broadcasts,
 * and the last status is kept in the shared preferences.
 */
public class Audio473886_PlaylistManager extends IntentService {

	/**
	 * Actions and broadcasts use this prefix. Extras use a prefix without Audio473886, and
	 * receivers must match both exactly.
	 */
	public static String getPrefix() {
		return "com.callerio.twicelyricswallpaper.Audio473886.PlaylistManager.";
	}
	/**
	 * Action to load a playlist.
	 */
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	/**
	 * Name of the playlist file. Load and save both require it to be non-empty.
	 */
	private static final String EXTRA_FILENAME = "com.callerio.twicelyricswallpaper.PlaylistManager.extra.FILENAME";
	/**
	 * If greater than 0 and the playlist file is older than this time in
	 * milliseconds, then the playlist is treated as stale and not loaded.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.callerio.twicelyricswallpaper.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * 24 hours.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;
	/**
	 * Action to expand a playlist that was recently loaded.
	 */
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	/**
	 * Action to save a playlist that was loaded or expanded.
	 */
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	/**
	 * Action to cancel any action that is under way. If there is no action under way,
	 * nothing needs to happen.
	 */
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	/**
	 * Intent action to broadcast after a playlist is loaded.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	/**
	 * Intent action to broadcast when a playlist could not be loaded. 
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Intent action to broadcast after a playlist is expanded.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Broadcast after a playlist is saved; it carries the filename.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	/**
	 * Intent action to broadcast when an action failed or was cancelled.
	 */
	public static final String ACTION_BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
	/**
	 * Field containing the playlist status in {@link PlaylistStatus}.
	 */
	public static final String EXTRA_STATUS = "com.callerio.twicelyricswallpaper.PlaylistManager.extra.STATUS";
	/**
	 * Resource ID of the string array that lists the playlist files.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.callerio.twicelyricswallpaper.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Resource ID of the string array that lists the track names.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.callerio.twicelyricswallpaper.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * Resource ID of the string array that lists the track descriptions.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.callerio.twicelyricswallpaper.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * Resource ID of the string array that indicates the media type.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.callerio.twicelyricswallpaper.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * ID of the playlist that was loaded or expanded.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.callerio.twicelyricswallpaper.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PREFERENCES_NAME = "com.callerio.twicelyricswallpaper.Audio473886.PlaylistManager";
	private static final String PREFERENCE_KEY_STATUS = "STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.callerio.twicelyricswallpaper.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Static, so the playlist outlives each service instance. Expand and save read it from a
	 * previous intent.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * The loader, kept so that it can be cancelled.
	 */
	volatile private Playlist.PlaylistLoader loader;
	/**
	 * The expander of the {@link #loadedPlaylist}, kept so that it can be cancelled.
	 */
	volatile private Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread; volatile makes the
	 * change visible there.
	 */
	volatile private boolean cancelled;
	volatile private PlaylistStatus status;
	private LocalBroadcastManager broadcastManager;

	
	{
		// Starting at UNKNOWN means broadcastError always has a status name to send.
		status = PlaylistStatus.UNKNOWN;
	}
	

	/**
	 * Constructor, needed by Android.
	 */
	public Audio473886_PlaylistManager(){
		// The name labels the worker thread.
		super("Audio473886_PlaylistManager");
	}
	
	/**
	 * Creates the {@link Intent} that can be used to tell the service to load
	 * the playlist in the background.
	 * 
	 * @param context
	 * @param filename
	 * @return the {@link Intent} that can be used to tell the service to load
	 * the playlist in the background.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent load = new Intent(ACTION_LOAD, null, context, Audio473886_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the stale check, so this intent loads a file of any age.
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return load;
	}
	
	
	/**
	 * Handles the load, expand, save and cancel actions. Results are reported
	 * with local broadcasts.
	 */
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) { 
    			setStatus(PlaylistStatus.LOADING);
    			String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
    			
    			// The 24-hour default applies only when the extra is absent.
    			long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
    					DEFAULT_MAX_AGE_MILLISECS);
    			
    			// A missing or empty filename fails at once with ERROR_LOADING. If the filename is
    			// null, the error broadcast carries none.
    			if (playlistFilename == null || "".equals(playlistFilename)) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(playlistFilename, null);
    				return;
    			}
    				
    			Playlist playlist = loadPlaylist(playlistFilename, maxAgeMilliSeconds);
    			// Checked after loading because a cancel can arrive on the main thread while
    			// loadPlaylist runs.
    			if (cancelled || (loader != null && loader.isCancelled())
    					|| (expander != null && expander.isCancelled())) {
    				setStatus(PlaylistStatus.CANCELLED_LOADING);
    				broadcastError(playlistFilename, null);
    				return;
    			}
			
    			if (playlist != null) {
			        if (playlist != null) {
			        	// Notify that the playlist has been loaded, so that it can be expanded.
			        	Intent loadedIntent = new Intent();
			    		loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
			    		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    		// Stored before the broadcast so a receiver can already read it through
			    		// getLoadedPlaylist.
			    		loadedPlaylist = playlist;
			    		loadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
			    		loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    		broadcastManager.sendBroadcast(loadedIntent);
		    		}
    			} else {
    	        	// Notify that the playlist could not be loaded.
    	        	Intent notLoadedIntent = new Intent();
    	    		notLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
    	    		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	    		// The status is the one loadPlaylist set, or still LOADING when the loader
    	    		// reported failure.
    	    		notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
    	    		notLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
    	    		broadcastManager.sendBroadcast(notLoadedIntent);
    				
    			}
            }
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
	            // Expansion works only on a playlist kept from an earlier load or expand. Without
	            // one it fails at once.
	            Playlist loaded = Audio473886_PlaylistManager.loadedPlaylist;
				if (loaded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
            	String playlistId = loaded.id;
            	
            	// Missing resource IDs default to 0, and getStringArray(0) throws
            	// Resources.NotFoundException, so all four must be passed.
            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            	boolean saveAfterExpanding = false;
            	// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
            	if (!"".equals(playlistFilename)
            			&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
            		saveAfterExpanding = true;
            	}
            	
            	Playlist playlist;
            	if (cancelled){
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, loaded.id);
    				playlist = null;
    				return;
            	} else if (loaded != null) {
								
					Resources resources = getResources();
					if (resources != null) {
		            	expander = new Playlist.PlaylistExpander(
		            			loaded.id, loaded.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions 
									= resources.getStringArray(descriptionsResId);
							String[] trackTypes 
									= resources.getStringArray(trackTypesResId);
							// Copy the playlist data to the expander.
							expander.expandMode = loaded.expandMode;
							expander.shuffleMode = loaded.shuffleMode;
							expander.repeatMode = loaded.repeatMode;
							expander.ownerName = loaded.ownerName;
							playlist = expander.expand(files, titles,
									descriptions, trackTypes).build();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
				} else {
					playlist = null;
				}

            	// Checked after expand: a cancel during expansion voids the result even when a
            	// playlist came back.
            	if (expander != null && expander.isCancelled()) {
            		// Cancelled, which needs to be indicated
            		// in case another loader is run immediately after this one.
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, playlistId);
    				return;
				}
            	
        		if (playlist != null) {
    				setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					        
			        if (playlist != null) {
			        	// Notify that the playlist has been expanded, so that it can be saved.
			        	Intent expandedIntent = new Intent();
			        	expandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
			    		expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    		// The expanded playlist replaces the loaded one, so a later save writes
			    		// it.
			    		loadedPlaylist = playlist;
			    		expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    		broadcastManager.sendBroadcast(expandedIntent);
		    		}
			        
			        if (saveAfterExpanding) {
			        	savePlaylist(playlist, playlistFilename);
			        }

    			} else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, playlistId);
    			}
            }  else if (ACTION_SAVE.equals(action)) { 
    			setStatus(PlaylistStatus.SAVING);
    					            		
    			String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
    			Playlist playlist = loadedPlaylist;

    			// Saves whatever was loaded or expanded last. Null gives ERROR_SAVING.
    			savePlaylist(playlist, playlistFilename);
    			
            }  else if (ACTION_CANCEL.equals(action)) { 
    			// Handled in onStartCommand.
            }
        }
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; loads are cancelled.
		if (status != PlaylistStatus.SAVING) {
			// Only if not saving.
			if (loader != null && (loader.isQueued() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// Cancel any playlist expansion as well.
		if (expander != null &&
				(expander.isQueued() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}
	

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here because onStartCommand runs on the main thread at once, while
            // onHandleIntent queues intents behind the running one.
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (loader != null) {
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
            	stopSelf();
            }
		}
		// The cancel intent is still queued by super; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * Loads the playlist from the given file.
	 * 
	 * @return the playlist, or <code>null</code> if it was not loaded or is stale.
	 */
	private Playlist loadPlaylist(String playlistFilename,
			long maxAgeMilliSeconds) {
		
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading so a slow load does not add to the file's age.
				long currentTimeMilliSeconds = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				// Returns null and leaves the status unchanged.
				if (loader.isCancelled() || loader.hasError()) {
					return playlist;
				}

				// The file exists, so find out whether it is too old.
				long playlistAge
						= currentTimeMilliSeconds - loader.lastModified;
				// A max age of 0 or less disables the check. A future timestamp, giving a negative
				// age, also counts as stale. A 90,000,000 ms old file against the 86,400,000 ms
				// default is STALE.
				if (maxAgeMilliSeconds > 0
						&& (playlistAge < 0 || playlistAge > maxAgeMilliSeconds)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
	        
				playlist = loader.build(this);

				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException fe) {
				setStatus(PlaylistStatus.NOT_FOUND);                        
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}
			
		setStatus(PlaylistStatus.SAVING);
		// This replaces the kept loader, so a cancel from now on targets the save.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null){
			try {
				loader.save(this, playlistFilename);
				
				setStatus(PlaylistStatus.SAVED);
			    // Notify that the playlist has been saved.
			    Intent savedIntent = new Intent();
				savedIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        savedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		        broadcastManager.sendBroadcast(savedIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(playlistFilename, null);
			}
		}
	}	
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}


	static void setLoadedPlaylist(Playlist playlist) {
		Audio473886_PlaylistManager.loadedPlaylist = playlist;
	}


	/**
	 * Just returns the {@link PlaylistStatus} that was last indicated.
	 * 
	 * @param contextWrapper
	 * @return the {@link PlaylistStatus} that was last indicated.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	// The status is read from preferences, so it can be read without a running service. The
    	// stored name must match a PlaylistStatus constant, or valueOf throws
    	// IllegalArgumentException.
    	SharedPreferences preferences
    			= contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREFERENCE_KEY_STATUS)) {
				String statusString = preferences.getString(PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		
		return status;
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences preferences
				= getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_KEY_STATUS, status.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// any broadcast that follows.
				editor.commit();
			}
		}
	}


	private void broadcastError(String playlistFilename, String playlistId) {
        Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		// Filename and ID are optional extras; null values are left out.
		if (playlistFilename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}


	/**
	 * The stored status stays LOADING or EXPANDING until setStatus runs again, even after the
	 * service stops.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio473886_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio473886_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio473886_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

}
