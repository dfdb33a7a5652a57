/*
 * Drives SplashActivity under Robolectric by advancing the shadowed main looper's clock, and reads
 * the Compose semantics tree to see which status text and bar are shown. Each launch goes through
 * launch(), which records the controller so that teardown can destroy whatever is still alive.
 * launchUntil steps looper time until an expected message appears. entryWithDataWinOf seeds the
 * game library with a data.win of a chosen length, setting what the splash finds on start. Started
 * activities are checked through the shadow application's queue of started intents.
 */
package com.mivofen.game

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration
import net.perfectdreams.butterscotch.android.GameActivity
import net.perfectdreams.butterscotch.android.Libraries
import net.perfectdreams.butterscotch.android.layouts.LayoutLibrary
import net.perfectdreams.butterscotch.android.library.GameEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())

    private val splashes = mutableListOf<ActivityController<SplashActivity>>()

    private fun launch() = Robolectric.buildActivity(SplashActivity::class.java).also { splashes += it }

    @After
    fun destroySplashes() {
        splashes.filter { !it.get().isDestroyed }.forEach { it.destroy() }
        // Advancing a second of looper time lets delayed main-thread work posted before or during
        // teardown run before the next test.
        looper.idleFor(Duration.ofSeconds(1))
    }

    private fun nodes(activity: SplashActivity): List<SemanticsNode> {
        // The first child of android.R.id.content is the ComposeView. Its own first child is the
        // view implementing ViewRootForTest, whose semantics owner gives the tree.
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        // Walks depth-first, parent before children, collecting every node of the merged tree.
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
        return walk((content.getChildAt(0) as ViewRootForTest).semanticsOwner.rootSemanticsNode)
    }

    /**
     * Text holds a list of strings per node, and nodes without it give an empty list, so the
     * result is every shown string in tree order.
     */
    private fun texts(activity: SplashActivity) =
        nodes(activity).flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }

    private fun launchUntil(text: String): SplashActivity {
        val activity = launch().setup().get()
        // Runs up to 500 rounds of 50 ms looper time, about 25 s of virtual time. The real 10 ms
        // sleep gives work running off the main looper time to post its result.
        repeat(500) {
            looper.idleFor(Duration.ofMillis(50))
            if (text in texts(activity)) return activity
            Thread.sleep(10)
        }
        // The failure lists the texts last seen, so a stuck or wrong state shows in the message.
        error("no \"$text\" in ${texts(activity)}")
    }

    /**
     * Commits an entry through the library's staging folder. setLength gives data.win the
     * requested length without writing its bytes.
     */
    private fun entryWithDataWinOf(size: Long): GameEntry {
        val library = Libraries.loadGameLibrary(app)
        val staging = library.beginStaging()
        RandomAccessFile(File(staging.bundleDir, "data.win"), "rw").use { it.setLength(size) }
        return library.commit(staging, "Samurai Gunn", GameEntry.GameType.GameMakerStudio(1, "data.win"),
            LayoutLibrary.DEFAULT_LANDSCAPE_1P_LAYOUT, GameEntry.RunnerOs.ANDROID, true, true)
    }

    @Test
    fun startsInLandscapeAndShowsTheSplash() {
        val activity = launchUntil("Ready! Starting the game...")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        // ProgressBarRangeInfo comes only from the bar's progressSemantics, which is shown only in
        // READY.
        assertTrue(nodes(activity).any { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) != null })
    }

    @Test
    fun firstRunImportsTheBundledGame() {
        launchUntil("Ready! Starting the game...")
        val library = Libraries.loadGameLibrary(app)
        val entry = library.entries.single()
        assertEquals("Samurai Gunn", entry.title)
        assertEquals(LayoutLibrary.DEFAULT_LANDSCAPE_1P_LAYOUT, entry.landscapeLayout)
        val bundled = app.assets.open("mivofen/data.win").use { it.readBytes() }
        // The imported data.win must match the bundled asset byte for byte.
        assertTrue(bundled.contentEquals(library.wadPath(entry).readBytes()))
    }

    @Test
    fun reusesAnImportedGameOfTheExpectedSize() {
        // The test treats this length as matching, so the same single entry must survive the
        // launch untouched.
        val entry = entryWithDataWinOf(287_599_128L)
        launchUntil("Ready! Starting the game...")
        assertEquals(listOf(entry), Libraries.loadGameLibrary(app).entries)
    }

    @Test
    fun reimportsAStaleGame() {
        // A 3-byte data.win must be replaced. Afterwards there is one entry with a new id and a
        // larger file under games/<id>.
        val stale = entryWithDataWinOf(3)
        launchUntil("Ready! Starting the game...")
        val entry = Libraries.loadGameLibrary(app).entries.single()
        assertNotEquals(stale.id, entry.id)
        assertTrue(File(app.filesDir, "games/${entry.id}/data.win").length() > 3)
    }

    @Test
    fun aLibraryThatCannotLoadEndsInError() {
        // A plain file where the games folder belongs cannot be listed as a directory, so loading
        // the library fails.
        File(app.filesDir, "games").writeText("")
        launchUntil("The game could not be prepared.")
        // Even after twice the launch delay, nothing may start from the error state.
        looper.idleFor(Duration.ofMillis(SplashActivity.SPLASH_DELAY_MS * 2))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun launchesTheGameOnceAfterTheDelay() {
        val entry = entryWithDataWinOf(287_599_128L)
        // Only create() runs, so the delayed launch must already be scheduled by onCreate.
        val activity = launch().create().get()
        // One millisecond short of the delay nothing has started. The next idle carries the clock
        // past it.
        looper.idleFor(Duration.ofMillis(SplashActivity.SPLASH_DELAY_MS - 1))
        assertNull(shadowOf(app).nextStartedActivity)
        looper.idleFor(Duration.ofMillis(SplashActivity.SPLASH_DELAY_MS))
        val launched = shadowOf(app).nextStartedActivity
        // A second poll is null, so exactly one intent was started.
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(GameActivity::class.java.name, launched.component!!.className)
        assertEquals(entry.id.toString(), launched.getStringExtra("net.perfectdreams.butterscotch.android.EXTRA_GAME_ID"))
        // The flags must be exactly these two, with no others set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP, launched.flags)
        assertTrue(activity.isFinishing)
        // The GameActivity built here shows the id it received, proving the extra reaches it.
        val game = Robolectric.buildActivity(GameActivity::class.java, launched).setup().get()
        assertEquals("Game ${entry.id}", (game.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView).text)

        // A splash destroyed right after setup must not launch anything later, even within twice
        // the delay.
        launch().setup().destroy()
        looper.idleFor(Duration.ofMillis(SplashActivity.SPLASH_DELAY_MS * 2))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun telegramIconOpensTheChannel() {
        val activity = launch().setup().get()
        val icon = nodes(activity).first { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("Telegram") }
        // Invokes the click action through semantics rather than a simulated touch.
        icon.config[SemanticsActions.OnClick].action!!()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse("https://t.me/example_channel"), opened.data)

        // With checkActivities(true), startActivity throws when no activity resolves the intent.
        // The second tap must neither crash the test nor finish the splash.
        shadowOf(app).checkActivities(true)
        icon.config[SemanticsActions.OnClick].action!!()
        assertTrue(!activity.isFinishing)
    }
}
