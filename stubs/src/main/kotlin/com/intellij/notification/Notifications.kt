// Stand-in for the host IDE's API of package com.intellij.notification, written from this project's calls.
package com.intellij.notification

import com.intellij.notification.impl.NotificationIdsHolder
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

enum class NotificationType { INFORMATION, WARNING, ERROR }

class Notification(val groupId: String, val content: String, val type: NotificationType) {
  var displayId: String? = null
    private set

  val actions = mutableListOf<NotificationAction>()

  fun setDisplayId(displayId: String): Notification = apply { this.displayId = displayId }
  fun addAction(action: NotificationAction): Notification = apply { actions.add(action) }

  /** Shows the notification: the stand-in prints it and keeps it. */
  fun notify(project: Project?) {
    val known = ExtensionPointName<NotificationIdsHolder>("com.intellij.statistics.notificationIdsHolder").getExtensionList()
      .flatMap { it.getNotificationIds() }
    if (displayId != null && displayId !in known) println("warning: notification id '$displayId' is in no NotificationIdsHolder")
    NotificationGroupManager.shown.add(this)
    println("notification [$type] $groupId: $content" + actions.joinToString("") { " [${it.text}]" })
  }
}

/** A link under a notification's text. */
class NotificationAction(val text: String, val run: () -> Unit) {
  companion object {
    /**
     * Unlike the IDE's createSimpleExpiring, which also expires the notification once the action
     * runs, this stub only wraps the action and leaves the notification as it was.
     */
    @JvmStatic fun createSimpleExpiring(text: String, action: () -> Unit) = NotificationAction(text, action)
  }
}

class NotificationGroup(val displayId: String) {
  fun createNotification(content: String, type: NotificationType) = Notification(displayId, content, type)
}

class NotificationGroupManager {
  val groups = linkedMapOf<String, NotificationGroup>()

  fun getNotificationGroup(groupId: String): NotificationGroup =
    groups[groupId] ?: throw IllegalStateException("notification group '$groupId' is not registered")

  companion object {
    private val instance = NotificationGroupManager()
    val shown = java.util.concurrent.CopyOnWriteArrayList<Notification>()
    @JvmStatic fun getInstance() = instance
  }
}
