package com.intellij.dataspell.jupyter.customCells.sql.run

/** Number of a table and of a part within that table. */
data class PartNumber(val tableNo: Int, val partNo: Int) {
  /**
   * A new table restarts part numbering at 0, e.g. (2, 5) becomes (3, 0).
   */
  fun forNewTable(): PartNumber = PartNumber(tableNo + 1, 0)
  fun forNewPart(): PartNumber = PartNumber(tableNo, partNo + 1)
}
