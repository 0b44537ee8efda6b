/*
 * Reads a recipient address, subject and body from string resources and passes them, with the
 * caller's context, to IntentLauncher.sendEmail.
 */
package com.callerio.twicelyricswallpaper;

import android.content.Context;
import android.content.res.Resources;

public class Email29512
{
    public void runIntent(final Context ctx)
    {
        // The resources come from the application context, but sendEmail still receives the
        // original context.
        final Context applicationContext = ctx.getApplicationContext();

        Resources r = applicationContext.getResources();
        final String address = r.getString(R.string.Email29512_address);
        final String subject = r.getString(R.string.Email29512_subject);
        final String text = r.getString(R.string.Email29512_text);

        IntentLauncher.sendEmail(ctx, address, subject, text);
    }
}
