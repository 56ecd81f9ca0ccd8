// Stand-in for the host IDE's API of package com.jetbrains.python.psi, written from this project's calls.
package com.jetbrains.python.psi

interface PyQualifiedNameOwner {
  val qualifiedName: String?
}

interface PyClass : PyQualifiedNameOwner {
  val name: String?
}
