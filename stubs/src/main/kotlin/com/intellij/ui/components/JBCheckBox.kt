// Stand-in for the host IDE's API of package com.intellij.ui.components, written from this project's calls.
package com.intellij.ui.components

import javax.swing.JCheckBox

class JBCheckBox(text: String? = null, selected: Boolean = false) : JCheckBox(text, selected)
