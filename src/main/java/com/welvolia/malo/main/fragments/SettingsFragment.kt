/*
 * Builds the settings screen from an XML resource and lets the user pick the base URL from a list
 * that starts with one fixed address. A background coroutine then asks the API at that address for
 * preview environments and appends each preview's name and URL to the list on the main thread.
 * Picking any entry resets the application data through the application's current activity.
 */
package com.welvolia.malo.main.fragments

import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.welvolia.malo.R
import com.welvolia.malo.core.activities.resetApplicationData
import com.welvolia.malo.core.utils.Logger
import com.welvolia.malo.http.api.MaloApiClient
import com.welvolia.malo.main.MaloApplication
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsFragment : PreferenceFragmentCompat() {
    lateinit var maloApplication: MaloApplication

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The cast application is kept in a field because the change listener below reads its
        // activity later.
        maloApplication = requireActivity().application as MaloApplication

        setPreferencesFromResource(R.xml.preferences, rootKey);
        val baseURL = findPreference<ListPreference>(getString(R.string.preference_application_base_url))

        if (baseURL != null) {
            // Entries and entryValues are parallel lists: the label at index i belongs to the URL
            // at index i, so both are always appended in the same order.
            val entries = arrayListOf<CharSequence>()
            val entryValues = arrayListOf<CharSequence>()
            entries.add("https://app.service.example")
            entryValues.add("https://app.service.example")
            baseURL.entries = entries.toTypedArray()
            baseURL.entryValues = entryValues.toTypedArray()

            val application = maloApplication
            // The network call runs on a standalone background scope so it does not block building
            // the screen.
            CoroutineScope(Dispatchers.Default).launch {
                try {
                    val client = MaloApiClient.build(application, "https://app.service.example")
                    val previews = client.qaPullPreviews()

                    // If the response body is null, the list keeps only the fixed entry.
                    previews.body()?.let {
                        entries.addAll(it.map { preview -> preview.name })
                        entryValues.addAll(it.map { preview -> preview.url })

                        // Preference changes must happen on the main thread, so both arrays are
                        // reassigned and the list is enabled there.
                        withContext(Dispatchers.Main) {
                            baseURL.isEnabled = true
                            baseURL.entries = entries.toTypedArray()
                            baseURL.entryValues = entryValues.toTypedArray()
                        }
                    }
                } catch (e: IOException) {
                    // On a network failure the message is logged and the list keeps only the fixed
                    // entry.
                    Logger.e(application, e.message.toString())
                }
            }

            // Returning true lets the chosen URL be saved, and the reset runs before that happens.
            baseURL.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, _ ->
                maloApplication.activity.resetApplicationData()
                true
            }
        }
    }
}
