// Stand-in for Compose's API of package androidx.compose.ui.draw, written from this project's calls.
package androidx.compose.ui.draw

import androidx.compose.ui.Modifier

/**
 * Returns the modifier unchanged, so nothing is clipped, unlike Compose.
 */
fun Modifier.clipToBounds(): Modifier = this
