/*
 * Listens on TCP port 9090 and turns each text line a client sends into a key press or a volume
 * change on the app's current activity. start binds the socket and runs a blocking accept loop on
 * an IO coroutine. Each accepted socket gets its own coroutine that reads lines and passes them to
 * executeCommand, which posts the work to the UI thread. isRunning, serverSocket and clients are
 * shared between those coroutines and stop. stop closes the server socket to end the accept and
 * closes every client socket to end their reads.
 */
package com.dortedor.app.remote

import android.util.Log
import android.view.KeyEvent
import com.dortedor.app.MyApp
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object RemoteServer {
    // Written by the server's thread and read by stop() on the main thread.
    @Volatile private var serverSocket: ServerSocket? = null
    @Volatile private var isRunning = false
    /**
     * Reader coroutines add and remove sockets concurrently; iterating needs the set's own lock,
     * which is why stop wraps forEach in synchronized(clients).
     */
    private val clients = java.util.Collections.synchronizedSet(mutableSetOf<Socket>())
    const val PORT = 9090

    fun start() {
        // Ignores a second start while running; after stop clears the flag, start can bind the
        // port again.
        if (isRunning) return
        isRunning = true
        
        GlobalScope.launch(Dispatchers.IO) {
            try {
                serverSocket = ServerSocket(PORT)
                if (!isRunning) serverSocket?.close() // stop() came before the socket was bound
                Log.d("RemoteServer", "Server started on port $PORT")
                // accept blocks; when stop closes the socket, accept throws, the catch below logs
                // it, and the coroutine ends.
                while (isRunning) {
                    val client = serverSocket?.accept()
                    if (client != null) {
                        // Returns at once because reading happens in a separate coroutine, so the
                        // loop goes straight back to accepting further clients.
                        handleClient(client)
                    }
                }
            } catch (e: Exception) {
                Log.e("RemoteServer", "Server error", e)
            }
        }
    }

    private fun handleClient(client: Socket) {
        clients += client
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val reader = BufferedReader(InputStreamReader(client.getInputStream()))
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    executeCommand(line ?: "")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Runs after end of stream, a read error, or a close from stop, so the set never
                // keeps a finished socket.
                clients -= client
                try { client.close() } catch (e: Exception) {}
            }
        }
    }

    private fun executeCommand(command: String) {
        // Matching is exact and case-sensitive; any other text gives -1 and does nothing.
        val keyCode = when (command) {
            "UP" -> KeyEvent.KEYCODE_DPAD_UP
            "DOWN" -> KeyEvent.KEYCODE_DPAD_DOWN
            "LEFT" -> KeyEvent.KEYCODE_DPAD_LEFT
            "RIGHT" -> KeyEvent.KEYCODE_DPAD_RIGHT
            "OK" -> KeyEvent.KEYCODE_DPAD_CENTER
            "BACK" -> KeyEvent.KEYCODE_BACK
            "VOL_UP" -> KeyEvent.KEYCODE_VOLUME_UP
            "VOL_DOWN" -> KeyEvent.KEYCODE_VOLUME_DOWN
            "CH_UP" -> KeyEvent.KEYCODE_CHANNEL_UP
            "CH_DOWN" -> KeyEvent.KEYCODE_CHANNEL_DOWN
            "MENU" -> KeyEvent.KEYCODE_MENU
            else -> -1
        }
        
        if (keyCode != -1) {
            try {
                // With no current activity the command is dropped.
                val activity = MyApp.instance.currentActivity
                activity?.runOnUiThread {
                    // Volume commands skip key events and move STREAM_MUSIC one step up or down,
                    // showing the system volume bar. Their key codes only serve to pass the -1
                    // check.
                    if (listOf("VOL_UP", "VOL_DOWN").contains(command)) {
                        val am = activity.getSystemService(android.content.Context.AUDIO_SERVICE) as android.media.AudioManager
                        val dir = if (command == "VOL_UP") 1 else -1
                        am.adjustStreamVolume(android.media.AudioManager.STREAM_MUSIC, dir, android.media.AudioManager.FLAG_SHOW_UI)
                    } else {
                        // Down and up share one timestamp, so the activity sees a single tap with
                        // no repeat.
                        val time = android.os.SystemClock.uptimeMillis()
                        val keyEventDown = KeyEvent(time, time, KeyEvent.ACTION_DOWN, keyCode, 0, 0, android.view.KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_VIRTUAL_HARD_KEY or KeyEvent.FLAG_FROM_SYSTEM, android.view.InputDevice.SOURCE_DPAD)
                        val keyEventUp = KeyEvent(time, time, KeyEvent.ACTION_UP, keyCode, 0, 0, android.view.KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_VIRTUAL_HARD_KEY or KeyEvent.FLAG_FROM_SYSTEM, android.view.InputDevice.SOURCE_DPAD)
                        
                        // Only the down event's result decides whether focus is moved by hand.
                        val handled = activity.dispatchKeyEvent(keyEventDown)
                        activity.dispatchKeyEvent(keyEventUp)
                        
                        // Move focus manually when the activity did not consume the D-pad key
                        if (!handled && listOf("UP", "DOWN", "LEFT", "RIGHT").contains(command)) {
                            val direction = when (command) {
                                "UP" -> android.view.View.FOCUS_UP
                                "DOWN" -> android.view.View.FOCUS_DOWN
                                "LEFT" -> android.view.View.FOCUS_LEFT
                                "RIGHT" -> android.view.View.FOCUS_RIGHT
                                else -> android.view.View.FOCUS_DOWN
                            }
                            // Falls back to the decor view's focused child when the window reports
                            // none; if neither finds one, focus is not moved.
                            var currentFocus: android.view.View? = activity.window.currentFocus
                            if (currentFocus == null) {
                                currentFocus = activity.window.decorView.findFocus()
                            }
                            if (currentFocus != null) {
                                // focusSearch returns null when no view lies that way, and focus
                                // then stays where it is.
                                val nextFocus = currentFocus.focusSearch(direction)
                                nextFocus?.requestFocus()
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun stop() {
        // Cleared first, so start's check after binding closes a socket bound after this call.
        isRunning = false
        try {
            serverSocket?.close()
        } catch (e: Exception) {}
        // Phones still connected are cut off too, so no key arrives after the server stops.
        synchronized(clients) { clients.forEach { try { it.close() } catch (e: Exception) {} } }
    }
}
