// Stand-in for the host IDE's API of package com.intellij.openapi.actionSystem, written from this project's calls.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.editor.Editor

object InjectedDataKeys {
  @JvmField val EDITOR: DataKey<Editor> = DataKey.create("injectedEditor")
}
