/*
 * Hosts a web page as the default navigation destination, tying a Strada bridge to its web view
 * and view lifecycle. Links whose path has a file extension are downloaded in the background
 * through the session client, cached, and handed to an app chooser instead of loading in the page.
 * Visit and form callbacks mark the activity's idling resource busy when work starts and idle when
 * a page renders or a form finishes. Error views come from one layout whose image, texts and
 * button action depend on the HTTP status.
 */
package com.welvolia.malo.fragments.web

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.net.toUri
import androidx.core.view.isVisible
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import com.welvolia.malo.R
import com.welvolia.malo.core.activities.SystemBar
import com.welvolia.malo.core.files.Files
import com.welvolia.malo.core.files.Storages
import com.welvolia.malo.core.utils.Logger
import com.welvolia.malo.http.session.MaloSessionClient
import com.welvolia.malo.main.MaloApplication
import com.welvolia.malo.main.MaloNavDestination
import com.welvolia.malo.main.activities.MaloActivity
import com.welvolia.malo.strada.bridgeComponentFactories
import dev.fenlario.strada.BridgeDelegate
import dev.fenlario.turbo.errors.HttpError
import dev.fenlario.turbo.errors.TurboVisitError
import dev.fenlario.turbo.fragments.TurboWebFragment
import dev.fenlario.turbo.nav.TurboNavGraphDestination
import dev.fenlario.turbo.views.TurboWebView
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@TurboNavGraphDestination(uri = "turbo://fragment/web")
open class WebFragment : TurboWebFragment(), MaloNavDestination {

