/*
 * Stores the running application in a static field during onCreate, so getInstance returns null
 * until that has run.
 */
package com.callerio.twicelyricswallpaper;

import android.app.Application;

/**
 * The application; keeps its instance for code that has no context of its own.
 */
public class AndromoApplication extends Application
{
	private static AndromoApplication instance;

	public static AndromoApplication getInstance()
	{
		return instance;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
	}
}
