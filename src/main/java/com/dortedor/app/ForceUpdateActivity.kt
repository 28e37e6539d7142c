/*
 * Keeps the user on an update screen whose three buttons open a website, open a Telegram link, or
 * download and install an APK. onCreate wires the buttons and attaches a realtime database
 * listener that refills the three URL fields whenever the "appupdatelins" node changes, and
 * onDestroy detaches it. The install path runs checkAndStartDownload, which may first send the
 * user to the unknown-sources settings, then startDownload on a background thread that writes
 * update.apk, then installApk on the UI thread through a FileProvider URI. Back presses are
 * ignored, so the screen can only be left through the actions it offers.
 */
package com.dortedor.app

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.dortedor.app.utils.LinkManager
import com.google.firebase.database.ValueEventListener
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

class ForceUpdateActivity : AppCompatActivity() {
    private lateinit var progressBar: ProgressBar
    /**
     * Null until the first onDataChange arrives, or when the node has no such child. Each button
     * reads its field at click time, so a tap before the data loads shows a toast instead of
     * acting.
     */
    private var officialWebsiteUrl: String? = null
    private var installApkUrl: String? = null
    private var telegramUrl: String? = null
    /**
     * Kept so onDestroy can detach exactly the listener instance that fetchUpdateData registered.
     */
    private var updateListener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_force_update)

        val btnOfficialWebsite = findViewById<Button>(R.id.btn_official_website)
        val btnInstallApk = findViewById<Button>(R.id.btn_install_apk)
        val btnUpdateTelegram = findViewById<Button>(R.id.btn_update_telegram)
        progressBar = findViewById(R.id.download_progress)

        fetchUpdateData()

        btnOfficialWebsite.setOnClickListener {
            val url = officialWebsiteUrl
            if (url != null) {
                // startActivity throws ActivityNotFoundException when no app can handle the VIEW
                // intent, and the catch turns that into a toast.
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(intent)
                } catch (e: Exception) {
                    Toast.makeText(this, "Could not open browser", Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(this, "Website URL not available", Toast.LENGTH_SHORT).show()
            }
        }

        btnUpdateTelegram.setOnClickListener {
            // Falls back to LinkManager.telegramgroup only when the database value is null. An
            // empty string from either source reaches the else branch.
            val url = telegramUrl ?: LinkManager.telegramgroup
            if (url.isNotEmpty()) {
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(intent)
                } catch (e: Exception) {
                    Toast.makeText(this, "Could not open Telegram", Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(this, "Telegram link not available", Toast.LENGTH_SHORT).show()
            }
        }

        btnInstallApk.setOnClickListener {
            val url = installApkUrl
            if (url != null) {
                checkAndStartDownload(url)
            } else {
                Toast.makeText(this, "Installation link not available", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun fetchUpdateData() {
        val database = FirebaseDatabase.getInstance()
        val myRef = database.getReference("appupdatelins")

        // addValueEventListener keeps delivering updates while it is attached, so a URL changed in
        // the database replaces the field even while the screen is open.
        updateListener = myRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                officialWebsiteUrl = snapshot.child("officialwebsite").getValue(String::class.java)
                installApkUrl = snapshot.child("installapk").getValue(String::class.java)
                telegramUrl = snapshot.child("telegram").getValue(String::class.java)
            }

            override fun onCancelled(error: DatabaseError) {
                Log.e("ForceUpdate", "Failed to fetch update data: ${error.message}")
            }
        })
    }

    override fun onDestroy() {
        // Builds a fresh reference to the same path. Removal matches by listener instance, so the
        // stored updateListener must be the one added in fetchUpdateData.
        updateListener?.let { FirebaseDatabase.getInstance().getReference("appupdatelins").removeEventListener(it) }
        super.onDestroy()
    }

    private fun checkAndStartDownload(url: String) {
        // canRequestPackageInstalls exists from API 26 on. Below that the check is skipped and the
        // download starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!packageManager.canRequestPackageInstalls()) {
                val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                intent.data = Uri.parse("package:$packageName")
                startActivity(intent)
                Toast.makeText(this, "Please allow installation from unknown sources", Toast.LENGTH_LONG).show()
                // Returns without downloading, so the user must tap the install button again after
                // granting the permission in settings.
                return
            }
        }
        startDownload(url)
    }

    private fun startDownload(downloadUrl: String) {
        // Runs on the UI thread before the worker starts, so the bar is shown and reset to 0 even
        // on a repeated tap.
        progressBar.visibility = View.VISIBLE
        progressBar.isIndeterminate = false
        progressBar.progress = 0

        thread {
            try {
                // Upgrade plain HTTP links to HTTPS
                val secureUrl = if (downloadUrl.startsWith("http://")) {
                    // Only the leading scheme is replaced, because startsWith already matched it
                    // at index 0. Any other URL passes through unchanged.
                    downloadUrl.replaceFirst("http://", "https://")
                } else {
                    downloadUrl
                }

                val url = URL(secureUrl)
                val connection = url.openConnection() as HttpURLConnection
                connection.connect()

                // Any status other than 200, such as 206 or 404, hides the bar and stops before a
                // file is created.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    runOnUiThread {
                        Toast.makeText(this, "Server error: ${connection.responseCode}", Toast.LENGTH_SHORT).show()
                        progressBar.visibility = View.GONE
                    }
                    return@thread
                }

                // This is -1 when the server sends no Content-Length, and then the bar stays at 0
                // for the whole download.
                val fileLength = connection.contentLength
                val inputStream = connection.inputStream
                // The fixed name in the app's external files directory means each download
                // overwrites the previous update.apk. The FileProvider used by installApk must
                // cover this directory, or getUriForFile throws.
                val apkFile = File(getExternalFilesDir(null), "update.apk")
                val outputStream = FileOutputStream(apkFile)
                val data = ByteArray(4096)
                var total: Long = 0
                var count: Int

                while (inputStream.read(data).also { count = it } != -1) {
                    total += count
                    if (fileLength > 0) {
                        runOnUiThread {
                            // Long arithmetic avoids Int overflow on large files. For example,
                            // 30,000,000 of 60,000,000 bytes gives 3,000,000,000 / 60,000,000 =
                            // 50. One UI post is queued for each read call.
                            progressBar.progress = (total * 100 / fileLength).toInt()
                        }
                    }
                    outputStream.write(data, 0, count)
                }

                outputStream.flush()
                outputStream.close()
                inputStream.close()

                // The install is posted only after the stream is flushed and closed, so the
                // installer sees the complete file.
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    installApk(apkFile)
                }

            } catch (e: Exception) {
                // Malformed URLs, network failures and file write errors all end here and show the
                // exception message.
                runOnUiThread {
                    Toast.makeText(this, "Download error: ${e.message}", Toast.LENGTH_SHORT).show()
                    progressBar.visibility = View.GONE
                }
            }
        }
    }

    private fun installApk(file: File) {
        try {
            // The "${packageName}.provider" authority must match a provider declared for this app.
            // Otherwise getUriForFile throws and the catch shows an install error.
            val uri: Uri = FileProvider.getUriForFile(
                this,
                "${packageName}.provider",
                file
            )
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
            // FLAG_GRANT_READ_URI_PERMISSION lets the package installer open the content URI,
            // which it has no other access to.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(this, "Install error: ${e.message}", Toast.LENGTH_LONG).show()
            Log.e("ForceUpdate", "Installation failed", e)
        }
    }

    /**
     * The override is empty and never calls super, so the back button does nothing.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Disable back button
    }
}
