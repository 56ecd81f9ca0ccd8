// Stand-in for Jewel's API of package org.jetbrains.jewel.ui.component.styling, written from this project's calls.
package org.jetbrains.jewel.ui.component.styling

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

class DividerMetrics(val thickness: Dp)

class DividerStyle(val color: Color, val metrics: DividerMetrics, val focusedColor: Color?)

class GroupHeaderColors(val divider: Color)

class GroupHeaderStyle(val colors: GroupHeaderColors)

/**
 * Where no theme provides this local, Jewel throws, but this stub gives a fixed colour.
 */
val LocalGroupHeaderStyle = staticCompositionLocalOf { GroupHeaderStyle(GroupHeaderColors(Color(0xFFEBECF0))) }

class SimpleListItemStyle

val LocalSimpleListItemStyleStyle = staticCompositionLocalOf { SimpleListItemStyle() }
