// Stand-in for the host IDE's API of package com.intellij.ui.components, written from this project's calls.
package com.intellij.ui.components

import javax.swing.JPanel

open class JBPanel<T : JBPanel<T>> : JPanel()
