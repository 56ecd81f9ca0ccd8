// Stand-in for the host IDE's API of package com.intellij.openapi.components (application services), written from this project's calls.
package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager

/** An application service, by its class or the interface plugin.xml registers it under. */
inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)
