// Stand-in for Compose's API of package androidx.compose.foundation.layout, written from this project's calls.
// Layouts call their content once; sizes and spacing are not kept.
package androidx.compose.foundation.layout

import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

object Arrangement {
  interface Horizontal
  interface Vertical
  interface HorizontalOrVertical : Horizontal, Vertical

  val Start = object : Horizontal {}
  val End = object : Horizontal {}
  val Top = object : Vertical {}

  fun spacedBy(space: Dp): HorizontalOrVertical = object : HorizontalOrVertical {}
}

interface BoxScope {
  fun Modifier.matchParentSize(): Modifier = this
}

interface ColumnScope {
  fun Modifier.weight(weight: Float, fill: Boolean = true): Modifier = this
}

interface RowScope {
  fun Modifier.weight(weight: Float, fill: Boolean = true): Modifier = this
}

private object BoxScopeInstance : BoxScope
private object ColumnScopeInstance : ColumnScope
private object RowScopeInstance : RowScope

@Composable
fun Box(modifier: Modifier = Modifier, contentAlignment: Alignment = Alignment.TopStart, content: @Composable BoxScope.() -> Unit = {}) = BoxScopeInstance.content()

/**
 * horizontalAlignment defaults to null here, where Compose takes a non-null Alignment.Start; the
 * value is dropped either way.
 */
@Composable
fun Column(modifier: Modifier = Modifier, verticalArrangement: Arrangement.Vertical = Arrangement.Top,
           horizontalAlignment: Alignment.Horizontal? = null, content: @Composable ColumnScope.() -> Unit) = ColumnScopeInstance.content()

@Composable
fun Row(modifier: Modifier = Modifier, horizontalArrangement: Arrangement.Horizontal = Arrangement.Start,
        verticalAlignment: Alignment.Vertical? = null, content: @Composable RowScope.() -> Unit) = RowScopeInstance.content()

fun Modifier.fillMaxSize(fraction: Float = 1f): Modifier = this
fun Modifier.fillMaxWidth(fraction: Float = 1f): Modifier = this
fun Modifier.padding(all: Dp): Modifier = this
fun Modifier.padding(horizontal: Dp = Dp(0f), vertical: Dp = Dp(0f)): Modifier = this
fun Modifier.padding(start: Dp = Dp(0f), top: Dp = Dp(0f), end: Dp = Dp(0f), bottom: Dp = Dp(0f)): Modifier = this
/**
 * The defaults are 0 and infinity here, where Compose uses Dp.Unspecified for both.
 */
fun Modifier.widthIn(min: Dp = Dp(0f), max: Dp = Dp(Float.POSITIVE_INFINITY)): Modifier = this
