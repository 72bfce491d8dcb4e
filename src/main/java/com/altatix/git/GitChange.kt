package com.altatix.git

/**
 * A file that differs between two revisions. [path] is the head path, or the base path of a deleted
 * file; [basePath] is null for an added file and [headPath] for a deleted one.
 */
data class GitChange(val path: String, val basePath: String?, val headPath: String?, val status: String)
