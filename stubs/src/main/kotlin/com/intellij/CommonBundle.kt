// Stand-in for the host IDE's API of package com.intellij (CommonBundle), written from this project's calls.
package com.intellij

object CommonBundle {
  @JvmStatic fun getLoadingTreeNodeText(): String = "Loading..."
}
