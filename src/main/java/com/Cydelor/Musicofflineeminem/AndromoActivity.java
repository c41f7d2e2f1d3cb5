package com.Cydelor.Musicofflineeminem;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: sets the content, the title and the toolbar colours through
 * hooks that a screen overrides, and loads ads when the screen says to show them.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Whether ads are shown, decided once. */
	static class AdState {
		boolean checked;
		boolean showAds;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout();
		setTitle(getTitleText());
		if (shouldShowAds()) {
			loadAds();
		}
	}

	/** The toolbar colours go on once the screen has built its views. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		applyToolbarColors(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
	}

	protected abstract void setContentLayout();

	protected abstract String getTitleText();

	protected abstract String getSectionName();

	public abstract String[] getActivityClassNames();

	/** Colours the screen's own bars; -1 is a colour that the theme does not give. */
	protected abstract void applyToolbarColors(int background, int textColor);

	protected abstract boolean shouldShowAds();

	public void loadAds() {
	}

	protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
}
