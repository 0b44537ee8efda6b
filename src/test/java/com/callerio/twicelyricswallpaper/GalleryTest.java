/*
 * Runs each of three near-identical gallery screens, chosen by number, through the same checks.
 * These cover the grid of thumbnails, the detail screen that a tap opens, the wallpaper action
 * that copies a photo to Pictures and offers Set as, and the share action that hands out a
 * provider URI. Screens are reached by reflection on the class names Gallery<number> and
 * Gallery<number>_Content, so each parameter tests its own code. Context menu actions are picked
 * by group id, and the intents they start are read back from the activity's shadow, usually
 * unwrapped from a chooser.
 */
package com.callerio.twicelyricswallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore.Images.Media;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

/** Each of the three galleries through its own code: grid, detail, wallpaper, share. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class GalleryTest {
    /**
     * Each number names one gallery's classes and its asset folder, and it also appears in the
     * test name.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> galleries() {
        return Arrays.asList(new Object[][] {{"188713"}, {"188716"}, {"188717"}});
    }

    /**
     * The context menu group ids that the galleries give their wallpaper and share actions.
     */
    private static final int WALLPAPER = 1, SHARE = 3;
    private final Application app = RuntimeEnvironment.getApplication();
    private final String number;
    private final String folder;
    /**
     * Set by cell, which starts a new screen on each call, so it always holds the screen started
     * most recently.
     */
    private Activity gallery;

    public GalleryTest(String number) {
        this.number = number;
        // The asset folder of this gallery, used to find the source photo and to build the
        // provider URI that a share must carry.
        this.folder = "Gallery" + number + "/gallery_904210_548182_" + number + "/";
    }

    /**
     * The media store as it serves an app with legacy storage, which may insert rows by _data (the
     * fake one of Robolectric refuses that, as Android 11+ does for apps targeting it): the
     * resolver records the inserts and hands out row URIs.
     */
    @Before
    public void legacyMediaStore() {
        // With no provider under the media authority, inserts and queries fall to the shadow
        // resolver, which records inserts and answers queries with any cursor set through
        // setCursor.
        ShadowContentResolver.registerProviderInternal("media", null);
    }

    private Activity start(Class<?> type, Intent intent) throws Exception {
        // setup drives the activity through create, start and resume, so its views are laid out
        // and can be looked up.
        return Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup().get();
    }

    private Class<?> type(String suffix) throws Exception {
        return Class.forName("com.callerio.twicelyricswallpaper.Gallery" + number + suffix);
    }

    /** Waits for the image that ImageLoader reads in the background; returns its size. */
    private static String shown(ImageView view) throws Exception {
        // Polls up to 200 times, 10 ms apart, idling the main looper each time so the background
        // result can be delivered; after about 2 s it gives up, and the cast below fails.
        for (int i = 0; i < 200 && !(view.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        BitmapDrawable image = (BitmapDrawable) view.getDrawable();
        // Returns width x height, for example 20x20 for the first thumbnail.
        return image.getBitmap().getWidth() + "x" + image.getBitmap().getHeight();
    }

    private View cell(int position) throws Exception {
        // Starts a fresh gallery screen on each call and replaces gallery with it, then idles so
        // the grid binds its view holders.
        gallery = start(type(""), null);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = gallery.findViewById(R.id.recycler);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the photo and picks the context menu action of that group. */
    private void choose(int position, int group) throws Exception {
        // The menu is built against the screen already held in gallery, so a test calls cell once
        // before choose; the chosen item is then handled by the newly started screen.
        ContextMenuBuilder menu = new ContextMenuBuilder(gallery);
        cell(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Every item in the group is selected, not only the first one.
            if (item.getGroupId() == group) {
                gallery.onContextItemSelected(item);
            }
        }
    }

    private Intent chosen() {
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        // Actions are offered through a chooser; the intent it wraps sits under EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void gridShowsThumbnailsAndTapOpensThePhoto() throws Exception {
        RecyclerView grid = (RecyclerView) cell(0).getParent();
        assertEquals(3, grid.getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            // Thumbnails grow by 4 px per position: 20, 24 and 28 px square for positions 0 to 2.
            int side = 20 + 4 * i; // thumbN.jpg
            assertEquals(side + "x" + side,
                    shown((ImageView) grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.thumbnail)));
        }

        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent open = shadowOf(gallery).getNextStartedActivity();
        // Tapping position 2 starts the gallery's own _Content screen, with that index under
        // index_position.
        assertEquals(type("_Content").getName(), open.getComponent().getClassName());
        assertEquals(2, open.getIntExtra("index_position", -1));
        Activity detail = start(type("_Content"), open);
        assertEquals("60x110", shown((ImageView) detail.findViewById(R.id.photo))); // photo3.jpg
    }

    @Test
    public void wallpaperCopiesToPicturesAndOffersSetAs() throws Exception {
        // Write access is granted beforehand, so the copy runs at once without a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        cell(1);
        choose(1, WALLPAPER);
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Twice Lyrics/wallpaper.jpg");
        // The copy must have the same size as photo2.jpg, the photo that was long-pressed.
        assertEquals(new File("src/main/assets/" + folder + "photo2.jpg").length(), copy.length());
        // The copy is registered in the media store by its path, and the Set as intent carries the
        // resulting row URI.
        assertEquals(copy.getAbsolutePath(),
                shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues().get(Media.DATA));
        Intent attach = chosen();
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertTrue(attach.getDataString().startsWith(Media.EXTERNAL_CONTENT_URI.toString()));

        // The second copy already has its media-store row: that row is used.
        shadowOf(app.getContentResolver()).setCursor(Media.EXTERNAL_CONTENT_URI, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndex(String column) { return 0; }
            @Override public int getInt(int column) { return 42; }
            @Override public void close() { }
        });
        choose(1, WALLPAPER);
        // wallpaper.jpg already exists from the first copy, so the second copy is written as
        // wallpaper1.jpg.
        assertTrue(new File(copy.getParentFile(), "wallpaper1.jpg").exists());
        assertEquals(Uri.withAppendedPath(Media.EXTERNAL_CONTENT_URI, "42"), chosen().getData());
    }

    @Test
    public void wallpaperAsksForStorageAndGoesOnOnceGranted() throws Exception {
        cell(0);
        choose(0, WALLPAPER);
        // Without the grant, the first attempt only requests WRITE_EXTERNAL_STORAGE.
        ShadowActivity.PermissionsRequest request = shadowOf(gallery).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        // After a denial Android wants the reason first; OK asks again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        choose(0, WALLPAPER);
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button of the rationale dialog must repeat the request with the same
        // request code.
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(request.requestCode, shadowOf(gallery).getLastRequestedPermission().requestCode);
        // Cleared so that the checks below see only what the permission results start.
        shadowOf(gallery).clearNextStartedActivities();

        gallery.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // A denial starts nothing.
        assertNull(shadowOf(gallery).getNextStartedActivity());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once the permission is granted, the same result callback resumes the wallpaper action
        // and offers Set as.
        gallery.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_ATTACH_DATA, chosen().getAction());
    }

    @Test
    public void withoutSetAsAppTheWallpaperPickerOpens() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A fake picker registered to answer ACTION_SET_WALLPAPER in the default category; nothing
        // answers ACTION_ATTACH_DATA.
        ComponentName picker = new ComponentName("com.example.wallpaper", "Picker");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(picker);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SET_WALLPAPER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(picker, filter);
        cell(0);
        // With activity checks on, starting an intent that no activity resolves throws, so the
        // gallery must fall back to the wallpaper picker.
        shadowOf(app).checkActivities(true);
        choose(0, WALLPAPER);
        assertEquals(Intent.ACTION_SET_WALLPAPER, shadowOf(gallery).getNextStartedActivity().getAction());
    }

    @Test
    public void shareOffersTheAssetThroughTheProvider() throws Exception {
        cell(2);
        choose(2, SHARE);
        Intent send = chosen();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The share carries the JPEG MIME type and a FileAssetProvider URI built from the asset
        // path, so receivers read the photo through the provider.
        assertEquals("image/jpeg", send.getType());
        assertEquals(Uri.parse("content://com.callerio.twicelyricswallpaper.provider.FileAssetProvider/"
                + folder + "photo3.jpg"), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
