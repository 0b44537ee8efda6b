/*
 * Shows a grid of square thumbnails for images stored under this gallery's asset folder, opens a
 * detail screen when one is tapped, and offers a long-press menu to set the image as wallpaper or
 * share it. The context-menu handler encodes the action in the group id and the item position in
 * the item id, checks storage permission, and hands off to setWallpaper, either directly or after
 * onRequestPermissionsResult. setWallpaper streams the asset to WallpaperManager on old platforms,
 * or else copies it to the Pictures folder, registers it with MediaStore and launches a "set as"
 * chooser. The wallpaperPending flag is shared with a broadcast receiver, registered in onCreate
 * and unregistered in onDestroy, which shows one success toast per request.
 */
package com.callerio.twicelyricswallpaper;

import android.Manifest;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore.Images.Media;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery188713 extends AndromoActivity implements PhotoClickListener
{
	/**
	 * Computed once when the class loads; it is static so the static nested view holder can read
	 * it when deciding which menu entries to add.
	 */
	private static boolean wallpaperEnabled = !IntentLauncher.isWallpaperUnsupported();
	private static boolean shareEnabled = true;
	/**
	 * Shared by every instance; shouldShowPrompt delegates to it with the key "none".
	 */
	private static AndromoActivity.PromptHelper helper = new AndromoActivity.PromptHelper();

	@Override
	protected final boolean shouldShowPrompt()
	{
		return helper.isEnabled(this, "none");
	}

	@Override
	protected final void setupContentView()
	{
		setContentView(R.layout.photo_index_main);
	}

	@Override
	public final void loadContentAd()
	{	
		super.loadContentAd();
		com.callerio.twicelyricswallpaper.AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected final boolean shouldShowAds()
	{
    return false;
	}

	@Override
	public final String [] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected final String getActivityType()
	{
		return "Photo Index";
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Gallery188713_activity_title);
	}

	
	/**
	 * Reacts to the system wallpaper-changed broadcast, but toasts only while a request made here
	 * is pending, so wallpaper changes from elsewhere stay silent; clearing the flag limits it to
	 * one toast per request.
	 */
	private final class WallpaperChangeReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	};
	
	int lastPosition = -1;
	private int lastPosition2 = -1;
	/**
	 * Set to true just before the asset is streamed into WallpaperManager, and cleared either by
	 * the receiver on success or by the IOException handlers.
	 */
	private boolean wallpaperPending = false;
	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
	/**
	 * Static, so it holds no reference to the activity apart from the listener passed in.
	 * Thumbnail names come from Gallery188713_photo_index_files, while wallpaper and share use
	 * Gallery188713_photo_files at the same position, so the two arrays must stay aligned.
	 */
	public static final class PhotoAdapter extends RecyclerView.Adapter
	{
		private final LayoutInflater inflater;
		int photoIndexArrayId = R.array.Gallery188713_photo_index_files;
		String[] photoFiles;
		Resources resources;				
		private ImageLoader imageLoader = null;
		private int thumbSize;
		private PhotoClickListener itemClickListener;
		
		public PhotoAdapter(Context context, int thumbSize, PhotoClickListener itemClickListener)
		{
			inflater = LayoutInflater.from(context);
			imageLoader = ImageLoader.getInstance(context);
			resources = context.getResources();
			photoFiles = resources.getStringArray(photoIndexArrayId);
			this.thumbSize = thumbSize;
			this.itemClickListener = itemClickListener;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
				int viewType) {
		    View view = LayoutInflater.from(parent.getContext())
		        .inflate(R.layout.index_grid_entry, parent, false);
			return new PhotoViewHolder(view, thumbSize, itemClickListener);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder,
				int position) {

			PhotoViewHolder viewHolder = (PhotoViewHolder) holder;
			
			if (viewHolder != null && viewHolder.thumbnail != null) {
				// The path is relative to the assets root, and the folder prefix matches the one
				// built in getImagePath.
				String imageSrcPath = "Gallery188713" + "/" + "gallery_904210_548182_188713" + "/" + photoFiles[position];
				ImageLoadCallback callback = new ImageLoadCallback(viewHolder.thumbnail, imageSrcPath);

				// The tag records which path this recycled view is waiting for; it is cleared when
				// the loader returns a drawable immediately, so it stays set only while a load is
				// outstanding.
				viewHolder.thumbnail.setTag(imageSrcPath);
				BitmapDrawable image = imageLoader.load(imageSrcPath, callback);
				if (image != null) {
					viewHolder.thumbnail.setImageDrawable(image);
					viewHolder.thumbnail.setTag(null);
				}
			}
		}

		@Override
		public int getItemCount() {
			return photoFiles.length;
		}
		
		public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

			ImageView thumbnail = null;
			private PhotoClickListener clickListener;

			public PhotoViewHolder(View itemView, int thumbSize, PhotoClickListener itemClickListener) {
				super(itemView);
				clickListener = itemClickListener;
				itemView.setOnClickListener(this);
				// The long-press menu is attached only when at least one action is enabled, so
				// with both off a long press shows nothing.
				if (wallpaperEnabled || shareEnabled) {
				    itemView.setOnCreateContextMenuListener(this);
				}
				thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
				if (thumbnail != null) {
					// Forces a square thumbSize by thumbSize cell, where thumbSize is the column
					// width computed in onCreate.
					thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbSize, thumbSize));
				}
			}

			@Override
			public void onClick(View view) {
		        if (clickListener != null) {
		        	// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the item is
		        	// being removed, and it is passed to the listener unchanged.
		        	int position = getAdapterPosition();
		            clickListener.onItemClick(position);
		        }
			}
						
			public void onCreateContextMenu(ContextMenu menu, View view,
					ContextMenu.ContextMenuInfo menuInfo) {
				int position = getAdapterPosition();
				menu.setHeaderTitle(R.string.photo_context_menu_title);
				if (wallpaperEnabled) {
					// The group id picks the action (1 for wallpaper, 3 for share) and the item id
					// carries the adapter position; onContextItemSelected decodes both.
					menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);	
				}
				if (shareEnabled) {
					menu.add(3, position, 0, R.string.photo_context_menu_share);	
				}
		    }
			
		}

	}

	/**
	 * Set to 2 before each request; onRequestPermissionsResult matches on that same value.
	 */
	int storagePermissionRequestCode;
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    // The item id is the adapter position stored by onCreateContextMenu, not a menu resource
	    // id.
	    int position = item.getItemId();
	    if (position != RecyclerView.NO_POSITION) {
		    switch (item.getGroupId()) {
		    case 0:
		        return super.onContextItemSelected(item);
		    case 1:
		    	if (!wallpaperEnabled) {
		    		return true;
		    	}
		    	storagePermissionRequestCode = 2;
		    	// Kept in a field so setWallpaper can resume from onRequestPermissionsResult after
		    	// the asynchronous permission prompt.
		    	selectedPosition = position;
		          if (ContextCompat.checkSelfPermission(this,
		          		Manifest.permission.WRITE_EXTERNAL_STORAGE)
		          		!= PackageManager.PERMISSION_GRANTED) {

		          	// When a rationale is due, a dialog asks first: OK starts the permission
		          	// request, while Cancel does nothing, so no wallpaper is set.
		          	if (ActivityCompat.shouldShowRequestPermissionRationale(this,
		          			Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		          		String explanation = this.getString(R.string.file_save_permission_request);
		          		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		          			public void onClick(DialogInterface dialog, int which)
		          			{
		          				switch (which) {
		          				case Dialog.BUTTON_POSITIVE:
		          					ActivityCompat.requestPermissions(Gallery188713.this,
		          							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		          							storagePermissionRequestCode);
		          					break;
		          				case Dialog.BUTTON_NEGATIVE:
		          					break;
		          				}
		          			}
		          		};
		          		new AlertDialog.Builder(this)
		          		.setMessage(explanation)
		          		.setPositiveButton(android.R.string.ok, listener)
		          		.setNegativeButton(android.R.string.cancel, listener)
		          		.create()
		          		.show();
		          	} else {
		          		// No explanation needed, we can request the permission.

		          		ActivityCompat.requestPermissions(this,
		          				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		          				storagePermissionRequestCode);
		          	}
		          	// Returns without setting the wallpaper yet; it is set later from
		          	// onRequestPermissionsResult, and only if the permission is granted.
		          	return true;
		          }
		      setWallpaper(selectedPosition);
		      return true;
		    // Group 2 is consumed with no action.
		    case 2:
		        return true;
		    case 3:
		    	if (!this.shareEnabled) {
		    		return true;
		    	}
		    	// getSharingIntent returns null when sharing is off or the asset path is empty,
		    	// and in either case nothing is started.
		    	Intent sendIntent = this.getSharingIntent(position);
		    	if (sendIntent != null) {
					this.startActivity(sendIntent);
		    	}
		    	return true;
		    default:
		        return super.onContextItemSelected(item);
		    }
	    }
	    
	    return super.onContextItemSelected(item);
	}


	private int selectedPosition;
	
	private void setWallpaper(int position) {	  	
		if (!wallpaperEnabled) {
			return;
		}
		
		// On builds below Gingerbread with no chooser available, the asset is streamed straight
		// into WallpaperManager and external storage is never touched.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.canUseChooser()) {
			// No "set as" chooser: set the asset directly as wallpaper
			String imageAssetPath = getImagePath(position);
			if (imageAssetPath != "") {
				try {
					wallpaperPending = true;
					InputStream assetStream = getResources().getAssets().open(imageAssetPath);
					WallpaperManager wm = WallpaperManager.getInstance(this);
					try {
						wm.setStream(assetStream);
					} finally {
						assetStream.close();
					}

					// wallpaperPending stays true here, so the receiver shows the success toast
					// when the change broadcast arrives.
					return;
				}
				catch (IOException e) {
					wallpaperPending = false;
					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG)
					.show();
					return;
				}
			}
			return;
		}

			if (wallpaperEnabled) {
				String imageAssetPath = getImagePath(position);
				InputStream assetStream = null;
				if (imageAssetPath != "") {
					// The chooser is given a MediaStore content URI, which needs a real file on
					// shared storage, so the asset is copied out first.
					Uri savedUri = copyImageToPictures(position, wallpaperEnabled);
					File saved = new File(savedUri.getPath()); 
		            String imagePath = saved.getAbsolutePath();
		            Uri mediaUri = null;
		            ContentResolver resolver = getContentResolver();
		            // Reuses an existing MediaStore row for this exact path; if none exists and
		            // the copy is on disk, a new row is inserted. If both fail, mediaUri stays
		            // null and nothing is launched.
		            Cursor c = resolver.query(Media.EXTERNAL_CONTENT_URI,
		                    new String[] { Media._ID }, Media.DATA + "=? ",
		                    new String[] { imagePath }, null);
		            if (c != null && c.moveToFirst()) {
		                int id = c.getInt(c.getColumnIndex(Media._ID));
		                mediaUri = Uri.withAppendedPath(Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
		            } else if (saved.exists()) {
		                ContentValues values = new ContentValues();
		                values.put(Media.DATA, imagePath);
		                mediaUri = resolver.insert(Media.EXTERNAL_CONTENT_URI, values);
		            }
		            if (c != null) {
		                c.close();
		            }
		            if (mediaUri != null) {
						// ACTION_ATTACH_DATA with an image type produces the system "set as"
						// picker, and the flags let the chosen app read and write the MediaStore
						// entry.
						final Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
						intent.setDataAndType(mediaUri, "image/*");
						intent.putExtra("mimeType", "image/*");
						intent.addFlags(
								Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
						chooser
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						try {
							startActivity(chooser);
							return;
						} catch (ActivityNotFoundException e) {
							// This runs only when no activity can handle the chooser: the fallback
							// is tried first, and otherwise the asset is streamed directly, as in
							// the pre-Gingerbread branch.
							if (WallpaperSupport.isFallbackAvailable()) {
								WallpaperSupport.startFallback(this);
								return;
							}
							try {
								assetStream = getResources().getAssets().open(imageAssetPath);
								wallpaperPending = true;
								WallpaperManager wm = WallpaperManager.getInstance(this);
								try {
									wm.setStream(assetStream);
								} finally {
									assetStream.close();
								}

								return;
							}
							catch (IOException ioe) {
								wallpaperPending = false;
								Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG)
								.show();
								return;
							} catch (NullPointerException npe) {
								return;
							}
						}
		            }
				}
			}
	}

	

  /**
   * Maps a position to an asset-relative path, e.g. "a.jpg" becomes
   * "Gallery188713/gallery_904210_548182_188713/a.jpg"; an empty string means there is no image. A
   * position outside the array throws ArrayIndexOutOfBoundsException.
   */
  private String getImagePath(int position) {
		String[] photoFiles = getResources().getStringArray(R.array.Gallery188713_photo_files);
		String imageAssetFile = "";
  	if (photoFiles[position] != "") {
  		imageAssetFile = "Gallery188713" + "/" + "gallery_904210_548182_188713" + "/" + photoFiles[position];
	    
    }
  	return imageAssetFile;
  }

  private Uri copyImageToPictures(int position, boolean forWallpaper) {
  	String imageAssetPath = getImagePath(position);
    

    Uri saved = null;
    File fsaved = null;
		AssetFileDescriptor fd = null;
  	if (imageAssetPath != "") {
  		Uri file = Uri.parse(imageAssetPath);
  		if (file != null) {
  			String basename = file.getLastPathSegment();
  			// ext keeps the leading dot, so "a.jpg" gives ".jpg".
  			String ext = basename.substring(basename.lastIndexOf("."));
  			if (forWallpaper) {
	    			if (basename != null && !"".equals(basename)) {
	    				ext = basename.substring(basename.lastIndexOf("."));
	    				// Wallpaper copies are always named "wallpaper" plus the original
	    				// extension; uniqueFilePath adds a number when that name is already taken.
	    				basename = "wallpaper";
	    			} else {
	    				basename = "wallpaper";
	    				ext = ".jpg";
	    			}
	    		} else if (basename == null || "".equals(basename)) {
	    			basename = "image";
	    			ext = ".jpg";
	    		}
  			
  			File f;
  			// Froyo and later use the public Pictures directory API, while older builds build the
  			// same location by hand; both end in the "Twice Lyrics" subfolder, which mkdirs
  			// creates along with any missing parents.
  			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
  				f = new File(Environment.getExternalStoragePublicDirectory(
  						Environment.DIRECTORY_PICTURES), File.separator + "Twice Lyrics");
  			} else {
  				f = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Twice Lyrics");
  			}
  			if (!f.exists()) {
    				f.mkdirs();
  			}
  			String uniqueFileName = f.getAbsolutePath();

  			if (uniqueFileName != null) {
  				uniqueFileName = uniqueFilePath(uniqueFileName, basename, ext);
  			}
  			if (uniqueFileName != null) {
  				saved = Uri.parse(uniqueFileName);
  				if (saved != null) {
  					fsaved = new File(saved.getPath());
  				}
  			}
  			if (fsaved != null) {
  				try {
  					AssetManager am = getResources().getAssets();
  					fd = am.openFd(imageAssetPath);
  					copyAsset(fd, fsaved);
  					// Asks the media scanner to index the new file so gallery apps can see it.
  					Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, saved);
  					sendBroadcast(mediaScanIntent);
  				} catch (IOException e) {
  					e.printStackTrace();
  					// No partial copy is left for the caller to register.
  					fsaved.delete();
  					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
  				}
  			}
  		}
  	}
    // On a copy failure the URI is still returned even though the file was deleted, so
    // setWallpaper's exists() check is what stops a MediaStore insert.
    return saved;
  }

  private static final String uniqueFilePath(String dirPath, String base, String ext) {
  	File file = null;
  	String filename = base + ext;
  	file = new File(dirPath, filename);
  	int i = 0;
  	while (file.exists()) {
  		filename = base + (++i) + ext;
  		file = new File(dirPath, filename);
  	}
  	return "file://" + dirPath + File.separator + filename;
  }

  /**
   * Copies an asset to destFile in 8192-byte chunks, overwriting any existing file, and rethrows
   * any IOException after printing it.
   */
  private static void copyAsset(AssetFileDescriptor sourceFd, File destFile) throws IOException {
      OutputStream out = null;
      InputStream in = null;
      try {
          byte[] buf = new byte[8192];
          in = new BufferedInputStream(sourceFd.createInputStream());

          out = new BufferedOutputStream(new FileOutputStream(destFile));
          int c;
          // read returns -1 at end of stream; only the c bytes actually read are written, so a
          // short final chunk copies correctly.
          while ((c = in.read(buf)) != -1) {
              out.write(buf, 0, c);
          }
      } catch (IOException e) {
      	e.printStackTrace();
      	throw e;
      } finally {
          // Closing the buffered output flushes its last bytes, so a failure here is rethrown as a
          // failed copy.
          try {
              if (in != null) {
                  in.close();
              }
              if (out != null) {
                  out.close();
              }
          } catch (IOException e) {
          	e.printStackTrace();
          	throw e;
          }
      }
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode,
          String permissions[], int[] grantResults) {
      switch (requestCode) {
          // Matches the code stored in storagePermissionRequestCode before the request.
          case 2: {
              // If request is cancelled, the result arrays are empty.
              if (grantResults.length > 0
                      && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                  // Resumes the wallpaper request with the position saved before the permission
                  // prompt appeared.
                  setWallpaper(selectedPosition);
              }
              return;
          }
          default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
  }
  
	/**
	 * Builds a share chooser whose stream is a content URI under the app's FileAssetProvider
	 * authority, with the asset path appended; the type is always image/jpeg, whatever the file's
	 * extension.
	 */
	private Intent getSharingIntent(int position) {
		if (!this.shareEnabled) {
			return null;
		}
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("image/jpeg");
		String imageAssetPath = getImagePath(position);
		Intent shareIntent = null;
		if (imageAssetPath != "") {
			sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, android.net.Uri.parse("content://com.callerio.twicelyricswallpaper.provider.FileAssetProvider/" + imageAssetPath));
			shareIntent = Intent.createChooser(sharingIntent, getResources().getString(R.string.share_using));
		}
		return shareIntent;
	}
  
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	protected RecyclerView recyclerView;
	protected RecyclerView.LayoutManager layoutManager;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with unregisterReceiver in onDestroy, so the receiver lives for the whole
		// activity lifetime.
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperReceiver, intentFilter);
		
		setTitleResource(R.string.Gallery188713_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		if (recyclerView != null) {
			
		    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		    Display displaydefault = wm.getDefaultDisplay(); 
			// Starts from a third of the shorter screen side. For a 1000x1920 screen: min(333,
			// 640) = 333, and 1000/333 = 3, but 1000/333.0 ≈ 3.003 > 3, so spanCount becomes 4 and
			// thumbSize becomes 1000/4 = 250.
			thumbSize = Math.min(displaydefault.getWidth() / 3, displaydefault.getHeight() / 3);
			spanCount = displaydefault.getWidth() / thumbSize;
			// Rounds the column count up whenever the width does not divide evenly, so no leftover
			// strip remains.
			if (spanCount < ((double) displaydefault.getWidth()) / thumbSize) {
				spanCount++;
			}

			// Recomputes thumbSize from the final column count so the columns exactly fill the
			// width; for 1080 wide this gives 3 columns of 360.
			thumbSize = displaydefault.getWidth() / spanCount;
				
			recyclerView.setHasFixedSize(true);

			// layoutMode is fixed to GRID_LAYOUT_MANAGER by its initializer, so the grid branch is
			// the one taken.
			switch (layoutMode) {
			    case GRID_LAYOUT_MANAGER:
			        layoutManager = new GridLayoutManager(this, spanCount);
			        break;
			    case LINEAR_LAYOUT_MANAGER:
			        layoutManager = new LinearLayoutManager(this);
			        break;
			    default:
			        layoutManager = new LinearLayoutManager(this);
			}
			
			recyclerView.setLayoutManager(layoutManager);
			adapter = new PhotoAdapter(this, thumbSize, this);
			if (layoutMode == GRID_LAYOUT_MANAGER) {
				// The spacing decoration is added only in grid mode.
				recyclerView.addItemDecoration(new GridSpacingDecoration(this));
			}
			recyclerView.setAdapter(adapter);
		}

		com.callerio.twicelyricswallpaper.AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	private static final int LINEAR_LAYOUT_MANAGER = 0;
	private static final int GRID_LAYOUT_MANAGER = 1;
	
	PhotoAdapter adapter;
	private int thumbSize = 0;
	private int spanCount = 0;
	private int layoutMode = GRID_LAYOUT_MANAGER;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
			return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
    	  default:
    	    return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}

    @Override
    public final void onItemClick(int position) {
	  	Intent intent;
	  	try {
		  	// Looks the detail activity up by name; if that class is absent, the tap is silently
		  	// ignored. CLEAR_TOP reuses an instance already on the back stack, and
		  	// "index_position" tells it which image to show.
		  	Class<?> clazz = Class.forName("com.callerio.twicelyricswallpaper.Gallery188713_Content");
	  		intent = new Intent(this, clazz);
	  		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	  		intent.putExtra("index_position", position);
	  		ActivityLauncher.start(this, intent);
	  	}catch (ClassNotFoundException e) { return; }
    }	
}
