// Stand-in for the game runner's library loader: the game library kept under the app's files.
package net.perfectdreams.butterscotch.android

import android.content.Context
import java.io.File
import net.perfectdreams.butterscotch.android.library.GameLibrary

object Libraries {
    fun loadGameLibrary(context: Context) = GameLibrary(File(context.filesDir, "games").apply { mkdirs() })
}
