/*
 * Provides file helpers for downloads and images. Streamed bodies go through
 * writeInputStreamToFile, which creates missing parent folders and reports failure as null. Images
 * are fetched fully into memory and can then be re-encoded as JPEG in the cache. uriFor exposes
 * files through FileProvider so other apps can read them.
 */
package com.welvolia.malo.core.files

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import androidx.core.content.FileProvider

import com.welvolia.malo.core.utils.Logger
import com.welvolia.malo.main.activities.MaloActivity

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.util.UUID

import okhttp3.ResponseBody

class Files {
    companion object {
        /**
         * Returns the same file on success. It returns null if the target is a directory or if any
         * IOException occurs, including when the file cannot be opened.
         */
        fun writeInputStreamToFile(inputStream: InputStream, file: File): File? {
            if (file.isDirectory) {
                Logger.e(null, "Only use writeInputStreamToFile with a target file, not a folder")
                return null
            }

            // Create target folder if doesn't exist
            val parentFile = file.parentFile
            // A null parent skips folder creation. If mkdirs fails, opening the output stream
            // throws and the method returns null.
            if (parentFile?.exists() == false) {
                Logger.d("Creating folder $parentFile")
                parentFile.mkdirs()
            }

            // Write content of the file to the folder
            try {
                // Both streams are closed even on failure, so the caller's input stream cannot be
                // reused afterwards.
                inputStream.use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(4096)
                        var bytesRead = input.read(buffer)
                        var writtenBytes = 0L
                        while (bytesRead >= 0) {
                            output.write(buffer, 0, bytesRead)
                            writtenBytes += bytesRead
                            // The running total is logged after each chunk. For example, full
                            // 4096-byte reads of a 10,000-byte stream log 4096, 8192 and 10000.
                            Logger.d("File $file downloaded: $writtenBytes")
                            bytesRead = input.read(buffer)
                        }
                        output.flush()
                    }
                }
            } catch (error: IOException) {
                return null
            }

            return file
        }

        fun writeUrlResponseBodyToFolder(uri: Uri, body: ResponseBody, folderPath: String): File? {
            // The UUID prefix keeps two downloads apart when they share a last segment:
            // ".../report.pdf" becomes "<uuid>-report.pdf". A null last segment yields
            // "<uuid>-null".
            val fileName = "${UUID.randomUUID()}-${uri.lastPathSegment}"
            val file = File("${folderPath}${File.separator}${fileName}")
            return writeInputStreamToFile(body.byteStream(), file)
        }

        fun uriFor(context: Context, file: File): Uri {
            // FileProvider throws IllegalArgumentException if the file is outside the paths
            // configured for this authority.
            return FileProvider.getUriForFile(context, "com.welvolia.malo.fileprovider", file)
        }

        /**
         * Reads the whole response into memory. A malformed URL or any network error is logged and
         * gives null.
         */
        fun downloadImage(url: String): ByteArray? {
            try {
                val connection = URL(url).openConnection()
                connection.connect()

                val input = connection.getInputStream()
                val byteArrayOutputStream = ByteArrayOutputStream()

                val buffer = ByteArray(1024) // Buffer for reading data
                var bytesRead = 0

                input.use {
                    while (true) {
                        bytesRead = input.read(buffer)
                        if (bytesRead == -1) {
                            break
                        }
                        byteArrayOutputStream.write(buffer, 0, bytesRead)
                    }
                }

                return byteArrayOutputStream.toByteArray()
            } catch (e: IOException) {
                Logger.e(null, e.message.toString())
            }

            return null
        }

        /**
         * The bytes must decode as an image. The image is re-encoded at JPEG quality 100 into a
         * uniquely named temp file in the cache directory.
         */
        fun saveTempFile(activity: MaloActivity, file: ByteArray): File {
            val imageFile = File.createTempFile("thumbnail", ".jpg", activity.cacheDir)
            FileOutputStream(imageFile).use { fos ->
                BitmapFactory.decodeByteArray(file, 0, file.size).compress(Bitmap.CompressFormat.JPEG, 100, fos);
            }
            return imageFile
        }
    }
}
