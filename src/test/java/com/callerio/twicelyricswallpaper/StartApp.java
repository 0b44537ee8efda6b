/*
 * Launches the app the way the launcher would and checks what its first screen offers. Each test
 * gets that screen from launch() and uses tap() to simulate a touch on a drawer row. Started
 * activities are not run; the tests read the intent Robolectric recorded through
 * shadowOf(screen).getNextStartedActivity(). The tests cover the first screen's title and drawer
 * entries, a drawer tap that opens another gallery, the email entry's intent, and the toast shown
 * when no mail app exists.
 */
package com.callerio.twicelyricswallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in its host as Android would (the package's launch intent) and prints what the
 * first screen shows: {@code mvn -q test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private final Application app = RuntimeEnvironment.getApplication();

    private Activity launch() throws Exception {
        // The manifest's launcher intent names the first screen, and the class is resolved from
        // that name, so launch() follows the manifest.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    private static void tap(ListView list, int position) {
        // The row view comes from the list's own adapter, and the position is passed as both
        // position and id; performItemClick then fires the drawer's item listener.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void launcherShowsTitleAndDrawerAndOpensASection() throws Exception {
        Activity screen = launch();
        ListView drawer = screen.findViewById(R.id.drawer_list);
        String[] entries = new String[drawer.getCount()];
        System.out.println("Screen: " + screen.getTitle() + " (" + screen.getClass().getSimpleName() + ")");
        for (int i = 0; i < entries.length; i++) {
            entries[i] = (String) drawer.getItemAtPosition(i);
            System.out.println("  drawer: " + entries[i]);
        }
        assertEquals(Gallery188713.class, screen.getClass());
        assertEquals("Lyrics Wallpapers", screen.getTitle().toString());
        // There is one drawer entry per class in activity_000_classes, so both counts must match.
        assertEquals(app.getResources().getStringArray(R.array.activity_000_classes).length, entries.length);
        assertArrayEquals(new String[] {"Lyrics Wallpapers", "Member Wallpapers", "Album Wallpapers"},
                java.util.Arrays.copyOf(entries, 3));
        // Index 7, the eighth entry, is the email entry that emailFromDrawer taps.
        assertEquals("Contact Us", entries[7]);

        // Position 2 is "Album Wallpapers", which should start Gallery188717.
        tap(drawer, 2);
        assertEquals(Gallery188717.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emailFromDrawer() throws Exception {
        Activity screen = launch();
        tap((ListView) screen.findViewById(R.id.drawer_list), 7);
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // A SENDTO intent carries the recipient in its data URI, whose scheme-specific part should
        // be the configured address alone.
        assertEquals(app.getString(R.string.Email29512_address), mail.getData().getSchemeSpecificPart());
        assertArrayEquals(new String[] {app.getString(R.string.Email29512_address)},
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(app.getString(R.string.Email29512_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(app.getString(R.string.Email29512_text), mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void emailWithoutMailAppSaysSo() throws Exception {
        Activity screen = launch();
        // With activity checking on, starting an intent that no activity resolves fails, as on a
        // device without a mail app, so runIntent must fall back to the toast.
        shadowOf(app).checkActivities(true);
        new Email29512().runIntent(screen);
        assertEquals(app.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
    }
}
