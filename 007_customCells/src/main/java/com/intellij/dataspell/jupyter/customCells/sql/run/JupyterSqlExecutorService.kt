/*
 * Runs one SQL cell's query against a database data source and passes the rows to the notebook's
 * kernel, stopping when the notebook is interrupted. processSqlRequest first rejects tasks created
 * before the last recorded interruption. It then starts two coroutines in a supervisor scope. One
 * runs the query and streams it to the kernel through a JupyterSqlDataConsumer. The other waits
 * for a later interruption and cancels the first. The result is the consumer's send result, or
 * null when the task was stale or cancelled.
 */
package com.intellij.dataspell.jupyter.customCells.sql.run

import com.intellij.database.console.session.DatabaseSessionManager
import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.dataSource.connection.DGDepartment
import com.intellij.database.datagrid.DataRequest
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.fileLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.util.io.await
import com.intellij.util.io.computeDetached
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext

private val LOG = fileLogger()

@Service(Service.Level.PROJECT)
internal class JupyterSqlExecutorService(private val project: Project) {
    suspend fun processSqlRequest(localDataSource: LocalDataSource,
                                  sqlSource: String,
                                  data: JupyterDBSqlTaskData,
                                  notebookVirtualFile: BackedNotebookVirtualFile,
                                  dataConsumerConfig: JupyterSqlDataConsumerConfig): String? {
        // Stale task check. With creationTime 5 and lastInterruptedTime 7, the method returns null
        // and no query runs. Equal times do not count as stale.
        if (data.creationTime < notebookVirtualFile.jupyterSqlData.lastInterruptedTime.value) {
            return null
        }

        val executionContext = Dispatchers.IO + CoroutineName("JupyterSqlTaskExecutor.processSqlRequest for ${notebookVirtualFile.file.name}")
        val interrupterContext = Dispatchers.IO + CoroutineName("JupyterSqlTaskExecutor.processSqlRequest interrupter for ${notebookVirtualFile.file.name}")

        // A supervisor scope keeps a failing or cancelled executor from cancelling the scope. The
        // executor's outcome is read only through await below.
        return supervisorScope {
            val executor = async(executionContext) {
                computeDetached(CoroutineName("JupyterSqlTaskExecutor.processSqlRequest detached for ${notebookVirtualFile.file.name}")) {
                    val consumer = JupyterSqlDataConsumer(project, notebookVirtualFile, data, dataConsumerConfig)

                    try {
                        // The query runs in its own coroutine, concurrently with the send below.
                        // The consumer sits between the two.
                        launch {
                            val facade = DatabaseSessionManager.getFacade(project, localDataSource, null, null, false, null,
                                                                          DGDepartment.RunConfigurationRunner("DataSpell"))
                            val databaseSession = DatabaseSessionManager.getSession(project, localDataSource, "DataSpell")
                            val client = facade.client(databaseSession)
                            val request = DataRequest.newRequest<Any?>(client, sqlSource, 0, 0, -1, 0, 0)
                            // Releases the client once the request's promise is processed. The
                            // finally block below also releases it when processing throws or the
                            // await is cancelled.
                            request.promise.onProcessed { Disposer.dispose(client) }
                            // The consumer is registered as both consumer and auditor, so it
                            // receives the bus's result data as well as its audit events.
                            client.messageBus.addConsumer(consumer)
                            client.messageBus.addAuditor(consumer)
                            try {
                                client.messageBus.dataProducer.processRequest(request)
                                request.promise.await()
                            } catch (e: RuntimeException) {
                                LOG.warn(e)
                            } finally {
                                Disposer.dispose(client)
                            }
                        }

                        val context = Dispatchers.IO + CoroutineName("Jupyter Sql DataFrame sender for ${notebookVirtualFile.file.name}")
                        withContext(context) {
                            // The value of this call becomes the result of the whole request.
                            consumer.sendSqlResultToJupyterSilent()
                        }
                    } finally {
                        // The consumer is disposed whether sending succeeds, fails or is
                        // cancelled.
                        Disposer.dispose(consumer)
                    }
                }
            }

            // Cancels the running task once the notebook gets interrupted after the task was created
            val interrupter = launch(interrupterContext) {
                val sqlData = notebookVirtualFile.jupyterSqlData

                // Returns as soon as an interruption is recorded with a time strictly greater than
                // this task's creation time.
                sqlData.awaitInterruptionAfter(data.creationTime)
                executor.cancel()
            }

            try {
                executor.await()
            } catch (cancellationException: CancellationException) {
                null
            } finally {
                // Stops the interrupter. Otherwise supervisorScope would wait for it, possibly
                // forever, since it may never see an interruption.
                interrupter.cancel()
            }
        }
    }
}
