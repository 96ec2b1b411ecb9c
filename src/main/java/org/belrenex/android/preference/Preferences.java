/*
 * Preference screen that declares both change-listener interfaces but acts on no change. Every
 * change is refused, and shared-preference change callbacks do nothing.
 */
package org.belrenex.android.preference;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class Preferences
    extends PreferenceActivity
    implements android.content.SharedPreferences.OnSharedPreferenceChangeListener, android.preference.Preference.OnPreferenceChangeListener
{
    private Preference.OnPreferenceClickListener clickListener;

    public Preferences()
    {
        // Built once per activity instance, with the activity passed in.
        clickListener = new PreferenceClickHandler(this);
    }


    public boolean onPreferenceChange(Preference preference, Object obj)
    {
        // Returning false tells the preference framework to reject the new value, so a preference
        // using this listener is not saved.
        return false;
    }



    protected Dialog onCreateDialog(int id)
    {
        return super.onCreateDialog(id);
    }

    protected void onPause()
    {
        super.onPause();
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedpreferences, String key)
    {
    }



}
