// Stand-in for the host IDE's API of package com.intellij.ui.awt, written from this project's calls.
package com.intellij.ui.awt

import java.awt.Component
import java.awt.Point

class RelativePoint(val component: Component, val point: Point)

class RelativeRectangle(val component: java.awt.Component, val rectangle: java.awt.Rectangle)