    /**
     * Attach Strada bridge to this Fragment destination.
     */
    private val bridgeDelegate by lazy {
        // Created on first use with the location current at that moment; observer registration,
        // attach and detach all go through this one instance.
        BridgeDelegate(
            location = location,
            destination = this,
            componentFactories = bridgeComponentFactories
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the addObserver in onViewCreated, so each view lifecycle registers and
        // unregisters the same delegate.
        viewLifecycleOwner.lifecycle.removeObserver(bridgeDelegate)
    }

    override fun onWebViewAttached(webView: TurboWebView) {
        // Hands the attached web view to the bridge; detach below clears it without passing the
        // view.
        bridgeDelegate.onWebViewAttached(webView)
    }

    override fun onWebViewDetached(webView: TurboWebView) {
        bridgeDelegate.onWebViewDetached()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Hide top app bar.
        view.findViewById<AppBarLayout>(dev.fenlario.turbo.R.id.app_bar).isVisible = false

        // Attach lifecycle observer for Strada bridge.
        viewLifecycleOwner.lifecycle.addObserver(bridgeDelegate)
    }

    override fun shouldNavigateTo(newLocation: String): Boolean {

        // Only a location the MaloNavDestination default accepts is considered; anything it
        // rejects falls through to return false.
        if(super<MaloNavDestination>.shouldNavigateTo(newLocation)) {
            val uri = newLocation.toUri()
            // A location with no path, such as a bare host, is navigated normally.
            if (uri.path.isNullOrEmpty()) return true
            // The extension is the text after the last dot of the final path segment, e.g.
            // /files/report.pdf gives pdf and /posts/12 gives an empty string.
            val extension = File(uri.path!!).extension
            if (extension.isEmpty()) {
                return true
            } else {
                // Captured before launching so the coroutine keeps this activity reference even if
                // the fragment later detaches.
                val activity = activity as MaloActivity
                // A fresh scope on the default dispatcher, not tied to the fragment, so leaving
                // the screen does not cancel the download.
                CoroutineScope(Dispatchers.Default).launch {
                    try {
                        val service = MaloSessionClient.build(activity.maloApplication())
                        val response = service.downloadFile(newLocation)
                        if (!response.isSuccessful) {
                            // A failed response is logged only at debug level, which the current
                            // Logger threshold discards.
                            Logger.d("Unable to get file from $newLocation")
                            return@launch
                        }
                        response.body()?.let { body ->
                            val file = Files.writeUrlResponseBodyToFolder(
                                uri,
                                body,
                                Storages.cacheDownloadsFolder(activity)
                            )
                            // Nothing opens when writing returns null or leaves no file on disk.
                            if (file != null && file.exists()) {
                                val intent = Intent(Intent.ACTION_VIEW)
                                intent.setDataAndType(
                                    Files.uriFor(activity, file),
                                    body.contentType()?.toString()
                                )
                                // Lets the chosen app read the content URI produced by
                                // Files.uriFor.
                                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                                activity.startActivity(
                                    Intent.createChooser(
                                        intent,
                                        activity.getString(R.string.open_file)
                                    )
                                )
                            }
                        }
                    } catch (e: IOException) {
                        // Only IOException is caught; passing the activity lets Logger.e show a
                        // snackbar in debug builds.
                        Logger.e(activity, "Unable to download file: $e")
                    }
                }
                // Returns at once so the web view never loads the file URL, while the download
                // finishes in the background.
                return false
            }
        }
        return false
    }

    /**
     * Marks the idling resource busy and resets the colors of both system bars for the incoming
     * page.
     */
    override fun onVisitStarted(location: String) {
        super.onVisitStarted(location)
        Logger.d("onVisitStarted: $location")

        (activity as MaloActivity).idlingResource.setIdle(false)
        (activity as MaloActivity).resetSystemBarColor(SystemBar.ALL)
    }

    override fun onFormSubmissionStarted(location: String) {
        // The form start sets busy and the form finish sets idle; rendered and completed visits
        // also set idle.
        Logger.d("onFormSubmissionStarted: $location")
        (activity as MaloActivity).idlingResource.setIdle(false)
    }

    override fun onFormSubmissionFinished(location: String) {
        Logger.d("onFormSubmissionFinished: $location")
        (activity as MaloActivity).idlingResource.setIdle(true)
    }


    override fun onColdBootPageStarted(location: String) {
        Logger.d("onColdBootPageStarted: $location")

        // The bridge learns of the cold boot before any pending start location is visited.
        bridgeDelegate.onColdBootPageStarted()
        (activity as MaloActivity).idlingResource.setIdle(false)
        (activity as MaloActivity).let {
            // A pending start location is visited once and then cleared, so later cold boots do
            // not repeat it; an empty string is left unchanged.
            it.startLocation?.let {startLocation ->
                if (startLocation.isNotEmpty()) {
                    it.navigate(startLocation)
                    it.startLocation = null
                }
            }
        }
    }

    override fun onColdBootPageCompleted(location: String) {
        Logger.d("onColdBootPageCompleted: $location")
        bridgeDelegate.onColdBootPageCompleted()
    }

    override fun onVisitRendered(location: String) {
        super.onVisitRendered(location)
        Logger.d("onVisitRendered: $location")
        (activity as MaloActivity).idlingResource.setIdle(true)
    }

    override fun onVisitCompleted(location: String, completedOffline: Boolean) {
        super.onVisitCompleted(location, completedOffline)
        Logger.d("onVisitCompleted: $location")
        (activity as MaloActivity).idlingResource.setIdle(true)
    }

    override fun onVisitErrorReceived(location: String, error: TurboVisitError) {
        Logger.d("onVisitErrorReceived: $location, $error")
        // The visit is logged first, then the superclass handles the error.
        super.onVisitErrorReceived(location, error)
    }

    override fun createErrorView(error: TurboVisitError): View {

        // Inflated with no parent, so the returned view is not yet attached anywhere.
        val layout = layoutInflater.inflate(R.layout.error_view, null)
        val image = layout.findViewById<AppCompatImageView>(R.id.error_image)
        val title = layout.findViewById<MaterialTextView>(R.id.error_title)
        val message1 = layout.findViewById<MaterialTextView>(R.id.error_message_1)
        val message2 = layout.findViewById<MaterialTextView>(R.id.error_message_2)
        val button = layout.findViewById<MaterialButton>(R.id.error_button)
        // Only 404 and 426 get their own content; any other status or non-HTTP error falls through
        // to the generic layout below.
        if (error is HttpError) {
            when (error.statusCode) {
                404 -> {
                    image.setImageResource(R.drawable.ic_404)
                    title.text = getString(R.string.error_404_title)
                    message1.text = getString(R.string.error_404_message_1)
                    message2.text = getString(R.string.error_404_message_2)
                    button.text = getString(R.string.error_404_button)
                    button.setOnClickListener {
                        refresh()
                    }
                    // Returning here keeps the generic texts below from overwriting these.
                    return layout
                }

                426 -> {
                    image.setImageResource(R.drawable.ic_426)
                    title.text = getString(R.string.error_426_title)
                    message1.text = getString(R.string.error_426_message_1)
                    // The 426 case sets no second message, so error_message_2 keeps whatever the
                    // layout defines.
                    button.text = getString(R.string.error_426_button)
                    button.setOnClickListener {
                        val intent = Intent(Intent.ACTION_VIEW).apply {
                            // Builds the store listing from the running package name and targets
                            // the Play Store package.
                            data = "https://play.google.com/store/apps/details?id=${requireActivity().packageName}".toUri()
                            setPackage("com.android.vending")
                        }
                        startActivity(intent)
                    }
                    return layout
                }
            }
        }
        image.setImageResource(R.drawable.ic_500)
        title.text = getString(R.string.error_500_title)
        message1.text = getString(R.string.error_500_message_1)
        message2.text = getString(R.string.error_500_message_2)
        button.text = getString(R.string.error_500_button)
        button.setOnClickListener {
            // Instead of refreshing the failed location, the generic button navigates to the
            // application URL.
            navigate(MaloApplication.applicationUrl(requireContext()))
        }
        return layout
    }

}
