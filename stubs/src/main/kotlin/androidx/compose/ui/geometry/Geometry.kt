// Stand-in for Compose's API of package androidx.compose.ui.geometry, written from this project's calls.
package androidx.compose.ui.geometry

data class Offset(val x: Float, val y: Float)

data class Size(val width: Float, val height: Float)

data class Rect(val left: Float, val top: Float, val right: Float, val bottom: Float) {
  constructor(offset: Offset, size: Size) : this(offset.x, offset.y, offset.x + size.width, offset.y + size.height)

  companion object {
    val Zero = Rect(0f, 0f, 0f, 0f)
  }
}
