// Stand-in for the host IDE's API of package com.intellij.platform.workspace.storage, written from this project's calls.
package com.intellij.platform.workspace.storage

class VersionedStorageChange
