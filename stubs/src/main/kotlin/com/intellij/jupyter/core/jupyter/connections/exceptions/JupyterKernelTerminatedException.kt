// Stand-in for the host IDE's API of package com.intellij.jupyter.core.jupyter.connections.exceptions, written from this project's calls.
package com.intellij.jupyter.core.jupyter.connections.exceptions

class JupyterKernelTerminatedException(message: String) : RuntimeException(message)
