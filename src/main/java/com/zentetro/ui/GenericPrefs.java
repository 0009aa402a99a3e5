/*
 * Template for preference screens. onCreate runs beforeBuildPrefs, then inflates the subclass's
 * XML from getXmlPreferences, then runs afterBuildPrefs, so a hook that needs the Preference
 * objects belongs in the second one. Between onResume and onPause the activity listens to its
 * SharedPreferences and reruns updateDescriptions on each change. onResume also runs it once to
 * catch changes made while the screen was paused.
 */
package com.zentetro.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Base of the preference screens: builds the screen from getXmlPreferences() between the
 * beforeBuildPrefs() and afterBuildPrefs() hooks, and while resumed refreshes the descriptions
 * whenever a preference changes.
 */
public abstract class GenericPrefs extends PreferenceActivity implements OnSharedPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		beforeBuildPrefs();
		addPreferencesFromResource(getXmlPreferences());
		afterBuildPrefs();
	}

	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		updateDescriptions();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering here pairs with the registration in onResume, so a paused screen gets no
		// callbacks and a resumed one is never registered twice.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		updateDescriptions();
	}

	protected void beforeBuildPrefs() {
	}

	protected void afterBuildPrefs() {
	}

	protected Context getContext() {
		return this;
	}

	protected abstract int getXmlPreferences();

	protected abstract void updateDescriptions();
}
