// Stand-in for the game runner's on-screen control layouts, named only.
package net.perfectdreams.butterscotch.android.layouts

object LayoutLibrary {
    const val DEFAULT_LANDSCAPE_LAYOUT = "landscape"
    const val DEFAULT_LANDSCAPE_1P_LAYOUT = "landscape-1p"
}
