// Stand-in for the host IDE's API of package com.intellij.database.console.client, written from this project's calls.
package com.intellij.database.console.client

import com.intellij.database.console.session.DatabaseSession
import com.intellij.database.datagrid.DataAuditor
import com.intellij.database.datagrid.DataConsumer
import com.intellij.database.datagrid.DataProducer
import com.intellij.openapi.Disposable
import java.util.concurrent.CopyOnWriteArrayList

class DataMessageBus(session: DatabaseSession) {
  val consumers = CopyOnWriteArrayList<DataConsumer>()
  val auditors = CopyOnWriteArrayList<DataAuditor>()
  val dataProducer = DataProducer(session, this)

  fun addConsumer(consumer: DataConsumer) { consumers.add(consumer) }
  fun addAuditor(auditor: DataAuditor) { auditors.add(auditor) }
}

/** A client of a session: the consumers it feeds and the producer that runs its requests. Disposing it closes the session. */
class VisibleDatabaseSessionClient(val session: DatabaseSession) : Disposable {
  val messageBus = DataMessageBus(session)

  override fun dispose() = session.close()
}
