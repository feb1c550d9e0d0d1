package com.jallaza.remotec;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings the remote pads read through PreferenceManager.getDefaultSharedPreferences.
 */
public class SettingsActivity extends PreferenceActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.preferences);
  }
}
