// Stand-in for the host IDE's API of package com.intellij.psi.search.scope.packageSet, written from this project's calls.
package com.intellij.psi.search.scope.packageSet

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.function.Supplier
import javax.swing.Icon

abstract class NamedScopesHolder

abstract class AbstractPackageSet(val text: String) {
  abstract fun contains(file: VirtualFile, project: Project, holder: NamedScopesHolder?): Boolean
}

class NamedScope(val scopeId: String, val presentableName: Supplier<String>, val icon: Icon?, val value: AbstractPackageSet?)

interface CustomScopesProvider {
  fun getCustomScopes(): List<NamedScope>
}
