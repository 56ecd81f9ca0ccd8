// Stand-in for the host IDE's API of package com.intellij.notification.impl, written from this project's calls.
package com.intellij.notification.impl

interface NotificationIdsHolder {
  fun getNotificationIds(): List<String>
}
