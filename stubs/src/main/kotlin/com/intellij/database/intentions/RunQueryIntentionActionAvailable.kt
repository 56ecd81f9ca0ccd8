// Stand-in for the host IDE's API of package com.intellij.database.intentions, written from this project's calls.
package com.intellij.database.intentions

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiFile

/** Says whether the database's "run query" intention may be offered in an SQL file. */
interface RunQueryIntentionActionAvailable {
  fun isAvailable(editor: Editor, element: PsiFile): Boolean

  companion object {
    val EP_NAME = ExtensionPointName<RunQueryIntentionActionAvailable>("com.intellij.database.runQueryIntentionActionAvailable")
  }
}
