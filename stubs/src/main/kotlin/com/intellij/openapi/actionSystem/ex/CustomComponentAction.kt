// Stand-in for the host IDE's API of package com.intellij.openapi.actionSystem.ex, written from this project's calls.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.Presentation
import javax.swing.JComponent

/** An action that a toolbar shows as its own component. */
interface CustomComponentAction {
  fun createCustomComponent(presentation: Presentation, place: String): JComponent
}
