// Stand-in for the host IDE's API of package com.intellij.openapi.editor.markup, written from this project's calls.
package com.intellij.openapi.editor.markup

interface RangeHighlighter
