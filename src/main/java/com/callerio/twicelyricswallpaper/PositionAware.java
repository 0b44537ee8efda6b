/*
 * A single setter through which the screen pushes its current position to an adapter.
 */
package com.callerio.twicelyricswallpaper;

/**
 * An adapter that follows the screen's current position, such as the item being played.
 */
public interface PositionAware
{
	void setPosition(int position);
}
