/*
 * Prepares a bundled game in a library-based runner and then starts it. On creation the activity
 * goes fullscreen landscape and shows a Compose splash driven by uiState. It then looks in the
 * game library for an entry with the expected title whose data.win has an exact byte length. If
 * that entry is valid it is ready at once; otherwise any stale entry is removed, and the asset
 * directory is copied into a staging area on a background thread and committed. Reaching READY
 * stores the entry id and posts a delayed runnable that starts GameActivity once and finishes this
 * activity.
 */
package com.mivofen.game

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.AssetManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID
import net.perfectdreams.butterscotch.android.GameActivity
import net.perfectdreams.butterscotch.android.Libraries
import net.perfectdreams.butterscotch.android.layouts.LayoutLibrary
import net.perfectdreams.butterscotch.android.library.GameEntry
import net.perfectdreams.butterscotch.android.library.GameLibrary

class SplashActivity : ComponentActivity() {
    /**
     * Set only together with READY, on the main thread; launchGameActivityIfReady does nothing
     * while it is null.
     */
    private var pendingEntryId: UUID? = null
    /**
     * Makes launchGameActivity act at most once per activity instance.
     */
    private var gameLaunched = false
    /**
     * Compose state, so assigning it recomposes SplashScreen; the import thread changes it only
     * through runOnUiThread.
     */
    private var uiState by mutableStateOf(SplashUiState.CHECKING)
    private val splashHandler = Handler(Looper.getMainLooper())

    private val autoLaunchRunnable = Runnable {
        launchGameActivityIfReady()
    }

    enum class SplashUiState {
        CHECKING,
        IMPORTING,
        READY,
        ERROR,
    }

    companion object {
        private const val TAG = "SplashActivity"
        private const val GAME_TITLE = "Samurai Gunn"
        private const val GAME_ASSET_DIR = "mivofen"
        private const val TELEGRAM_URL = "https://t.me/example_channel"
        /**
         * prepareGame requires data.win to be exactly this many bytes; any other size, smaller or
         * larger, leads to a re-import.
         */
        private const val EXPECTED_DATA_WIN_SIZE = 287_599_128L
        /**
         * Delay between reaching READY and the automatic launch.
         */
        const val SPLASH_DELAY_MS = 5000L
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Force landscape orientation
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

        // Content is drawn edge to edge with the system bars hidden; the bars reappear briefly
        // when the user swipes.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        // Cutout mode exists only from API 28; SHORT_EDGES lets content extend into a notch area
        // along the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode =
                android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }

        setContent {
            SplashScreen(
                state = uiState,
                onTelegramClick = ::openTelegram,
            )
        }

