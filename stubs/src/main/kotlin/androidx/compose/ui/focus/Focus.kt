// Stand-in for Compose's API of package androidx.compose.ui.focus, written from this project's calls.
package androidx.compose.ui.focus

import androidx.compose.ui.Modifier

class FocusRequester {
  /**
   * Does nothing here; in Compose this moves focus to the node.
   */
  fun requestFocus() {}
}

class FocusProperties { var canFocus = true }

class FocusState(val hasFocus: Boolean, val isFocused: Boolean, val isCaptured: Boolean)

fun Modifier.focusTarget(): Modifier = this
fun Modifier.focusProperties(scope: FocusProperties.() -> Unit): Modifier = this
fun Modifier.focusRequester(focusRequester: FocusRequester): Modifier = this
fun Modifier.onFocusChanged(onFocusChanged: (FocusState) -> Unit): Modifier = this
