// Stand-in for the host IDE's API of package com.intellij.openapi.options, written from this project's calls.
package com.intellij.openapi.options

import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.panel
import javax.swing.JComponent

interface UnnamedConfigurable {
  fun createComponent(): JComponent?
  fun isModified(): Boolean
  fun apply()
  fun reset() {}
}

interface Configurable : UnnamedConfigurable {
  fun getDisplayName(): String
  fun getHelpTopic(): String? = null
}

interface UiDslUnnamedConfigurable : UnnamedConfigurable {
  fun Panel.createContent()

  /** Builds its page from [createContent] and applies or resets what the page binds. */
  abstract class Simple : UiDslUnnamedConfigurable {
    private var panel: DialogPanel? = null

    override fun createComponent(): JComponent = panel { createContent() }.also { panel = it; it.reset() }
    override fun isModified(): Boolean = panel?.isModified() ?: false
    override fun apply() { panel?.apply() }
    override fun reset() { panel?.reset() }
  }
}