        // Runs after setContent, so the splash shows CHECKING while the library is read
        // synchronously on the main thread.
        prepareGame()
    }

    override fun onDestroy() {
        // Cancels a pending launch so it cannot fire after the activity is destroyed.
        splashHandler.removeCallbacks(autoLaunchRunnable)
        super.onDestroy()
    }

    private fun scheduleAutoLaunch() {
        // Removing the runnable first means a second call restarts the countdown instead of
        // queuing two launches.
        splashHandler.removeCallbacks(autoLaunchRunnable)
        splashHandler.postDelayed(autoLaunchRunnable, SPLASH_DELAY_MS)
    }

    private fun prepareGame() {
        try {
            val library = Libraries.loadGameLibrary(this)
            // The entry is matched by title only, and the first match wins if several share it.
            val existingEntry = library.entries.find { it.title == GAME_TITLE }

            if (existingEntry != null) {
                val dataWinPath = library.wadPath(existingEntry)
                // Both conditions must hold; for example, a 1,000-byte truncated copy fails the
                // check and is re-imported.
                if (dataWinPath.exists() && dataWinPath.length() == EXPECTED_DATA_WIN_SIZE) {
                    Log.i(TAG, "Game already imported, ready to play.")
                    pendingEntryId = existingEntry.id
                    uiState = SplashUiState.READY
                    scheduleAutoLaunch()
                } else {
                    Log.i(TAG, "Bundled game is stale (data.win=${dataWinPath.length()} bytes), re-importing...")
                    // A failed removal is logged and ignored so that the import still proceeds.
                    try {
                        library.remove(existingEntry.id)
                    } catch (e: Exception) {
                        Log.w(TAG, "Failed to remove stale entry", e)
                    }
                    Log.i(TAG, "First run: extracting game files from assets...")
                    importBundledGame(library)
                }
            } else {
                Log.i(TAG, "First run: extracting game files from assets...")
                importBundledGame(library)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to prepare game", e)
            uiState = SplashUiState.ERROR
        }
    }

    private fun importBundledGame(library: GameLibrary) {
        uiState = SplashUiState.IMPORTING

        // Copying runs off the main thread, and every state change from this thread is posted back
        // with runOnUiThread.
        Thread {
            try {
                val staging = library.beginStaging()

                // A null listing is treated as no entries, so the data.win check below then fails
                // and the state becomes ERROR.
                val assetFiles = assets.list(GAME_ASSET_DIR) ?: emptyArray()
                Log.i(TAG, "Extracting ${assetFiles.size} top-level entries from assets/$GAME_ASSET_DIR...")

                for (name in assetFiles) {
                    extractAssetTree(assets, "$GAME_ASSET_DIR/$name", File(staging.bundleDir, name))
                }

                val dataWinFile = File(staging.bundleDir, "data.win")
                // This check covers only presence and non-zero length; the exact size is compared
                // in prepareGame on a later start.
                if (!dataWinFile.exists() || dataWinFile.length() == 0L) {
                    Log.e(TAG, "data.win extraction failed!")
                    runOnUiThread {
                        uiState = SplashUiState.ERROR
                    }
                    return@Thread
                }

                library.commit(
                    staging = staging,
                    name = GAME_TITLE,
                    gameType = GameEntry.GameType.GameMakerStudio(1, "data.win"),
                    landscapeLayout = LayoutLibrary.DEFAULT_LANDSCAPE_1P_LAYOUT,
                    runnerOs = GameEntry.RunnerOs.ANDROID,
                    fitWindowToGame = true,
                    sharedPreferences = true,
                )

                Log.i(TAG, "Game imported successfully!")

                // Find the imported entry and apply landscape layout
                val importedEntry = library.entries.first { it.title == GAME_TITLE }
                // If the committed entry still has the generic landscape layout, it is switched to
                // the single-player layout and read back so finalEntry reflects the change.
                val finalEntry = if (importedEntry.landscapeLayout == LayoutLibrary.DEFAULT_LANDSCAPE_LAYOUT) {
                    library.update(importedEntry.id) {
                        it.copy(landscapeLayout = LayoutLibrary.DEFAULT_LANDSCAPE_1P_LAYOUT)
                    }
                    val updated = library.entries.first { it.id == importedEntry.id }
                    Log.i(TAG, "Switched to the single player layout")
                    updated
                } else {
                    importedEntry
                }

                runOnUiThread {
                    pendingEntryId = finalEntry.id
                    uiState = SplashUiState.READY
                    scheduleAutoLaunch()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to import game", e)
                runOnUiThread {
                    uiState = SplashUiState.ERROR
                }
            }
        }.start()
    }

    private fun openTelegram() {
        try {
            // If no installed app can handle the view intent, the exception is logged and the tap
            // does nothing.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(TELEGRAM_URL))
            startActivity(intent)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to open Telegram link", e)
        }
    }

    @Throws(IOException::class)
    private fun extractAssetTree(assets: AssetManager, assetPath: String, target: File) {
        // list returns child names for an asset directory and an empty array for a file, so an
        // empty result is first tried as a file.
        val entries = assets.list(assetPath)
        if (entries.isNullOrEmpty()) {
            try {
                assets.open(assetPath).use { input ->
                    target.parentFile?.mkdirs()
                    FileOutputStream(target).use { output ->
                        input.copyTo(output)
                    }
                }
                Log.i(TAG, "Extracted: $assetPath (${target.length()} bytes)")
            } catch (e: FileNotFoundException) {
                target.mkdirs()
            }
        } else {
            // Recurses depth first, mirroring each asset path under target.
            target.mkdirs()
            for (name in entries) {
                extractAssetTree(assets, "$assetPath/$name", File(target, name))
            }
        }
    }

    private fun launchGameActivityIfReady() {
        // Reached from the delayed runnable; without a pending entry id, nothing happens.
        val entryId = pendingEntryId ?: return
        launchGameActivity(entryId)
    }

    private fun launchGameActivity(entryId: UUID) {
        if (gameLaunched) return
        gameLaunched = true

        val intent = Intent(this, GameActivity::class.java).apply {
            // The entry id is passed as its string form under this extra key.
            putExtra("net.perfectdreams.butterscotch.android.EXTRA_GAME_ID", entryId.toString())
            // Combined with finish() below, this keeps the splash off the back stack once the game
            // starts.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        startActivity(intent)
        finish()
    }
}

/**
 * A top-level composable that draws the tele_icon drawable at 108 dp square, with a content
 * description for accessibility.
 */
val splashIcon: @Composable () -> Unit = {
    Image(
        painter = painterResource(R.drawable.tele_icon),
        contentDescription = "Telegram",
        modifier = Modifier.size(108.dp)
    )
}
