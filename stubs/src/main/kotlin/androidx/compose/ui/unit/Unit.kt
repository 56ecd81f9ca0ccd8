// Stand-in for Compose's API of package androidx.compose.ui.unit, written from this project's calls.
package androidx.compose.ui.unit

import androidx.compose.ui.geometry.Size

data class Dp(val value: Float)

val Int.dp: Dp get() = Dp(toFloat())

data class IntSize(val width: Int, val height: Int)

fun IntSize.toSize(): Size = Size(width.toFloat(), height.toFloat())
