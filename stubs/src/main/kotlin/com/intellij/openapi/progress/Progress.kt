// Stand-in for the host IDE's API of package com.intellij.openapi.progress, written from this project's calls.
package com.intellij.openapi.progress

import com.intellij.openapi.diagnostic.ControlFlowException

interface ProgressIndicator

class EmptyProgressIndicator : ProgressIndicator

class ProcessCanceledException : RuntimeException(), ControlFlowException
