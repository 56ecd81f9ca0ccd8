// Stand-in for the host IDE's API of package com.intellij.openapi.editor.ex, written from this project's calls.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.editor.Document

interface DocumentEx : Document
