/*
 * Hosts a four-tab TabHost (mine, events, buddy, settings) and places one fragment per tab into
 * that tab's content container. onCreateView builds the tabs, onActivityCreated attaches the
 * change listener and picks the starting tab, and onTabChanged recolors the indicators and calls
 * updateTab, which creates a tab's fragment only when its tag is missing from the FragmentManager.
 * The selected indicator uses the _s background and the others _d; indicator positions 0 to 3
 * follow the order tabs are added in setupTabs.
 */
package com.eldero.android.androidswannsmart;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

public class TabFragment extends Fragment implements OnTabChangeListener{
	
	private static final String ACTIVITY_TAG = "TabFragment";
	private TabHost mTabHost;
	private TabSpec mineTabSpec;
	private TabSpec eventsTabSpec;
	private TabSpec buddyTabSpec;
	private TabSpec settingsTabSpec;
	private View mRoot;
	public final static String TAB_MINE ="mine";
	public final static String TAB_EVENTS ="events";
	public final static String TAB_BUDDY ="buddy";
	public final static String TAB_SETTINGS ="settings";
	
	

	public TabFragment() {
	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		mRoot = inflater.inflate(R.layout.tab_fragment, null);
		mTabHost = (TabHost) mRoot.findViewById(android.R.id.tabhost);
    	setupTabs();
		
		return mRoot;
	} 

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	    // Keeps this fragment instance across configuration changes, so its fields survive
	    // rotation.
	    setRetainInstance(true);
	    
		// The listener must be set before the tab switch below, so that moving to events runs
		// onTabChanged and loads the events fragment.
		mTabHost.setOnTabChangedListener(this);
		
