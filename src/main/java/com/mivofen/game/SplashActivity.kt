package com.mivofen.game

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * A composable stored as a value so it can be passed as a slot; icon is fixed at 108dp.
 */
val splashIconLambda: @Composable () -> Unit = {
    Image(
        painter = painterResource(R.drawable.tele_icon),
        contentDescription = "Telegram",
        modifier = Modifier.size(108.dp)
    )
}
