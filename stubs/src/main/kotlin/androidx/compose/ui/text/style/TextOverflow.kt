// Stand-in for Compose's API of package androidx.compose.ui.text.style, written from this project's calls.
package androidx.compose.ui.text.style

enum class TextOverflow { Clip, Ellipsis }
