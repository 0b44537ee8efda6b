/*
 * In onCreate, the subclass's setupContentView runs first. When it calls setContentView, the
 * layout is placed inside a drawer frame, the drawer toggle is built, and the drawer list is
 * filled with titles looked up from each section's class name. onCreate then sets the title and
 * turns on the up arrow when there is a drawer or the screen is not the first section. It also
 * loads the content ad when the prompt or ads are on. A drawer tap goes to openSection, which
 * starts an activity or reflectively calls runIntent. onPostCreate syncs the toggle, and
 * onOptionsItemSelected gives the toggle first claim on the home button.
 */
package com.callerio.twicelyricswallpaper;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Base of every screen: sets the content view through {@link #setupContentView()}, the title, the
 * action bar and, unless {@link #hasNavigationDrawer()} is false, a navigation drawer that lists the
 * sections of {@link #getActivityClasses()} by their titles.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/**
	 * Answers whether the prompt (and the ads behind it) is on for an ad network; the network
	 * "none" is always off.
	 */
	public static class PromptHelper
	{
		/**
		 * Returns false for null and for "none"; any other non-null network name counts as on.
		 */
		public boolean isEnabled(Context context, String network)
		{
			return network != null && !"none".equals(network);
		}
	}

	/** Set when a refresh was asked for before the screen could run it. */
	protected boolean refreshPending = false;
	/** Shared element transitions need Lollipop. */
	protected final boolean useTransitions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

	/**
	 * Both stay null on a screen without a drawer; onCreate, onPostCreate and
	 * onOptionsItemSelected check drawerToggle for null to tell the two cases apart.
	 */
	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;

	/** Sets the screen's content view. */
	protected abstract void setupContentView();

	/** The class names of the app's sections, in drawer order. */
	public abstract String[] getActivityClasses();

	/** The section's type word, such as "Audio". */
	protected abstract String getActivityType();

	/** The section's title. */
	protected abstract String getActivityTitle();

	/** Whether the prompt helper is on for this screen's ad network. */
	protected abstract boolean shouldShowPrompt();

	/**
	 * Off in the base class; onCreate calls loadContentAd when this or shouldShowPrompt returns
	 * true.
	 */
	protected boolean shouldShowAds()
	{
		return false;
	}

	protected boolean hasNavigationDrawer()
	{
		return true;
	}

	/**
	 * Only the first entry of getActivityClasses counts as home, compared with the runtime class
	 * name, so a subclass of the home screen is not home; an empty array means no screen is home.
	 */
	protected boolean isHomeActivity()
	{
		String[] classes = getActivityClasses();
		return classes.length > 0 && getClass().getName().equals(classes[0]);
	}

	/** Loads the screen's content ad; the screens add their own ad layout. */
	public void loadContentAd()
	{
	}

	/** Called when the theme colors change; -1 leaves a color to the theme. */
	protected void onThemeColorsChanged(int backgroundColor, int foregroundColor)
	{
	}

	/** Whether the screen's content is ready to show; a screen that is not refreshes on creation. */
	protected boolean isReady(Context context)
	{
		return true;
	}

	/**
	 * The base refresh does nothing but clear refreshPending.
	 */
	protected void refresh()
	{
		refreshPending = false;
	}

	protected void onPositionChanged(int position)
	{
	}

	protected final void setTitleResource(int resId)
	{
		setTitle(resId);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setupContentView();
		setTitle(getActivityTitle());
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// drawerToggle is set only if setupContentView went through setContentView(int) with a
			// drawer, so this check is valid only after setupContentView has run.
			actionBar.setDisplayHomeAsUpEnabled(drawerToggle != null || !isHomeActivity());
		}
		// The ad is loaded after the content view exists, so an ad layout inflated by the screen
		// is already in place.
		if (shouldShowPrompt() || shouldShowAds()) {
			loadContentAd();
		}
	}

	/**
	 * Puts the layout into the drawer's content frame when the screen has a navigation drawer.
	 */
	@Override
	public void setContentView(int layoutResID)
	{
		// Without a drawer the layout becomes the window content directly, and drawerLayout and
		// drawerToggle stay null.
		if (!hasNavigationDrawer()) {
			super.setContentView(layoutResID);
			return;
		}
		// The drawer layout becomes the window content, and the screen's own layout is inflated
		// and attached inside its content_frame.
		super.setContentView(R.layout.navigation_drawer);
		getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.content_frame), true);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
		// Registering the toggle as listener keeps the action bar indicator in step with the
		// drawer opening and closing.
		drawerLayout.addDrawerListener(drawerToggle);

		final String[] classes = getActivityClasses();
		String[] titles = new String[classes.length];
		for (int i = 0; i < classes.length; i++) {
			// Takes the part after the last dot; for "a.b.Audio473886" that is "Audio473886", and
			// the string "Audio473886_activity_title" is looked up. With no dot, lastIndexOf gives
			// -1, so the whole name is used. A missing string falls back to the name itself.
			String name = classes[i].substring(classes[i].lastIndexOf('.') + 1);
			int id = getResources().getIdentifier(name + "_activity_title", "string", getPackageName());
			titles[i] = id != 0 ? getString(id) : name;
		}
		ListView list = (ListView) findViewById(R.id.drawer_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				drawerLayout.closeDrawers();
				// position indexes classes directly because titles was built in the same order.
				openSection(classes[position]);
			}
		});
	}

	/**
	 * Opens a section: an activity is started, any other section runs its runIntent(Context).
	 */
	protected void openSection(String className)
	{
		try {
			Class<?> clazz = Class.forName(className);
			// Choosing the section already on screen does nothing.
			if (getClass() == clazz) {
				return;
			}
			// Activities are started through ActivityLauncher. Any other class needs a public
			// no-argument constructor and a public runIntent(Context). Any reflection failure is
			// only printed, and nothing opens.
			if (android.app.Activity.class.isAssignableFrom(clazz)) {
				ActivityLauncher.start(this, new Intent(this, clazz));
			} else {
				clazz.getMethod("runIntent", Context.class).invoke(clazz.newInstance(), this);
			}
		} catch (ReflectiveOperationException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		if (drawerToggle != null) {
			// Syncing after creation, including after a restore, makes the indicator match whether
			// the drawer is open.
			drawerToggle.syncState();
		}
	}

	/** Finishes the options menu that a screen has inflated. */
	protected boolean createOptionsMenu(MenuInflater inflater, Menu menu)
	{
		// The inflater is not used; the result is the base class's onCreateOptionsMenu answer for
		// the menu.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// With a drawer, the toggle takes the home tap to open or close the drawer; otherwise home
		// finishes the screen.
		if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
