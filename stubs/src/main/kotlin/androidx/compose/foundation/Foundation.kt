// Stand-in for Compose's API of package androidx.compose.foundation, written from this project's calls.
package androidx.compose.foundation

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

fun Modifier.background(color: Color): Modifier = this

/**
 * onClick is never called. Compose calls it on each click.
 */
fun Modifier.clickable(interactionSource: MutableInteractionSource?, indication: Any?, enabled: Boolean = true, onClick: () -> Unit): Modifier = this
