// Stand-in for the host IDE's API of package com.intellij.database.run.ui, written from this project's calls.
package com.intellij.database.run.ui

enum class DataAccessType { DATA_WITH_MUTATIONS }

class DataGridRequestPlace(val grid: com.intellij.database.datagrid.DataGrid)
