/*
 * Declares per-project AI operations: checking and launching either agent kind, sending text to
 * chat, and reading whether AI is enabled, either once or as a Flow.
 */
package com.intellij.dataspell.llm

import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.Flow

interface DataSpellAIManager {
  enum class DataSpellAgentTypeExternal {
    TRANSFORM_DATA,
    LETS_PLOT_EDA
  }

  fun isDataSpellAgentAvailable(project: Project, extType: DataSpellAgentTypeExternal): Boolean
  suspend fun invokeDataSpellAgent(project: Project, extType: DataSpellAgentTypeExternal)

  suspend fun sendTextToChat(project: Project, text: String)

  fun isAiEnabled(project: Project): Boolean
  fun isAiEnabledFlow(project: Project): Flow<Boolean>
}
