// Stand-in for the host IDE's API of package com.intellij.pom, written from this project's calls.
package com.intellij.pom

interface Navigatable {
  fun navigate(requestFocus: Boolean)
  fun canNavigate(): Boolean = true
}
