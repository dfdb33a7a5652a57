// Stand-in for the game runner's library entry.
package net.perfectdreams.butterscotch.android.library

import java.util.UUID

data class GameEntry(
    val id: UUID,
    val title: String,
    val gameType: GameType,
    val landscapeLayout: String,
    val runnerOs: RunnerOs,
    val fitWindowToGame: Boolean,
    val sharedPreferences: Boolean,
) {
    sealed interface GameType {
        data class GameMakerStudio(val version: Int, val wadName: String) : GameType
    }

    enum class RunnerOs { ANDROID }
}
