// Stand-in for the game runner's GameActivity: the engine is not rebuilt here, so it only shows
// the id of the game it was asked to run.
package net.perfectdreams.butterscotch.android

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

class GameActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply {
            text = "Game ${intent.getStringExtra("net.perfectdreams.butterscotch.android.EXTRA_GAME_ID")}"
        })
    }
}
