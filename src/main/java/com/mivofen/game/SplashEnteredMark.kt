/*
 * Sets a shared Compose Boolean state to true; calling it again leaves it true.
 */
package com.mivofen.game

import androidx.compose.runtime.MutableState

internal fun markSplashEntered(entered: MutableState<Boolean>) {
    entered.value = true
}
