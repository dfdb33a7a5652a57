/*
 * Draws the splash: a black, centred column with a tappable icon, a status line picked from the
 * activity's SplashUiState and, only in READY, a thin progress bar. Two remembered states drive
 * it. entered fades the whole column in, and progress is the bar's fill fraction. Both are handed
 * to launched effects to update, so the caller supplies only the state and the icon's click
 * handler.
 */
package com.mivofen.game

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.progressSemantics
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivofen.game.SplashActivity.SplashUiState

@Composable
fun SplashScreen(state: SplashUiState, onTelegramClick: () -> Unit) {
    val entered = remember { mutableStateOf(false) }
    val progress = remember { mutableFloatStateOf(0f) }
    // Keyed on Unit, this effect starts once when the screen enters composition and is not
    // restarted by state changes, so the fade-in is set up a single time.
    LaunchedEffect(Unit) { markSplashEntered(entered) }
    // Keyed on state, this coroutine is cancelled and relaunched on every state change, for
    // example CHECKING to READY, so progress is driven afresh for each state.
    LaunchedEffect(state) { runSplashProgress(state, progress) }
    // Tweens between 0 and 1 over 600 ms whenever entered flips. It is applied to the whole
    // column, so every child stays laid out but invisible until entered is true.
    val alpha by animateFloatAsState(if (entered.value) 1f else 0f, tween(600), label = "fade-in")

    Column(
        Modifier.fillMaxSize().background(Color.Black).alpha(alpha),
        verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.clickable(onClick = onTelegramClick)) { splashIcon() }
        // The when covers every enum value with no else, so a new SplashUiState value fails to
        // compile until it gets a message. The tests find states by these exact strings.
        val text = when (state) {
            SplashUiState.CHECKING -> "Checking game files..."
            SplashUiState.IMPORTING -> "Preparing the game..."
            SplashUiState.READY -> "Ready! Starting the game..."
            SplashUiState.ERROR -> "The game could not be prepared."
        }
        BasicText(text, style = TextStyle(color = Color.White, fontSize = 20.sp))
        if (state == SplashUiState.READY) {
            // progressSemantics publishes progress as ProgressBarRangeInfo over 0..1, which is
            // what the tests look for. The track is fixed at 240 by 6 dp.
            Box(Modifier.size(240.dp, 6.dp).background(Color.DarkGray).progressSemantics(progress.floatValue)) {
                // The fill's width is progress times the track width, so 0.25 gives 60 dp.
                Box(Modifier.fillMaxHeight().fillMaxWidth(progress.floatValue).background(Color(0xFF229ED9)))
            }
        }
    }
}
