// Stand-in for the host IDE's API of package com.intellij.jupyter.core.jupyter.nbformat.schema.v4, written from this project's calls.
package com.intellij.jupyter.core.jupyter.nbformat.schema.v4

/** nbformat 4's output shapes, which the stand-in's outputs always have. */
object V4JupyterOutputSchema
