// Stand-in for Compose's API of package androidx.compose.ui.text, written from this project's calls.
package androidx.compose.ui.text

import androidx.compose.ui.graphics.Color

data class TextStyle(val color: Color? = null)
