/*
 * Declares project-scoped AI entry points: availability checks, agent invocation and sending text
 * to chat.
 */
package com.intellij.dataspell.llm

import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.Flow

interface DSAiActionsManager {

  fun isDataWranglerAgentActionAvailable(project: Project): Boolean

  fun invokeDataWranglerAgent(project: Project)

  /**
   * Send text to chat
   */
  suspend fun sendTextToChat(project: Project, text: String, agentMode: Boolean)

  fun isAiEnabled(project: Project): Boolean
  /**
   * Flow form of the enabled check, for callers that observe the value instead of querying once.
   */
  fun isAiEnabledFlow(project: Project): Flow<Boolean>
  suspend fun invokeLetsPlotAgent(project: Project)
}
