// Stand-in for the host IDE's API of package com.intellij.database.dialects.base, written from this project's calls.
package com.intellij.database.dialects.base

import com.intellij.psi.PsiElement

val PsiElement.startOffset: Int get() = textRange.startOffset
