// Stand-in for the host IDE's API of package com.intellij.openapi.options, written from this project's calls.
package com.intellij.openapi.options

abstract class SettingsEditor<T>
