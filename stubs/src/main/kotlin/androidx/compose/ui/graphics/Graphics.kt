// Stand-in for Compose's API of package androidx.compose.ui.graphics, written from this project's calls.
package androidx.compose.ui.graphics

import androidx.compose.ui.Modifier

/** A colour as ARGB. */
data class Color(val argb: Int) {
  constructor(color: Long) : this(color.toInt())
}

fun Color.toArgb(): Int = argb

/**
 * Ignores clip, unlike Compose, which clips the layer when true.
 */
fun Modifier.graphicsLayer(clip: Boolean = false): Modifier = this
