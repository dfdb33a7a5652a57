package com.mivofen.game

import androidx.compose.runtime.MutableState

/**
 * Only ever sets true; nothing here resets it.
 */
internal fun markSplashEntered(enteredDelegate: MutableState<Boolean>) {
    enteredDelegate.value = true
}
