package com.mivofen.game

import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.delay

// Fills the progress from 0 to 1 over the splash delay once the game is ready.
internal suspend fun runSplashProgress(state: SplashActivity.SplashUiState, progress: MutableFloatState) {
    if (state != SplashActivity.SplashUiState.READY) return
    val startTime = System.currentTimeMillis()
    while (true) {
        val elapsed = System.currentTimeMillis() - startTime
        // At 2500 ms elapsed with a 5000 ms delay, progress is 0.5; it stops at 1.
        progress.floatValue = (elapsed.toFloat() / SplashActivity.SPLASH_DELAY_MS).coerceIn(0f, 1f)
        if (progress.floatValue >= 1f) break
        // About one frame at 60 Hz.
        delay(16L)
    }
}
