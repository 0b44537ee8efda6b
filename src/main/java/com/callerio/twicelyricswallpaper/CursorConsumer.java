/*
 * Lets a screen hand a fresh cursor to its adapter in one call.
 */
package com.callerio.twicelyricswallpaper;

import android.database.Cursor;

/**
 * An adapter whose items come from a cursor that the screen hands on.
 */
public interface CursorConsumer
{
	void swapCursor(Cursor cursor);
}
