/*
 * Shows the settings screen, whose values are stored in the preference file named by
 * Utils.PREFS_FILE_NAME. The activity puts SettingsFragment in R.id.settings, logs a SETTINGS
 * event and closes when the up arrow is pressed. The fragment keeps the summary of the
 * image_quality list matched to its stored value. It sets that summary when the preferences are
 * created and resets it from a change listener registered on the same SharedPreferences, which it
 * unregisters in onDestroy.
 */
package photo.pdf.maker

import android.content.SharedPreferences
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat

class SettingsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.settings, SettingsFragment())
            .commit()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        logEvent("SETTINGS")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            // The toolbar's up arrow arrives as android.R.id.home; returning true consumes the
            // event so the superclass does not handle it.
            android.R.id.home->{
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)

    }


    class SettingsFragment : PreferenceFragmentCompat(),
        SharedPreferences.OnSharedPreferenceChangeListener {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
        }

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            // The file name must be set before inflation so the preferences read and write that
            // file.
            preferenceManager?.sharedPreferencesName = Utils.PREFS_FILE_NAME
            setPreferencesFromResource(R.xml.root_preferences, rootKey)
            val qualityPref = preferenceManager.findPreference<ListPreference>("image_quality")
            val currentQuality = qualityPref?.sharedPreferences?.getString("image_quality", "medium")
            // Kept so that onDestroy unregisters the listener from the same object it was
            // registered on.
            mSP = qualityPref?.sharedPreferences


            // Maps the stored value to its position among the entry values; -1 means the value is
            // not listed, and the summary then stays unchanged.
            val index = qualityPref?.findIndexOfValue(currentQuality)
            if (index==-1){

            }else{
                // Example: if medium is the second entry value, index 1 picks the second display
                // entry as the summary.
                qualityPref?.summary = qualityPref?.entries?.get(index!!)
            }

            mSP?.registerOnSharedPreferenceChangeListener(this)
        }

        var mSP: SharedPreferences? = null

        override fun onDestroy() {
            super.onDestroy()
            mSP?.unregisterOnSharedPreferenceChangeListener(this)
        }
        /**
         * Runs for a change to any key in the file, not only image_quality, and recomputes the
         * summary from the stored value each time.
         */
        override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
            val currentQuality = prefs?.getString("image_quality", "medium")
            val qualityPref = preferenceManager.findPreference<ListPreference>("image_quality")
            val index = qualityPref?.findIndexOfValue(currentQuality)

            if (index == -1) {

            } else {
                qualityPref?.summary = qualityPref?.entries?.get(index!!)
            }
        }
    }
}
