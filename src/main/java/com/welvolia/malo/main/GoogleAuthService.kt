/*
 * Runs Google sign-in for a MaloActivity and passes the resulting ID token to the backend. signIn
 * launches Google's sign-in intent through an activity-result launcher that is registered when the
 * service is constructed. The launcher callback reads the account and calls verify, which posts
 * the token through the application's API queue. On a successful reply, verify clicks the page's
 * 'proceed' element in the current session web view. The isSigning flag is written from the UI
 * thread and from the queue worker, and it blocks a second sign-in until one of the exit paths
 * clears it.
 */
package com.welvolia.malo.main

import android.app.Activity.RESULT_OK
import androidx.activity.result.contract.ActivityResultContracts
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.welvolia.malo.core.utils.Logger
import com.welvolia.malo.http.api.MaloApiClient
import com.welvolia.malo.http.requests.GoogleSignInAccountRequest
import com.welvolia.malo.main.activities.MaloActivity
import kotlinx.coroutines.runBlocking
import java.io.IOException

class GoogleAuthService(private val activity: MaloActivity) {
    @Volatile
    private var isSigning = false

    /**
     * registerForActivityResult must be called before the activity is started, so this service has
     * to be constructed early in the activity's lifecycle.
     */
    private val googleSignResult =
        activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
                try {
                    val account: GoogleSignInAccount = task.getResult(ApiException::class.java)
                    verify(account.idToken)
                    // Returning here skips the reset below, because verify now clears isSigning on
                    // each of its own exit paths.
                    return@registerForActivityResult
                } catch (e: ApiException) {
                    Logger.e(activity, "Failed to sign with google: " + e.message)
                }
            } else {
                Logger.e(activity, "Google authentication canceled")
            }
            isSigning = false
        }

    /**
     * Ask for google authentication
     */
    fun signIn() {
        // This drops repeat taps while a sign-in or its backend check is still pending.
        if (isSigning) return
        isSigning = true

        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken("YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com")
            .requestEmail().build()

        googleSignResult.launch(
            GoogleSignIn.getClient(activity, options).signInIntent
        )
    }

    fun signOut() {
        // Signing out needs no ID token, so default options are enough here.
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build()
        GoogleSignIn.getClient(activity, options).signOut()
    }

    /**
     * Verify user (post the token to the backend)
     */
    private fun verify(idToken: String?) {
        if (idToken.isNullOrEmpty()) {
            Logger.e(activity, "No provided id token, cannot verify")
            isSigning = false
            return
        }

        // post the token to the backend, upon success click the page's proceed button
        activity.maloApplication().postApi {
            // runBlocking lets the suspending API call run inside the plain Runnable that the
            // queue worker executes.
            runBlocking {
                try {
                    val authenticationService = MaloApiClient.build(activity.maloApplication())
                    val response =
                        authenticationService.authGoogleValidate(GoogleSignInAccountRequest(idToken))
                    if (!response.isSuccessful) {
                        Logger.d("Unable to sign in with google " + response.message())
                        isSigning = false
                        return@runBlocking
                    }
                    // The web view may only be touched on the main thread, while this code runs on
                    // the queue worker.
                    activity.runOnUiThread {
                        val fragment =
                            activity.delegate.currentSessionNavHostFragment as MaloSessionNavHostFragment
                        fragment.webView.loadUrl("javascript:document.getElementById('proceed').click()")
                    }
                    isSigning = false
                } catch (e: IOException) {
                    Logger.e(activity, "Unable to verify google authentication: $e")
                    isSigning = false
                }
            }
        }
    }
}
