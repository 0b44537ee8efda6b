/*
 * Shows a grid of photos bundled as app assets and lets the user open one, share it or set it as
 * the wallpaper. onCreate sizes square cells from the display and gives a PhotoAdapter the
 * thumbnail list; each PhotoViewHolder reports taps through PhotoClickListener to onItemClick and
 * builds a context menu whose item id is the adapter position. onContextItemSelected routes the
 * menu group either to sharing through a content URI or to setWallpaper, which may first ask for
 * storage write permission and then resume in onRequestPermissionsResult through pendingPosition.
 * setWallpaper either streams the asset straight into WallpaperManager or copies it to public
 * storage, registers it with MediaStore and offers an attach-data chooser; the wallpaperPending
 * flag lets the registered receiver show a toast once when the system reports a wallpaper change.
 */
package com.callerio.twicelyricswallpaper;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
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
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Index of photos in this section. This is the complete list of files in this
 * section.
 */
public class Gallery188717 extends AndromoActivity implements PhotoClickListener {
	/**
	 * Both option flags are static and fixed when the class loads; they decide which context menu
	 * entries exist and whether long-press listeners are attached at all.
	 */
	private static boolean showShareOption = true;
	private static boolean showWallpaperOption = !IntentLauncher.isWallpaperUnsupported();
	private static AndromoActivity.PromptHelper promptHelper = new AndromoActivity.PromptHelper();
	int lastSelectedIndex = ListView.INVALID_POSITION;
	private int lastIndex = ListView.INVALID_POSITION;

	PhotoAdapter adapter;
	protected RecyclerView recyclerView;
	protected RecyclerView.LayoutManager layoutManager;

