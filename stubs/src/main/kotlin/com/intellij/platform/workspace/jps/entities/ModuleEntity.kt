// Stand-in for the host IDE's API of package com.intellij.platform.workspace.jps.entities, written from this project's calls.
package com.intellij.platform.workspace.jps.entities

class ModuleEntity(val name: String)
