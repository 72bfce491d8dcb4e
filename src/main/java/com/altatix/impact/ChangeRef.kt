package com.altatix.impact

import com.altatix.git.GitChange

/**
 * Either path may be null; nothing here requires one to be set.
 */
class ChangeRef(val change: GitChange, val oldPath: String?, val newPath: String?)