	/**
	 * Cell side in pixels, set in onCreate from the display size and passed to the adapter so that
	 * every thumbnail is square.
	 */
	private int itemWidth = 0;
	private int columnCount = 0;
	/**
	 * A value of 1 selects the grid layout with spacing decoration; 0 or any other value selects a
	 * single-column list.
	 */
	private int layoutMode = 1;
	/**
	 * Get a copy of the photo at the given position into the public pictures
	 * collection. Returns a Uri pointing to the copy that was added.
	 * 
	 * @param position
	 *            the position of the photo
	 * @param forWallpaper
	 *            whether the copy should be named as a wallpaper
	 * @return the Uri of the copied picture
	 */
	private Uri resolveImageUri(int position, boolean forWallpaper) {
		// An empty path means the photo has no asset, and the method then returns null without
		// touching storage.
		String asset = getAssetPath(position);
		String url = null;
		Uri uri = null;
		File dir = null;
		File file = null;
		if (asset != "") {
			uri = Uri.parse(asset);
			if (uri != null) {
				final String uriLastPath = uri.getLastPathSegment();
				String extension = uriLastPath.substring(uriLastPath.lastIndexOf("."));
				String baseName = uriLastPath;
				// For wallpaper copies only the extension is kept, so an asset named a.png becomes
				// wallpaper.png, or wallpaper1.png if that name is already taken.
				if (forWallpaper) {
					if (uriLastPath != null && !"".equals(uriLastPath)) {
						extension = uriLastPath.substring(uriLastPath.lastIndexOf("."));
						baseName = "wallpaper";
					} else {
						extension = ".jpg";
						baseName = "wallpaper";
					}
				} else {
					if (uriLastPath == null || "".equals(uriLastPath)) {
						extension = ".jpg";
						baseName = "image";
					}
				}
				// From API 8 the public Pictures directory comes from the platform; older versions
				// build the same path by hand under the external storage root.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					dir = new File(
							Environment
									.getExternalStoragePublicDirectory(
											Environment.DIRECTORY_PICTURES),
							File.separator + "Twice Lyrics");
				} else {
					dir = new File(
							Environment.getExternalStorageDirectory()
									+ File.separator + "Pictures"
									+ File.separator + "Twice Lyrics");
				}
				if (!dir.exists()) {
					dir.mkdirs();
				}
				url = dir.getAbsolutePath();
				if (url != null) {
					url = uniqueFileUri(url, baseName, extension);
				}
				if (url != null) {
					uri = Uri.parse(url);
					if (uri != null) {
						file = new File(uri.getPath());
					}
				} else {
					uri = null;
				}
				// After a full copy, the scanner broadcast asks the system to index the new file
				// so that it can appear in MediaStore.
				if (file != null) {
					try {
						AssetFileDescriptor afd = getResources()
								.getAssets().openFd(asset);
						copyAsset(afd, file);
						Intent intent = new Intent(
								Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
						sendBroadcast(intent);
					} catch (IOException err) {
						err.printStackTrace();
						// No partial copy is left for the caller to register.
						file.delete();
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
		return uri;
	}

	/**
	 * Generate a file URI in the given directory that does not yet exist
	 * 
	 * @param dir
	 *            the directory to store the file in
	 * @param baseName
	 *            the base name of the file
	 * @param extension
	 *            the extension of the file
	 * @return a file URI of a name not yet used in the directory
	 */
	private static String uniqueFileUri(final String dir, final String baseName,
			final String extension) {
		// Tries baseName + extension, then a number 1, 2 and so on after the base name, e.g.
		// wallpaper.jpg, wallpaper1.jpg.
		// The file itself is not created here.
		int suffix = 0;
		String fileName = baseName + extension;
		File newFile = new File(dir, fileName);
		while (newFile.exists()) {
			suffix++;
			fileName = baseName + suffix + extension;
			newFile = new File(dir, fileName);
		}
		return "file://" + dir + File.separator + fileName;
	}

	/**
	 * Perform the actual copying of the asset file into the destination
	 */
	private static void copyAsset(AssetFileDescriptor afd, File dstFile)
			throws IOException {
		InputStream input = null;
		OutputStream output = null;
		try {
			// Copies in 8 KB chunks until read returns -1; an IOException is logged and rethrown
			// so that resolveImageUri can delete the partial target.
			byte[] buffer = new byte[8192];
			int size = 0;
			input = new BufferedInputStream(afd.createInputStream());
			output = new BufferedOutputStream(new FileOutputStream(dstFile));
			while ((size = input.read(buffer)) != -1) {
				output.write(buffer, 0, size);
			}
		} catch (IOException err) {
			err.printStackTrace();
			throw err;
		} finally {
			// Both streams are closed here whether or not the copy succeeded.
			try {
				if (input != null) {
					input.close();
				}
				if (output != null) {
					output.close();
				}
			} catch (IOException err) {
				err.printStackTrace();
				throw err;
			}
		}
	}

	/**
	 * Binds one square thumbnail for each entry of the photo index array, which the constructor
	 * reads once, so getItemCount is the length of that array.
	 */
	public static final class PhotoAdapter extends RecyclerView.Adapter {
		public static final class PhotoViewHolder extends RecyclerView.ViewHolder
		implements View.OnClickListener, View.OnCreateContextMenuListener {
			ImageView thumbnail = null;
			
			private PhotoClickListener listener;

			/**
			 * The menu item id is the adapter position and the group id selects the action, 1 for
			 * wallpaper and 3 for share, which onContextItemSelected matches.
			 */
			@Override
			public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				int pos = getAdapterPosition();
				menu.setHeaderTitle(R.string.photo_context_menu_title);
				if (showWallpaperOption) {
					menu.add(1, pos, 0, R.string.photo_context_menu_wallpaper);
				}
				if (showShareOption) {
					menu.add(3, pos, 0, R.string.photo_context_menu_share);
				}
			}
			
			public PhotoViewHolder(View itemView, int itemWidth, PhotoClickListener listener) {
				super(itemView);
				this.listener = listener;
				itemView.setOnClickListener(this);
				// The long-press menu is attached only when at least one action would be offered,
				// so when both are off no empty menu opens.
				if (showWallpaperOption || showShareOption) {
					itemView.setOnCreateContextMenuListener(this);
				}
				thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
				if (thumbnail != null) {
					// Forces the thumbnail into an itemWidth square, for example 250 by 250 px on
					// a display 1000 px wide.
					thumbnail.setLayoutParams(new LinearLayout.LayoutParams(itemWidth, itemWidth));
				}
			}

			@Override
			public final void onClick(View v) {
				// With a null listener taps do nothing; otherwise the current adapter position is
				// passed to onItemClick.
				if (listener != null) {
					int pos = getAdapterPosition();
					listener.onItemClick(pos);
				}
			}
		}

		private final LayoutInflater inflater;
		private int itemWidth;
		private PhotoClickListener listener;
		private ImageLoader imageLoader = null;
		Resources resources;
		int arrayResId = R.array.Gallery188717_photo_index_files;
		String fileNames[];
		
		public PhotoAdapter(Context context, int itemWidth, PhotoClickListener listener) {
			inflater = LayoutInflater.from(context);
			imageLoader = ImageLoader.getInstance(context);
			resources = context.getResources();
			fileNames = resources.getStringArray(arrayResId);
			this.itemWidth = itemWidth;
			this.listener = listener;
		}

		@Override
		public final int getItemCount() {
			return fileNames.length;
		}

		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			PhotoViewHolder photoViewHolder = (PhotoViewHolder) holder;
			if (photoViewHolder != null && photoViewHolder.thumbnail != null) {
				// Thumbnails come from the photo index array, while sharing and wallpaper use the
				// photo files array in getAssetPath; both look up the same position under the same
				// asset folder.
				String nowFileName = "Gallery188717/gallery_904210_548182_188717/" + fileNames[position];
				ImageLoadCallback callback = new ImageLoadCallback(photoViewHolder.thumbnail, nowFileName);
				// The tag holds the path this view is waiting on while the loader works; when load
				// returns a drawable right away, it is shown directly and the tag is cleared.
				photoViewHolder.thumbnail.setTag(nowFileName);
				BitmapDrawable drawable = imageLoader.load(nowFileName, callback);
				if (drawable != null) {
					photoViewHolder.thumbnail.setImageDrawable(drawable);
					photoViewHolder.thumbnail.setTag(null);
				}
			}
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Inflates from the parent's context, and every holder gets the same itemWidth and
			// click listener.
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View view = inflater.inflate(R.layout.index_grid_entry, parent, false);
			return (new PhotoViewHolder(view, itemWidth, listener));
		}
		
		
	}

	/**
	 * Register an intent filter so that when we set the wallpaper, something
	 * happens that we can recognize
	 */
	private boolean wallpaperPending = false;
	/**
	 * Registered in onCreate and unregistered in onDestroy. It shows a toast only while
	 * wallpaperPending is set, so wallpaper changes made elsewhere are ignored, and clearing the
	 * flag limits it to one toast.
	 */
	private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();
	private final class WallpaperChangeReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (wallpaperPending) {
				// Show a toast that the wallpaper was set
				Toast toast = Toast.makeText(context,
						R.string.wallpaper_set_successfully,
						Toast.LENGTH_LONG);
				toast.show();
				wallpaperPending = false;
			}
		}
	}

	@Override
	protected final boolean shouldShowPrompt() {
		return promptHelper.isEnabled(this, "none");
	}

	@Override
	protected final void setupContentView() {
		setContentView(R.layout.photo_index_main);
	}

	@Override
	public final void loadContentAd() {
		super.loadContentAd();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected final boolean shouldShowAds() {
		return false;
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Photo Index";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Gallery188717_activity_title);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = null;
		// The item id carries the adapter position set in onCreateContextMenu, so an invalid
		// position falls through to the base class.
		int position = item.getItemId();
		if (position != ListView.INVALID_POSITION) {
			switch (item.getGroupId()) {
			// Shares the bundled asset through a content URI built from its asset path rather than
			// through a copied file, so this path requests no storage permission.
			case 3: // Share
				if (showShareOption) {
					if (showShareOption) {
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("image/jpeg");
						
						String asset = getAssetPath(position);
						if (asset != "") {
							intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.callerio.twicelyricswallpaper.provider.FileAssetProvider/" + asset));
							intent = Intent.createChooser(intent, getString(R.string.share_using));
						} else {
							intent = null;
						}
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 2:
				// Do nothing
				break;
			case 1: // Wallpaper
				if (showWallpaperOption) {
					// The position is saved before the permission check so that
					// onRequestPermissionsResult can finish the request after the user answers.
					pendingRequestCode = PERMISSION_WRITE_EXTERNAL_STORAGE;
					pendingPosition = position;
					if (ContextCompat.checkSelfPermission(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)
							!= PackageManager.PERMISSION_GRANTED) {
						// When a rationale is due, the request waits for OK in the dialog; Cancel
						// drops it and the wallpaper stays as it was.
						if (ActivityCompat.shouldShowRequestPermissionRationale(this,
								Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

							// Show an explanation to the user *asynchronously* -- don't block
							// this thread waiting for the user's response! After the user
							// sees the explanation, try again to request the permission.
							String message = getString(R.string.file_save_permission_request);
		                	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
								@Override
								public final void onClick(final DialogInterface dialogInterface, int i) {
									switch (i) {
										case DialogInterface.BUTTON_POSITIVE:
											ActivityCompat.requestPermissions(Gallery188717.this,
													new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
													pendingRequestCode);
											break;
										case DialogInterface.BUTTON_NEGATIVE:
											break;
									}
								}
							};
		                	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		                	builder.setMessage(message)
		                        .setPositiveButton(android.R.string.ok, listener)
		                        .setNegativeButton(android.R.string.cancel, listener)
		                        .create()
		                        .show();
							// Returns at once; the wallpaper work resumes only through
							// onRequestPermissionsResult.
							return true;
						} else {
							// No explanation needed, we can request the permission.
							ActivityCompat.requestPermissions(this,
									new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
									PERMISSION_WRITE_EXTERNAL_STORAGE);
							return true;
						}
					} else {
						// The permission is already held, so the wallpaper is set immediately.
						setWallpaper(position);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Request code used by both permission request paths and matched in
	 * onRequestPermissionsResult.
	 */
	private static final int PERMISSION_WRITE_EXTERNAL_STORAGE = 2;
	int pendingRequestCode;
	private int pendingPosition;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_WRITE_EXTERNAL_STORAGE:
				// Only a grant of the single requested permission continues; a denial or an empty
				// result, as happens when the request is interrupted, leaves the wallpaper
				// unchanged.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setWallpaper(pendingPosition);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	/**
	 * Get path to the asset providing the photo at the given position
	 *
	 * @param position
	 *            the index of the photo in the photo array
	 * @return asset file path of the photo
	 */
	private String getAssetPath(int position) {
		// Reads the array on each call; an empty entry maps to an empty path, and callers skip
		// their work when they get one.
		String[] fileNames = getResources()
				.getStringArray(R.array.Gallery188717_photo_files);
		String asset = "";
		if (fileNames[position] != "") {
			asset = "Gallery188717/gallery_904210_548182_188717/" + fileNames[position];
		}
		return asset;
	}

	/**
	 * Put the selected photo into the wallpaper slot using a content URI
	 *
	 * @param position
	 *            the position of the photo to set
	 */
	private void setWallpaper(int position) {
		if (showWallpaperOption == true) {
			// The direct path is used only below API 9 when no chooser is usable; it streams the
			// asset into WallpaperManager and marks the change as pending so the receiver can
			// confirm it.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD
					&& !WallpaperSupport.canUseChooser()) {
				// Set the wallpaper directly from the asset
				String asset = getAssetPath(position);
				if (asset != "") {
					try {
						wallpaperPending = true;
						InputStream inputStream = getResources().getAssets().open(asset);
						try {
							WallpaperManager.getInstance(this).setStream(inputStream);
						} finally {
							inputStream.close();
						}
					} catch (IOException err) {
						// Clearing the flag on failure keeps a later, unrelated wallpaper change
						// from bringing up the success toast.
						wallpaperPending = false;
						Toast toast = Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			} else {
				if (showWallpaperOption == true) {
					String asset = getAssetPath(position);
					if (asset != "") {
						// Copies the asset to public storage under a wallpaper name;
						// showWallpaperOption is true here, so forWallpaper is always true.
						Uri uri = resolveImageUri(position, showWallpaperOption);
						Uri wuri = null;
						File wfile = new File(uri.getPath());
						String wpath = wfile.getAbsolutePath();
						final String[] projection = new String[] {
							MediaStore.Images.Media._ID
						};
						// Selects the MediaStore row whose DATA column equals the absolute path of
						// the copy.
						final String[] parg = { wpath };
						Cursor cursor = 
								getContentResolver().query(
										MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
										projection, 
										MediaStore.MediaColumns.DATA + "=? ", 
										parg, 
										null);
						if (cursor != null && cursor.moveToFirst()) {
							// The image is already in the media store; use its entry
							int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
							wuri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
						} else if (wfile.exists()) {
							// Add the image to media store so that we can get an URL that "wallpaper attach" can work with
							ContentValues values = new ContentValues();
							values.put(MediaStore.Images.Media.DATA, wpath);
							wuri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						}
						if (cursor != null) {
							cursor.close();
						}
						if (wuri != null) {
							Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
							intent.setDataAndType(wuri, "image/*");
							intent.putExtra("mimeType", "image/*");
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
							intent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException err) {
								// No activity handles the attach intent; fall back to the
								// wallpaper picker or set the wallpaper directly.
								if (WallpaperSupport.isFallbackAvailable()) {
									WallpaperSupport.startFallback(this);
								} else {
									try {
										if (asset != "") {
											try {
												wallpaperPending = true;
												InputStream inputStream = getResources().getAssets().open(asset);
												try {
													WallpaperManager.getInstance(this).setStream(inputStream);
												} finally {
													inputStream.close();
												}
											} catch (IOException err2) {
												wallpaperPending = false;
												Toast toast = Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG);
												toast.show();
											}
										}
									} catch (NullPointerException err2) {
										// No image found.
									}
								}
							}
						}
					}
				}
			}
		}
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Listen for wallpaper changes to confirm that the wallpaper was set
		IntentFilter wallpaperChangeFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperChangeReceiver, wallpaperChangeFilter);
		setTitleResource(R.string.Gallery188717_activity_title);
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		if (recyclerView != null) {
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			// Starts from a third of the shorter side, adds a column when the width is not an
			// exact multiple, then shares the width evenly. For 1000 by 1800 px, 333 gives 3
			// columns, but 1000/333 is about 3.003, so there are 4 columns of 250 px.
			itemWidth = Math.min(display.getWidth()/3, display.getHeight()/3);
			columnCount = display.getWidth() / itemWidth;
			
			if(columnCount < (double)(display.getWidth()) / (double)itemWidth) {
				columnCount++;
			}
			
			// For 1080 by 1920 px, the first guess of 360 divides the width exactly, giving 3
			// columns of 360 px; in landscape at 1920 by 1080 px, 360 gives 5.33, so there are 6
			// columns of 320 px.
			itemWidth = (int) ((double)display.getWidth() / columnCount);
			
			recyclerView.setHasFixedSize(true);
			
			switch (layoutMode) {
				case 0:
					layoutManager = new LinearLayoutManager(this);
					break;
				case 1:
					layoutManager = new GridLayoutManager(this, columnCount);
					break;
				default:
					layoutManager = new LinearLayoutManager(this);
					break;
			}
			recyclerView.setLayoutManager(layoutManager);
			adapter = new PhotoAdapter(this, itemWidth, this);
			
			if (layoutMode == 1) {
				// Spacing is added only in the grid layout.
				recyclerView.addItemDecoration(new GridSpacingDecoration(this));
			}
			recyclerView.setAdapter(adapter);
		}
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override protected void onPause() {
		super.onPause();
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		return result;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override protected void onResume() {
		super.onResume();
	}

	@Override protected void onStop() {
		super.onStop();
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = super.onOptionsItemSelected(item);
		return result;
	}

	@Override public void onDestroy() {
		super.onDestroy();
		// This pairs with registerReceiver in onCreate; without it, the registered inner receiver
		// would keep this activity alive.
		unregisterReceiver(wallpaperChangeReceiver);
	}

	@Override public final void onItemClick(int position) {
		Class clazz;
		try {
			// The content activity is looked up by name at run time, and if it is absent the tap
			// is ignored.
			clazz = Class.forName("com.callerio.twicelyricswallpaper.Gallery188717_Content");
		} catch (ClassNotFoundException err) {
			return;
		}
		Intent intent = new Intent(this, clazz);
		// CLEAR_TOP removes any activities above an existing instance of the content activity in
		// the task, and the tapped position goes along under index_position.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("index_position", position);
		ActivityLauncher.start(this, intent);
	}
}
