// Stand-in for the host IDE's API of package com.intellij.database.dataSource.connection, written from this project's calls.
package com.intellij.database.dataSource.connection

sealed class DGDepartment {
  class RunConfigurationRunner(val name: String) : DGDepartment()
  object DATA_IMPORT : DGDepartment()
}
