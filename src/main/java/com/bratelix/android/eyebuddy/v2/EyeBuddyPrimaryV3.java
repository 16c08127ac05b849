/*
 * Hosts a two-page swipeable screen with a tab strip and an action-bar menu. onCreate finds the
 * pager and lets ViewsAdapter attach itself as the pager's adapter and page listener. It then
 * fills the adapter with two fragment classes, and only after that restores the page index that
 * onSaveInstanceState writes under one bundle key. The menu opens either the preference activity
 * supplied by the application object or the about screen.
 */
package com.bratelix.android.eyebuddy.v2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

public class EyeBuddyPrimaryV3 extends SherlockFragmentActivity {
	
	/**
	 * Bundle key under which the current pager position survives activity recreation.
	 */
	private static final String SAVE_STATE_SELECTED = "eyeBuddySelectedTab";

	private ViewPager viewPager = null;
	private ViewsAdapter viewsAdapter = null;
	
	public EyeBuddyPrimaryV3() {
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eye_buddy_primary_v3);
		
		viewPager = ((ViewPager)findViewById(R.id.primary_pager));
		
		ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        
        PagerTabStrip pagerTabStrip = (PagerTabStrip)findViewById(R.id.primary_pager_strip);
        pagerTabStrip.setDrawFullUnderline(true);
        pagerTabStrip.setTabIndicatorColor(getResources().getColor(R.color.pagerTabStripIndicator));
		
		// The ViewsAdapter constructor already calls setAdapter on the pager, so the adapter can
		// only be created after the pager lookup above.
		viewsAdapter = new ViewsAdapter(this, viewPager);
		viewsAdapter.addViewClasses();
		
		if(savedInstanceState != null) {
			// Runs after addViewClasses so the pager has pages to move to; false jumps without a
			// scroll animation, and a missing key falls back to page 0.
			viewPager.setCurrentItem(savedInstanceState.getInt(SAVE_STATE_SELECTED, 0), false);
		}
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(SAVE_STATE_SELECTED, viewPager.getCurrentItem());
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.eyebuddy_primary_actions, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean bHandled = true;
		
		EyeBuddyApp mainApp = ((EyeBuddyApp)getApplication());
		
		switch(item.getItemId()) {
			case R.id.primary_settings:
				Intent intentPreferences = new Intent(this, mainApp.getPreferenceActivityClass());
				// CLEAR_TOP with SINGLE_TOP reuses a target activity already in the task and drops
				// whatever sits above it, instead of stacking a second copy.
				intentPreferences.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intentPreferences);
				break;
			
			case R.id.primary_about:
				Intent intentAbout = new Intent(this, EyeBuddyAbout.class);
				intentAbout.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intentAbout);
				break;
			
			default:
				// Unknown ids go to the superclass, whose result becomes the return value.
				bHandled = super.onOptionsItemSelected(item);
				break;
		}
		
		return bHandled;
	}
	
	/**
	 * Keeps an ordered list of tab descriptions; pager position n maps to tabs.get(n) for both the
	 * title and the fragment.
	 */
	public static class ViewsAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {
		
		static final class TabInfo {
			private final Class<?> clss;
			private final Bundle args;
			private final String title;
			
			TabInfo(Class<?> _class, Bundle _args, String _title) {
				clss = _class;
				args = _args;
				title = _title;
			}
		}
		
		/**
		 * List order is page order: index 0 is the service tab and index 1 the preview tab.
		 */
		private final ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();
		private final Context context;
		private final ViewPager mViewPager;
		
		public ViewsAdapter(SherlockFragmentActivity activity, ViewPager pager) {
			super(activity.getSupportFragmentManager());
			context = activity;
			mViewPager = pager;
			// Registering in the constructor ties this adapter to a single pager for its whole
			// lifetime.
			mViewPager.setAdapter(this);
			mViewPager.setOnPageChangeListener(this);
		}
		
		public void addViewClasses() {
			tabs.add(new TabInfo(EyeBuddyFragmentService.class, null, 
								context.getString(R.string.primary_tab_service)));
			tabs.add(new TabInfo(EyeBuddyFragmentPreview.class, null,
								 context.getString(R.string.primary_tab_preview)));
			// Tells the pager that getCount went from 0 to 2, so it lays out the new pages.
			notifyDataSetChanged();
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			// Titles are shown upper-cased; a resource string "Preview", for example, appears as
			// "PREVIEW".
			return tabs.get(position).title.toUpperCase();
		}
		
		@Override
		public SherlockFragment getItem(int position) {
			TabInfo tab = tabs.get(position);
			// Builds a new fragment from the stored class name and arguments.
			// FragmentStatePagerAdapter calls this only when it has no saved instance for the
			// position, and both tabs pass null arguments.
			return (SherlockFragment)SherlockFragment.instantiate(context, tab.clss.getName(), tab.args);
		}
		
		@Override
		public int getCount() {
			return tabs.size();
		}
		
		@Override
		public void onPageScrollStateChanged(int state) {
			
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}
		
		@Override
		public void onPageSelected(int position) {
			
		}
		
	}
	
}
