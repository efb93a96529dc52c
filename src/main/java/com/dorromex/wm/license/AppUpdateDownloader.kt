/*
 * Downloads an update APK with the system DownloadManager and opens the package installer once it
 * finishes. downloadAndInstall queues the download, then registers a one-shot receiver that waits
 * for the completion broadcast carrying the queued id and hands the stored file's Uri to
 * installApk. If the download service is missing, the finished file has no Uri, or setup throws,
 * fallbackToBrowser opens the link instead. installApk and fallbackToBrowser catch their own
 * failures and show a toast.
 */
package com.dorromex.wm.license

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.widget.Toast

object AppUpdateDownloader {

    fun downloadAndInstall(
        context: Context,
        downloadUrl: String,
        appName: String,
        version: String,
        onDownloadStarted: (() -> Unit)? = null,
        onError: ((String) -> Unit)? = null
    ) {
        try {
            val url = Uri.parse(downloadUrl)
            // Spaces become underscores, so "Weather Monitor Pro" and "1.0.1" give
            // Weather_Monitor_Pro-v1.0.1.apk.
            val filename = "${appName.replace(" ", "_")}-v$version.apk"

            val request = DownloadManager.Request(url).apply {
                setTitle("$appName v$version Update")
                setDescription("Downloading latest application update package...")
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
                setMimeType("application/vnd.android.package-archive")
                setAllowedOverMetered(true)
                setAllowedOverRoaming(true)
            }

            val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
            if (downloadManager == null) {
                fallbackToBrowser(context, downloadUrl)
                return
            }
            // The returned id is what the receiver matches on; the toast and onDownloadStarted run
            // only after queuing succeeded.
            val downloadId = downloadManager.enqueue(request)
            Toast.makeText(context, "Downloading update... check notification bar", Toast.LENGTH_LONG).show()
            onDownloadStarted?.invoke()

            val receiver = object : BroadcastReceiver() {
                override fun onReceive(rcvContext: Context?, intent: Intent?) {
                    // A null intent makes completedId null, which never equals the Long
                    // downloadId, and broadcasts from other downloads carry other ids, so both are
                    // ignored.
                    val completedId = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                    if (completedId == downloadId) {
                        try {
                            // Unregistering on the first match keeps the receiver from firing for
                            // later broadcasts.
                            rcvContext?.unregisterReceiver(this)
                        } catch (e: Exception) {
                            // Ignored: the receiver may already be unregistered
                        }
                        
                        // A null Uri means no finished file is available, which sends the user to
                        // the browser instead.
                        val apkUri = downloadManager.getUriForDownloadedFile(downloadId)
                        if (apkUri != null && rcvContext != null) {
                            installApk(rcvContext, apkUri)
                        } else {
                            // Uses the context captured at registration, because rcvContext may be
                            // the null that led here.
                            fallbackToBrowser(context, downloadUrl)
                        }
                    }
                }
            }

            val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The download provider is another app, so its completion broadcast needs an exported receiver.
                context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                @Suppress("DEPRECATION")
                context.registerReceiver(receiver, filter)
            }
        } catch (e: Exception) {
            // onError runs before the fallback, so callers get the message even when the browser
            // then opens.
            onError?.invoke(e.localizedMessage ?: "Download failed")
            fallbackToBrowser(context, downloadUrl)
        }
    }

    fun installApk(context: Context, apkUri: Uri) {
        try {
            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                // NEW_TASK allows starting from a non-Activity context, and the read grant lets
                // the installer open the content Uri.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            context.startActivity(installIntent)
        } catch (e: Exception) {
            // A failed install launch only shows a toast and does not fall back to the browser.
            Toast.makeText(context, "Please open Downloads and tap the APK to install.", Toast.LENGTH_LONG).show()
        }
    }

    fun fallbackToBrowser(context: Context, downloadUrl: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (ex: Exception) {
            // The toast shows the raw URL so the user can open it by hand.
            Toast.makeText(context, "Unable to open update link: $downloadUrl", Toast.LENGTH_SHORT).show()
        }
    }
}
