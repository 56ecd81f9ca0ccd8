// Stand-in for Jewel's API of package org.jetbrains.jewel.ui.theme, written from this project's calls.
package org.jetbrains.jewel.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.styling.DividerMetrics
import org.jetbrains.jewel.ui.component.styling.DividerStyle

val JewelTheme.Companion.dividerStyle: DividerStyle get() = DividerStyle(Color(0xFFEBECF0), DividerMetrics(1.dp), null)
