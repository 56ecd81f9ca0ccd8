// Stand-in for the host IDE's API of package com.intellij.codeInsight.completion, written from this project's calls.
package com.intellij.codeInsight.completion

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

class CompletionParameters(val position: PsiElement, val originalFile: PsiFile)
