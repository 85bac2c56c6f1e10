/*
 * Builds absolute paths for the Downloads and Pictures subfolders under the app's cache directory.
 * Nothing is created here; writeInputStreamToFile creates missing folders when it writes.
 */
package com.welvolia.malo.core.files

import android.content.Context

import java.io.File

class Storages {
    companion object {
        fun cacheDownloadsFolder(context: Context): String {
            return context.cacheDir.absolutePath + File.separatorChar + "Downloads"
        }

        fun cachePicturesFolder(context: Context): String {
            return context.cacheDir.absolutePath + File.separatorChar + "Pictures"
        }
    }
}
