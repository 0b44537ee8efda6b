/*
 * Reads a bundled gallery photo through the app's FileAssetProvider with a ContentResolver, the
 * same way another app would. It compares the name, size and MIME type the provider reports
 * against the file under src/main/assets. A second test checks the metadata row and the failure to
 * open for a path that has no asset.
 */
package com.callerio.twicelyricswallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The provider that other apps read shared photos through, reached as they reach it. */
@RunWith(RobolectricTestRunner.class)
public class FileAssetProviderTest {
    private static final String ASSET = "Gallery188716/gallery_904210_548182_188716/photo1.jpg";
    private static final Uri URI =
            Uri.parse("content://com.callerio.twicelyricswallpaper.provider.FileAssetProvider/" + ASSET);
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    /**
     * The path is relative to the module directory the tests run from; the provider must report
     * and stream exactly this many bytes.
     */
    private final long size = new File("src/main/assets/" + ASSET).length();

    /**
     * Counts bytes one read at a time until the end of the stream, then closes the stream; a short
     * read shows up as a smaller count.
     */
    private long read(AssetFileDescriptor fd) throws Exception {
        try (InputStream in = fd.createInputStream()) {
            long n = 0;
            while (in.read() != -1) {
                n++;
            }
            return n;
        }
    }

    @Test
    public void servesTheAsset() throws Exception {
        try (Cursor row = resolver.query(URI, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("photo1.jpg", row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(size, row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
            assertEquals("image/jpeg", row.getString(row.getColumnIndex("mime_type")));
        }
        assertEquals(size, read(resolver.openAssetFileDescriptor(URI, "r")));
        assertEquals(size, read(resolver.openTypedAssetFileDescriptor(URI, "image/*", null)));
        assertEquals("image/jpeg", resolver.getType(URI));
    }

    @Test
    public void missingAsset() throws Exception {
        Uri missing = Uri.withAppendedPath(URI, "none.jpg");
        try (Cursor row = resolver.query(missing, null, null, null, null)) {
            // For an absent asset, the query still returns a cursor, with display name, mime_type
            // and _data columns but no size column.
            assertEquals(Arrays.asList(OpenableColumns.DISPLAY_NAME, "mime_type", "_data"),
                    Arrays.asList(row.getColumnNames()));
        }
        try {
            resolver.openAssetFileDescriptor(missing, "r");
            fail();
        } catch (FileNotFoundException e) {
            // Opening fails with a FileNotFoundException whose message carries the full requested
            // URI.
            assertEquals("Unable to open file: " + missing, e.getMessage());
        }
    }
}
