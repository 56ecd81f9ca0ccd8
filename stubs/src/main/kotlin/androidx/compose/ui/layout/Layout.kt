// Stand-in for Compose's API of package androidx.compose.ui.layout, written from this project's calls.
package androidx.compose.ui.layout

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

class LayoutCoordinates(val size: IntSize, internal val position: Offset)

fun LayoutCoordinates.positionInWindow(): Offset = position

/** The stand-in lays nothing out, so the callback is never called. */
fun Modifier.onGloballyPositioned(onGloballyPositioned: (LayoutCoordinates) -> Unit): Modifier = this
