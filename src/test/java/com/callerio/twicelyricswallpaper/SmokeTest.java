package com.callerio.twicelyricswallpaper;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void appName() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals("Twice Lyrics Wallpaper", c.getString(R.string.app_name));
        android.support.v7.app.AppCompatActivity a = org.robolectric.Robolectric.setupActivity(android.support.v7.app.AppCompatActivity.class);
    }
}
