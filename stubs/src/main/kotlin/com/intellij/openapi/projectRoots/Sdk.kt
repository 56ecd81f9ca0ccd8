// Stand-in for the host IDE's API of package com.intellij.openapi.projectRoots, written from this project's calls.
// The SDKs are a setting: the "sdks" of <project>/.idea/remote.json.
package com.intellij.openapi.projectRoots

interface SdkAdditionalData

/** An interpreter by its path; a Python SDK of the remote settings also has a name and the target it runs on. */
class Sdk(val homePath: String, val name: String = homePath, var sdkAdditionalData: SdkAdditionalData? = null) {
  /** A new modificator each call: it edits a copy of the data until commitChanges. */
  val sdkModificator: SdkModificator get() = SdkModificator(this)
  override fun toString() = name
}

class SdkModificator(private val sdk: Sdk) {
  var sdkAdditionalData: SdkAdditionalData? = sdk.sdkAdditionalData

  fun commitChanges() { sdk.sdkAdditionalData = sdkAdditionalData }
}

class ProjectJdkTable private constructor() {
  val allJdks = mutableListOf<Sdk>()

  fun findJdk(name: String): Sdk? = allJdks.firstOrNull { it.name == name }

  /**
   * Fires no jdkAdded here; the IDE notifies its Listener topic.
   */
  fun addJdk(jdk: Sdk) { allJdks.add(jdk) }

  interface Listener {
    fun jdkAdded(jdk: Sdk) {}
  }

  companion object {
    private val instance = ProjectJdkTable()
    @JvmStatic fun getInstance() = instance
  }
}
