/*
 * Hosts the app's main screen as five tabs, train, awards, settings, info and more, each backed by
 * its own activity. It registers itself with the application, keeps the selected tab's background
 * on tab_on and every other tab on tab_off, and opens on the settings tab until the setup-complete
 * preference is true, otherwise on train.
 */
package gov.drasato.rocv;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.widget.TabHost;

public class TabsActivity extends TabActivity {

	/* Persistent variables. */
	private ROCVApplication app;
	private TabHost mTabHost;

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Asks for a 32-bit RGBA window surface instead of the default pixel format.
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabs);

		Intent intent;
		Resources res = getResources();
		app = (ROCVApplication) getApplication();
		app.attachTabActivity(this);
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				// Resets every tab to the off background before marking the current one, so
				// exactly one tab shows as selected.
				for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++)
					mTabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.tab_off);
				mTabHost.getTabWidget().getChildAt(mTabHost.getCurrentTab()).setBackgroundResource(R.drawable.tab_on);
			}
		});

		// Build the intents to be launched.
	    TabHost.TabSpec spec;
	    intent = new Intent(this, TrainActivity.class);
		spec = mTabHost.newTabSpec("train").setContent(intent).setIndicator(getString(R.string.tab_train),
			res.getDrawable(R.drawable.ic_tab_train));
		mTabHost.addTab(spec);
	    intent = new Intent(this, AwardsActivity.class);
		spec = mTabHost.newTabSpec("awards").setContent(intent).setIndicator(getString(R.string.tab_awards),
			res.getDrawable(R.drawable.ic_tab_awards));
		mTabHost.addTab(spec);
	    intent = new Intent(this, SetupActivity.class);
		spec = mTabHost.newTabSpec("settings").setContent(intent).setIndicator(getString(R.string.tab_settings),
			res.getDrawable(R.drawable.ic_tab_settings));
		mTabHost.addTab(spec);
	    intent = new Intent(this, InfoActivity.class);
		spec = mTabHost.newTabSpec("info").setContent(intent).setIndicator(getString(R.string.tab_info),
			res.getDrawable(R.drawable.ic_tab_info));
		mTabHost.addTab(spec);
		intent = new Intent(this, MoreActivity.class);
		spec = mTabHost.newTabSpec("more").setContent(intent).setIndicator(getString(R.string.tab_more),
			res.getDrawable(R.drawable.ic_tab_more));
		mTabHost.addTab(spec);

		// The same highlighting is applied directly here, once all tabs are added, so it is right
		// even when no tab change follows.
		for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++)
			mTabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.tab_off);
		mTabHost.getTabWidget().getChildAt(mTabHost.getCurrentTab()).setBackgroundResource(R.drawable.tab_on);
		// The flag defaults to false, so when it has never been written the user starts on
		// settings.
		if (!app.getPref().getBoolean(ROCV.SETTING_SETUP_COMPLETE, false)) {
			/* Setup hasn't been completed yet, so bring the user through setup. */
			mTabHost.setCurrentTabByTag("settings");
			
		} else {
			mTabHost.setCurrentTabByTag("train");

		}

	}
	/**
	 * Starts an activity by class and replaces the default transition with the given enter and
	 * exit animations.
	 */
	public void startActivity(Class<?> activity, int animIn, int animOut) {
		startActivity(new Intent(this, activity));
		overridePendingTransition(animIn, animOut);
	}

}