		// If events were just written, switch the current tab to "events."
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		// When the flag is set it is cleared first, so later creations open on mine unless it is
		// set again, and then the events tab is selected. Otherwise mine stays current as the
		// first tab added, so no change event fires and its fragment is loaded directly.
		if (prefs.contains("mdevents_just_written") && prefs.getBoolean("mdevents_just_written", false))
		{
			// Unset the preference.
			SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit();
			prefsEditor.putBoolean("mdevents_just_written", false);
			prefsEditor.commit();
			mTabHost.setCurrentTabByTag(TabFragment.TAB_EVENTS);
		}
		else
		{
			// This is the standard "default" case.
	        updateTab(TAB_MINE, R.id.mine_tab);
		}
	}
	
	/**
     * Setup a tab and add it to the TabHost WIDGET
     *  
     */
	private void setupTabs()
    {
        // The TabHost was found by id, so setup() must be called before adding tabs.
    	mTabHost.setup();
    	
    	mineTabSpec = mTabHost.newTabSpec(TAB_MINE);
        mineTabSpec.setContent(R.id.mine_tab);
        // Mine starts with the selected _s background since it is the tab shown first; the others
        // start with _d.
        mineTabSpec.setIndicator(createTabSpecIndicatorView(getString(R.string.mine_tab_title), R.drawable.profile, R.drawable.video_btn_bg_s));
        mTabHost.addTab(mineTabSpec);
    	
    	eventsTabSpec = mTabHost.newTabSpec(TAB_EVENTS);
        eventsTabSpec.setContent(R.id.events_tab);
        eventsTabSpec.setIndicator(createTabSpecIndicatorView(getString(R.string.events_tab_title), R.drawable.events, R.drawable.video_btn_bg_d));
        mTabHost.addTab(eventsTabSpec);
        
        buddyTabSpec = mTabHost.newTabSpec(TAB_BUDDY);
        buddyTabSpec.setContent(R.id.buddy_tab);
        buddyTabSpec.setIndicator(createTabSpecIndicatorView(getString(R.string.buddy_tab_title), R.drawable.friends, R.drawable.video_btn_bg_d));
        mTabHost.addTab(buddyTabSpec);

        
        settingsTabSpec = mTabHost.newTabSpec(TAB_SETTINGS);
        settingsTabSpec.setContent(R.id.settings_tab);
        settingsTabSpec.setIndicator(createTabSpecIndicatorView(getString(R.string.settings_tab_title), R.drawable.config, R.drawable.video_btn_bg_d));
        mTabHost.addTab(settingsTabSpec);
        
    }
	
	/**
     *  create child view in indicator of each Tab item
     */
    private View createTabSpecIndicatorView(String tabText, int tabImageResource, int tabBackgroundResource)
    {
    	// Inflated with no parent; the caller hands it to setIndicator, which places it in the tab
    	// widget.
    	View indicatorView = LayoutInflater.from(mTabHost.getContext())
                .inflate(R.layout.tab_item, null);
    	indicatorView.setBackgroundResource(tabBackgroundResource);
        ImageView tabImage = (ImageView) indicatorView.findViewById(R.id.tab_image);
        tabImage.setImageResource(tabImageResource);
        
        TextView tabTextView = (TextView) indicatorView.findViewById(R.id.tab_text);
        tabTextView.setText(tabText);
        return indicatorView;
    }

    @Override
    public void onTabChanged(String tabId)
    {
    	Log.d(ACTIVITY_TAG, "onTabChanged(): tabId=" + tabId);
    	
    	// Determine the current tab, highlight it and show its fragment.
    	if (TAB_MINE.equals(tabId))
    	{
    		clearTabs();
        	// Position 0 matches mine being added first in setupTabs; clearTabs resets all four
        	// before the chosen one gets _s.
        	mTabHost.getTabWidget().getChildAt(0).setBackgroundResource(R.drawable.video_btn_bg_s);
            updateTab(tabId, R.id.mine_tab);
    	}else if (TAB_EVENTS.equals(tabId))
    	{
    		clearTabs();
        	mTabHost.getTabWidget().getChildAt(1).setBackgroundResource(R.drawable.video_btn_bg_s);
        	updateTab(tabId, R.id.events_tab);
    	} else if (TAB_BUDDY.equals(tabId))
        {
        	clearTabs();
        	mTabHost.getTabWidget().getChildAt(2).setBackgroundResource(R.drawable.video_btn_bg_s);
        	updateTab(tabId, R.id.buddy_tab);
        } else if (TAB_SETTINGS.equals(tabId))
        {
        	clearTabs();
        	mTabHost.getTabWidget().getChildAt(3).setBackgroundResource(R.drawable.video_btn_bg_s);
        	updateTab(tabId, R.id.settings_tab);
        }
        
    }
    
    private void updateTab(String tabId, int placeholder) {
    	FragmentManager fm = getFragmentManager();
        // A fragment is created only when none with this tag exists, so returning to a tab leaves
        // its existing fragment in its own container.
        if(fm.findFragmentByTag(tabId) == null)
		{
			if (TAB_MINE.equals(tabId))
			{
				// m_isMine is set on the shared object only when the mine or buddy fragment is
				// first created: true for mine, false for buddy.
				MyStaticObject.getInstance().m_isMine = true;
				fm.beginTransaction().replace(placeholder, new MyCameraListFragment(), tabId).commit();
			}
			if (TAB_EVENTS.equals(tabId))
			{
				fm.beginTransaction().replace(placeholder, new EventsFragment(), tabId).commit();
			}
			if (TAB_BUDDY.equals(tabId)){
				MyStaticObject.getInstance().m_isMine = false;
				fm.beginTransaction().replace(placeholder, new BuddyCameraListFragment(), tabId).commit();
	        }
			else if (TAB_SETTINGS.equals(tabId)){
				fm.beginTransaction().replace(placeholder, new SettingsListFragment(), tabId).commit();
	        }
		}
	}

    private void clearTabs() 
	{
		// Indices 0 to 3 assume exactly four tabs in setupTabs order; adding or reordering tabs
		// means updating these and the indices in onTabChanged.
		mTabHost.getTabWidget().getChildAt(0).setBackgroundResource(R.drawable.video_btn_bg_d);
    	mTabHost.getTabWidget().getChildAt(1).setBackgroundResource(R.drawable.video_btn_bg_d);
    	mTabHost.getTabWidget().getChildAt(2).setBackgroundResource(R.drawable.video_btn_bg_d);
    	mTabHost.getTabWidget().getChildAt(3).setBackgroundResource(R.drawable.video_btn_bg_d);
	}
    
}
