// Stand-in for the game runner's game library: each entry is a properties file beside its bundle
// folder, both named by the entry's id.
package net.perfectdreams.butterscotch.android.library

import java.io.File
import java.io.IOException
import java.util.Properties
import java.util.UUID

class GameLibrary(private val root: File) {
    class Staging(val bundleDir: File)

    val entries = (root.listFiles() ?: throw IOException("Cannot read the game library at $root"))
        .filter { it.extension == "properties" }.map(::read).toMutableList()

    fun wadPath(entry: GameEntry) =
        File(File(root, entry.id.toString()), (entry.gameType as GameEntry.GameType.GameMakerStudio).wadName)

    fun beginStaging() = Staging(File(root, "staging-${UUID.randomUUID()}").apply { mkdirs() })

    fun commit(
        staging: Staging,
        name: String,
        gameType: GameEntry.GameType,
        landscapeLayout: String,
        runnerOs: GameEntry.RunnerOs,
        fitWindowToGame: Boolean,
        sharedPreferences: Boolean,
    ): GameEntry {
        val entry = GameEntry(UUID.randomUUID(), name, gameType, landscapeLayout, runnerOs, fitWindowToGame, sharedPreferences)
        if (!staging.bundleDir.renameTo(File(root, entry.id.toString()))) throw IOException("Cannot commit ${staging.bundleDir}")
        write(entry)
        entries += entry
        return entry
    }

    fun update(id: UUID, change: (GameEntry) -> GameEntry) {
        val index = entries.indexOfFirst { it.id == id }
        entries[index] = change(entries[index])
        write(entries[index])
    }

    fun remove(id: UUID) {
        entries.removeAll { it.id == id }
        File(root, "$id.properties").delete()
        File(root, id.toString()).deleteRecursively()
    }

    private fun write(entry: GameEntry) = with(entry) {
        val type = gameType as GameEntry.GameType.GameMakerStudio
        val properties = Properties()
        properties.putAll(mapOf("title" to title, "version" to "${type.version}", "wadName" to type.wadName,
            "landscapeLayout" to landscapeLayout, "runnerOs" to runnerOs.name,
            "fitWindowToGame" to "$fitWindowToGame", "sharedPreferences" to "$sharedPreferences"))
        File(root, "$id.properties").outputStream().use { properties.store(it, null) }
    }

    private fun read(file: File): GameEntry {
        val properties = Properties().apply { file.inputStream().use(::load) }
        val value: (String) -> String = properties::getProperty
        return GameEntry(
            UUID.fromString(file.nameWithoutExtension),
            value("title"),
            GameEntry.GameType.GameMakerStudio(value("version").toInt(), value("wadName")),
            value("landscapeLayout"),
            GameEntry.RunnerOs.valueOf(value("runnerOs")),
            value("fitWindowToGame").toBoolean(),
            value("sharedPreferences").toBoolean(),
        )
    }
}
