/*
 * A per-project service that limits a notification to at most one per cooldown period and keeps
 * the last shown time in the workspace file. canShowNotification and recordNotificationShown read
 * and write the same state object, which the platform saves through getState and replaces through
 * loadState. The limit holds only if recordNotificationShown is called whenever the notification
 * appears. Until then, canShowNotification keeps returning true.
 */
package com.intellij.dataspell.impl.toolwindow.suggestion

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.StoragePathMacros
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.time.Instant
import java.time.temporal.ChronoUnit

private const val NOTIFICATION_COOLDOWN_DAYS = 1L

@Service(Service.Level.PROJECT)
@State(name = "DataSuggestionNotificationService", storages = [Storage(StoragePathMacros.WORKSPACE_FILE)])
class DataSuggestionNotificationService : PersistentStateComponent<DataFileNotificationState> {

  private var state = DataFileNotificationState()

  companion object {
    fun getInstance(project: Project): DataSuggestionNotificationService {
      return project.service<DataSuggestionNotificationService>()
    }
  }

  fun recordNotificationShown() {
    state.lastNotificationTime = Instant.now().toString()
  }

  fun canShowNotification(): Boolean {
    val lastNotificationTimeString = state.lastNotificationTime ?: return true
    // A malformed stored string makes Instant.parse throw.
    val lastNotificationTime = Instant.parse(lastNotificationTimeString)
    // The check is strictly after, and a day is 24 hours. If the notification was shown at 10:00,
    // this returns false until just past 10:00 the next day.
    return Instant.now().isAfter(lastNotificationTime.plus(NOTIFICATION_COOLDOWN_DAYS, ChronoUnit.DAYS))
  }

  override fun getState(): DataFileNotificationState {
    return state
  }

  override fun loadState(state: DataFileNotificationState) {
    this.state = state
  }
}
