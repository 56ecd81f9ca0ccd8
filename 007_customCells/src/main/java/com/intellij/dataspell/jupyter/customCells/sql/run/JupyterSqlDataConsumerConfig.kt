/*
 * Holds the chunk byte threshold, channel capacity and sender factory for JupyterSqlDataConsumer.
 * defaultConfig uses 10,000,000 bytes, three buffered chunks and JupyterSqlDataSenderImpl.Factory.
 */
package com.intellij.dataspell.jupyter.customCells.sql.run

data class JupyterSqlDataConsumerConfig(
  val thresholdByteSize: Int,
  val maxMessagesInChannel: Int,
  val dataSenderFactory: JupyterSqlDataSenderFactory,
) {
  companion object {
    private const val THRESHOLD_BYTE_SIZE = 10_000_000
    private const val MAX_MESSAGES_IN_CHANNEL = 3

    val defaultConfig = JupyterSqlDataConsumerConfig(
      thresholdByteSize = THRESHOLD_BYTE_SIZE,
      maxMessagesInChannel = MAX_MESSAGES_IN_CHANNEL,
      dataSenderFactory = JupyterSqlDataSenderImpl.Factory,
    )
  }
}
