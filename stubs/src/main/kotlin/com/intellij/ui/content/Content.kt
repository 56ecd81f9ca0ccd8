// Stand-in for the host IDE's API of package com.intellij.ui.content, written from this project's calls.
package com.intellij.ui.content

import javax.swing.JComponent

class Content(val component: JComponent, val displayName: String?)

class ContentFactory {
  /**
   * isLockable is ignored here, unlike the host's.
   */
  fun createContent(component: JComponent, displayName: String?, isLockable: Boolean) = Content(component, displayName)
}

class ContentManager {
  val factory = ContentFactory()
  val contents = mutableListOf<Content>()
  fun addContent(content: Content) { contents.add(content) }
}
