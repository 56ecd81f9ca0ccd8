// Stand-in for the host IDE's API of package com.intellij.scientific.tables (data hook-ups), written from this project's calls.
package com.intellij.scientific.tables

import com.intellij.scientific.tables.panel.TableDataRetriever

/** A grid's data from a data-frame source: its loader knows where the whole table comes from. */
class DSDataHookUp(val loader: Loader?) {
  class Loader(val tableDataRetrieverFromDataSource: TableDataRetriever?)
}
