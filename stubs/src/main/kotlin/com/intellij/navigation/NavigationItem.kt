// Stand-in for the host IDE's API of package com.intellij.navigation, written from this project's calls.
package com.intellij.navigation

interface NavigationItem {
  fun getName(): String?
  fun navigate(requestFocus: Boolean)
  fun canNavigate(): Boolean
  fun canNavigateToSource(): Boolean
}
