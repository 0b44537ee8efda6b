/*
 * Shows a grid of images bundled as app assets and lets the user open, share or set one as
 * wallpaper. The adapter takes thumbnail names from one string array, and getPhotoPath takes full
 * image names from another; both are indexed by the same grid position. Tapping a cell opens a
 * detail activity. A long press opens a context menu whose item id is the position and whose group
 * id picks the action. For wallpaper, the asset is streamed straight into WallpaperManager, or
 * copied to the public Pictures folder and offered to a "Set as" chooser. A broadcast receiver
 * shares the wallpaperSetPending flag to report success.
 */
package com.callerio.twicelyricswallpaper;

import android.Manifest;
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
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery188716 extends AndromoActivity implements PhotoClickListener {
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;

    /**
     * Computed once, when the class loads. It decides whether the context menu offers the
     * wallpaper item, and applyWallpaper returns at once when it is false.
     */
    private static boolean wallpaperEnabled = !IntentLauncher.isWallpaperUnsupported();
    /**
     * Never reassigned in the shown code, so the share item is always offered.
     */
    private static boolean shareEnabled = true;

    /**
     * The grid position the user chose to set as wallpaper. It is kept here so that
     * onRequestPermissionsResult can apply it after the asynchronous permission prompt.
     */
    private int selectedIndex;
    private int previousIndex = -1;
    int currentIndex = -1;
    /**
     * Shared by all instances. It is used only by shouldShowPrompt.
     */
    private static AndromoActivity.PromptHelper helper = new AndromoActivity.PromptHelper();

    /**
     * Set true only just before WallpaperManager.setStream is called directly. It is cleared on
     * IOException or by WallpaperReceiver after it shows the success toast. The chooser path
     * leaves it false, so a wallpaper change made through the chooser shows no toast here.
     */
    private boolean wallpaperSetPending = false;

    GalleryAdapter adapter;

    /**
     * The size of a grid cell in pixels.
     */
    private int columnWidth = 0;
    private int columnCount = 0;
    /**
     * 1 selects a grid layout with spacing decoration. Any other value falls back to a
     * single-column list.
     */
    private int layoutType = 1;

    private Uri prepareImageUri(int targetPosition, boolean forWallpaper) {
        String source = getPhotoPath(targetPosition);
        if (source == "") {
            return null;
        }

        Uri uri = Uri.parse(source);
        if (uri == null) {
            return null;
        }

        // determine filename and extension
        String filename = uri.getLastPathSegment();
        String extension = filename.substring(filename.lastIndexOf("."));
        if (forWallpaper) {
            if (filename != null && !"".equals(filename)) {
                extension = filename.substring(filename.lastIndexOf("."));
                // With forWallpaper set, every copy gets the base name "wallpaper", so repeats become
                // wallpaper.jpg, wallpaper1.jpg and so on. Otherwise the asset's own name is kept.
                filename = "wallpaper";
            } else {
                filename = "wallpaper";
                extension = ".jpg";
            }
        } else {
            if (filename == null || "".equals(filename)) {
                filename = "image";
                extension = ".jpg";
            }
        }

        File file;
        // On FROYO and later the platform supplies the public Pictures directory. Older builds put
        // the same folder together by hand under external storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            // prepare destination for saved image
            file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Twice Lyrics");
        } else {
            file = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Twice Lyrics");
        }

        if (!file.exists()) {
            file.mkdirs();
        }

        String imageFile = file.getAbsolutePath();
        if (imageFile != null) {
            // determine unique name
            imageFile = uniqueFilePath(imageFile, filename, extension);
        }

        Uri imageUri = null;
        if (imageFile != null) {
            imageUri = Uri.parse(imageFile);
        }

        if (imageUri != null) {
            file = new File(imageUri.getPath());
        } else {
            file = null;
        }

        if (file != null) {
            // write file to disk
            try {
                AssetManager assets = getResources().getAssets();
                AssetFileDescriptor afd = assets.openFd(source);
                copyAssetToFile(afd, file);

                // The scan makes the copy visible to MediaStore. applyWallpaper does not wait for
                // the scan: if its query finds no row, it inserts one itself.
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri);
                sendBroadcast(mediaScanIntent);
            } catch (IOException e) {
                e.printStackTrace();
                // No partial copy is left for the caller to register.
                file.delete();
                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
            }
        }

        return imageUri;
    }

    private static String uniqueFilePath(String prefix, String filename, String extension) {
        String fullname = filename + extension;
        File file = new File(prefix, fullname);
        int num = 0;
        while (file.exists()) {
            ++num;
            fullname = filename + num + extension;
            file = new File(prefix, fullname);
        }
        return "file://" + prefix + File.separator + fullname;
    }

    /**
     * Streams the asset in 8192-byte chunks until read returns -1. An IOException is printed and
     * then rethrown, so prepareImageUri can delete the target and show its failure toast. Both
     * streams are closed in the finally block.
     */
    private static void copyAssetToFile(AssetFileDescriptor afd, File targetFile) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new BufferedInputStream(afd.createInputStream());
            os = new BufferedOutputStream(new FileOutputStream(targetFile));
            byte[] bytes = new byte[8192];
            int read;
            while (-1 != (read = is.read(bytes))) {
                os.write(bytes, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Binds one square thumbnail per entry of the photo_index_files array. itemSize is the cell
     * width that onCreate works out from the display.
     */
    public static final class GalleryAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private ImageLoader imageLoader = null;

        Resources resources;
        /**
         * The thumbnail names come from this index array, not from the photo_files array that
         * getPhotoPath reads. The same position is used for both arrays.
         */
        int photoIndexArrayId = R.array.Gallery188716_photo_index_files;
        String[] photoFiles;

        private int itemSize;
        private PhotoClickListener listener;

        public GalleryAdapter(Context context, int size, PhotoClickListener listener) {
            inflater = LayoutInflater.from(context);
            imageLoader = ImageLoader.getInstance(context);
            resources = context.getResources();
            photoFiles = resources.getStringArray(photoIndexArrayId);
            this.itemSize = size;
            this.listener = listener;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
            ViewHolder holder = new ViewHolder(view, itemSize, listener);
            return holder;
        }

        /**
         * Sends taps to the PhotoClickListener and builds the long-press menu. The menu listener
         * is registered only when at least one of wallpaper or share is enabled, so with both off
         * a long press shows no menu.
         */
        public static final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
            private PhotoClickListener clickListener;
            ImageView thumbnail = null;

            public ViewHolder(View view, int itemWidth, PhotoClickListener clickListener) {
                super(view);

                this.clickListener = clickListener;
                view.setOnClickListener(this);

                if (wallpaperEnabled || shareEnabled) {
                    view.setOnCreateContextMenuListener(this);
                }

                thumbnail = (ImageView)view.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    // The thumbnail is made square, itemWidth pixels on each side, so rows match
                    // the column width.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(itemWidth, itemWidth);
                    thumbnail.setLayoutParams(layoutParams);
                }
            }

            @Override
            public final void onClick(View v) {
                if (clickListener != null) {
                    // This can be RecyclerView.NO_POSITION (-1) while the adapter is changing. It
                    // is passed on unchanged.
                    int position = getAdapterPosition();
                    clickListener.onItemClick(position);
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // create context menu
                int position = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperEnabled) {
                    // The item id carries the position and the group id picks the action: 1 for
                    // wallpaper, 3 for share. onContextItemSelected decodes both values.
                    menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    menu.add(3, position, 0, R.string.photo_context_menu_share);
                }
            }
        }

        @Override
        public final int getItemCount() {
            return photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ViewHolder viewHolder = (ViewHolder)holder;
            if (viewHolder != null && viewHolder.thumbnail != null) {
                // The tag records which source the view is waiting for. It is cleared only when
                // the loader returns a drawable right away. On a null return, the view is left for
                // the ImageLoadCallback made with the same view and source.
                String source = "Gallery188716/gallery_904210_548182_188716/" + photoFiles[position];

                ImageLoadCallback callback = new ImageLoadCallback(viewHolder.thumbnail, source);
                viewHolder.thumbnail.setTag(source);
                BitmapDrawable drawable = imageLoader.load(source, callback);
                if (drawable != null) {
                    viewHolder.thumbnail.setImageDrawable(drawable);
                    viewHolder.thumbnail.setTag(null);
                }
            }
        }
    }

    /**
     * Sets the photo at index as wallpaper in one of two ways. Below GINGERBREAD, when
     * WallpaperSupport.canUseChooser() is false, the asset is streamed directly into
     * WallpaperManager. Otherwise the asset is copied to disk, a MediaStore content Uri is found
     * or made for it, and an ATTACH_DATA chooser is started. If no activity handles the chooser,
     * WallpaperSupport's fallback is used or the direct stream is tried.
     */
    private void applyWallpaper(int index) {
        String source;

        if (!wallpaperEnabled) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.canUseChooser()) {
            source = getPhotoPath(index);
            if (source == "") {
                return;
            }

            try {
                // start wallpaper operation
                wallpaperSetPending = true;

                AssetManager assets = getResources().getAssets();
                InputStream is = assets.open(source);
                WallpaperManager wpm = WallpaperManager.getInstance(Gallery188716.this);
                try {
                    wpm.setStream(is);
                } finally {
                    is.close();
                }
            } catch (IOException e) {
                wallpaperSetPending = false;
                Toast.makeText(Gallery188716.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
            }
            return;
        }

        if (!wallpaperEnabled) {
            return;
        }

        source = getPhotoPath(index);
        if (source == "") {
            return;
        }

        // wallpaperEnabled is known to be true at this point, so the copy uses the wallpaper base
        // name.
        Uri imageUri = prepareImageUri(index, wallpaperEnabled);

        File imageFile = new File((imageUri.getPath()));
        String imageAbsolutePath = imageFile.getAbsolutePath();

        Uri uri = null;
        ContentResolver cr = getContentResolver();
        // Looks up an existing MediaStore row whose DATA column equals the copy's absolute path.
        // If row 42 is found, the Uri becomes EXTERNAL_CONTENT_URI with "42" appended.
        String[] projection = new String[] { MediaStore.Images.Media._ID };
        String selection = MediaStore.Images.Media.DATA + "=? ";
        String[] selectionArgs = new String[] { imageAbsolutePath };
        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);

        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            uri = Uri.withAppendedPath(baseUri, "" + id);
        } else if (imageFile.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, imageAbsolutePath);
            uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        if (cursor != null) {
            cursor.close();
        }

        if (uri != null) {
            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("mimeType", "image/*");
            // The read and write grants let the chosen app open the MediaStore Uri. NEW_TASK
            // starts the chooser as a separate task.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                startActivity(chooserIntent);
            } catch (ActivityNotFoundException e) {
                // The final fallback repeats the direct WallpaperManager path, including setting
                // the pending flag for the success toast.
                if (WallpaperSupport.isFallbackAvailable()) {
                    WallpaperSupport.startFallback(this);
                } else {
                    try {
                        if (source == "") {
                            return;
                        }

                        // start wallpaper operation
                        wallpaperSetPending = true;

                        AssetManager assets = getResources().getAssets();
                        InputStream is = assets.open(source);
                        WallpaperManager wpm = WallpaperManager.getInstance(Gallery188716.this);
                        try {
                            wpm.setStream(is);
                        } finally {
                            is.close();
                        }
                    } catch (IOException e2) {
                        wallpaperSetPending = false;
                        Toast.makeText(Gallery188716.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    } catch (NullPointerException e3) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Reads the photo_files array again on every call. It returns an empty string for an empty
     * entry, which the callers treat as "no photo". Otherwise it returns the asset path under the
     * gallery folder. An index outside the array throws.
     */
    private String getPhotoPath(int index) {
        String source = "";
        String[] photoFiles = getResources().getStringArray(R.array.Gallery188716_photo_files);
        if (photoFiles[index] != "") {
            source = "Gallery188716/gallery_904210_548182_188716/" + photoFiles[index];
        }
        return source;
    }

    /**
     * Reads and clears the activity's wallpaperSetPending flag. It is registered for
     * WALLPAPER_CHANGED in onCreate and unregistered in onDestroy, so it reports only while this
     * activity exists.
     */
    private final class WallpaperReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperSetPending = false;
            }
        }
    }

    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();

    /**
     * The detail activity is looked up by class name at run time. If that class is absent, the tap
     * is ignored silently. CLEAR_TOP together with the "index_position" extra opens it on the
     * tapped photo.
     */
    @Override
    public final void onItemClick(int position) {
        try {
            Class<?> intentActivityClass = Class.forName("com.callerio.twicelyricswallpaper.Gallery188716_Content");

            Intent intent = new Intent(this, intentActivityClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intent.putExtra("index_position", position);
            ActivityLauncher.start(this, intent);
        } catch (ClassNotFoundException e) {
        }
    }

    @Override
    protected final boolean shouldShowPrompt() {
        return helper.isEnabled(this, "none");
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
        return getString(R.string.Gallery188716_activity_title);
    }

    @Override
    protected final void setupContentView() {
        setContentView(R.layout.photo_index_main);
    }

    @Override
    protected final boolean shouldShowAds() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receiver is registered before the layout is set up, matching the unregisterReceiver
        // call in onDestroy.
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, filter);

        setTitleResource(R.string.Gallery188716_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        if (recyclerView != null) {
            Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

            // The target cell is a third of the shorter screen side, and the column count is
            // rounded up so the cells cover the width. At 1080x1920: width 360, count 1080/360 =
            // 3, no round-up, final width 360. At 1920x1080: width 360, count 1920/360 = 5, and 5
            // < 5.33 gives 6, so the final width is 1920/6 = 320.
            columnWidth = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            columnCount = display.getWidth() / columnWidth;

            if (columnCount < (double)display.getWidth() / (double)columnWidth) {
                columnCount++;
            }
            // Shrinks each cell so that columnCount cells fill the display width, apart from any
            // remainder from integer division.
            columnWidth = display.getWidth() / columnCount;
            recyclerView.setHasFixedSize(true);
            switch (layoutType) {
                case 1:
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;
                case 0:
                default:
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }
            recyclerView.setLayoutManager(layoutManager);

            adapter = new GalleryAdapter(this, columnWidth, this);
            if (layoutType == 1) {
                GridSpacingDecoration decoration = new GridSpacingDecoration(this);
                recyclerView.addItemDecoration(decoration);
            }
            recyclerView.setAdapter(adapter);
        }

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);
    }

    /**
     * Set to 2 before each storage permission request. It must match the case in
     * onRequestPermissionsResult for the wallpaper to be applied after the grant.
     */
    int permissionRequestCode;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
        switch (requestCode) {
            case 2:
                boolean success = false;
                if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    success = true;
                }
                if (success) {
                    applyWallpaper(selectedIndex);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResult);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = super.onOptionsItemSelected(item);
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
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
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate. Skipping it would leak the receiver
        // once the activity is destroyed.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public final void loadContentAd() {
        super.loadContentAd();
        // After the superclass's own handling, the ad is reloaded into the same layout that
        // onCreate filled.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case RecyclerView.NO_POSITION:
                return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 3:
                Intent shareIntent = null;
                if (shareEnabled) {
                    shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("image/jpeg");

                    String source = getPhotoPath(item.getItemId());
                    if (source != "") {
                        // The photo is shared through a content Uri built from the
                        // FileAssetProvider authority plus the asset path. No copy is written to
                        // disk. The MIME type is always declared as image/jpeg.
                        Uri uri = Uri.parse("content://com.callerio.twicelyricswallpaper.provider.FileAssetProvider/" + source);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
                    } else {
                        shareIntent = null;
                    }
                } else {
                    shareIntent = null;
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                return true;

            case 1:
                if (!wallpaperEnabled) {
                    return true;
                }

                // Stored before the permission check, because with the permission missing the
                // wallpaper is applied later in onRequestPermissionsResult, not here.
                selectedIndex = item.getItemId();

                permissionRequestCode = 2;
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // When a rationale is due, the dialog is shown first. Both buttons share
                    // okListener, but only the positive button requests the permission, so Cancel
                    // just closes the dialog.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        String message = getString(R.string.file_save_permission_request);
                        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Gallery188716.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                        break;
                                }
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener);
                        builder.create().show();
                    } else {
                        String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                        ActivityCompat.requestPermissions(this, permissions, permissionRequestCode);
                    }
                    // Returns right away because the request is asynchronous. The result arrives
                    // in onRequestPermissionsResult with request code 2.
                    return true;
                } else {
                    applyWallpaper(selectedIndex);
                    return true;
                }

            case 2:
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
