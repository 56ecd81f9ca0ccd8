// Stand-in for the host IDE's API of package com.intellij.jupyter.core, written from this project's calls.
package com.intellij.jupyter.core

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

/** The mapper the notebook support reads and writes cell metadata with (Kotlin module: constructor names). */
val jackson: ObjectMapper = jacksonObjectMapper()
