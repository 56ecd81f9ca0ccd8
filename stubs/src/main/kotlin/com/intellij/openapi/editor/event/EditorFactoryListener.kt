// Stand-in for the host IDE's API of package com.intellij.openapi.editor.event, written from this project's calls.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName

class EditorFactoryEvent(val editor: Editor)

/** Hears of each editor the stand-in opens. */
interface EditorFactoryListener {
  fun editorCreated(event: EditorFactoryEvent) {}

  companion object {
    val EP_NAME = ExtensionPointName<EditorFactoryListener>("com.intellij.editorFactoryListener")
  }
}
