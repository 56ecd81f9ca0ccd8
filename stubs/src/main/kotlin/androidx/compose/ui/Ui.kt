// Stand-in for Compose's API of package androidx.compose.ui, written from this project's calls.
// Modifiers only describe layout and input for a renderer; the stand-in keeps none of them.
package androidx.compose.ui

interface Modifier {
  companion object : Modifier
}

interface Alignment {
  interface Horizontal
  interface Vertical

  companion object {
    val TopStart = object : Alignment {}
    val Center = object : Alignment {}
    val CenterVertically = object : Vertical {}
  }
}
