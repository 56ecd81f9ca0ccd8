// Stand-in for the host IDE's API of package com.jetbrains.python.sdk.flavors, written from this project's calls.
package com.jetbrains.python.sdk.flavors

interface PyFlavorData {
  object Empty : PyFlavorData
}

abstract class PythonSdkFlavor<D : PyFlavorData>(val name: String)

class VirtualEnvSdkFlavor private constructor() : PythonSdkFlavor<PyFlavorData.Empty>("virtualenv") {
  companion object {
    private val instance = VirtualEnvSdkFlavor()
    @JvmStatic fun getInstance() = instance
  }
}

class PyFlavorAndData<D : PyFlavorData, F : PythonSdkFlavor<D>>(val data: D, val flavor: F)
