package com.altatix.impact

import com.altatix.git.GitChange

/**
 * Either text may be null; nothing here requires one to be set.
 */
class ChangeRef(val change: GitChange, val oldText: String?, val newText: String?)
