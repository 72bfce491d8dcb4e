package com.altatix.impact.diff

/**
 * Edit actions of a tree diff: update, delete, insert and move of nodes.
 */
sealed interface EditAction {
  /**
   * Both labels are kept, so an update reads without looking up either tree.
   */
  data class Update(
      val srcId: Int,
      val dstId: Int,
      val oldLabel: String,
      val newLabel: String,
  ) : EditAction

  data class Delete(val srcId: Int) : EditAction

  data class Insert(
      val dstId: Int,
      val workId: Int,
      val parentWorkId: Int,
      val parentSrcId: Int,
      val position: Int,
  ) : EditAction

  data class Move(
      val srcId: Int,
      val dstId: Int,
      val newParentWorkId: Int,
      val newParentSrcId: Int,
      val position: Int,
  ) : EditAction

  /**
   * Left empty so that extension functions can be declared on EditAction's companion.
   */
  companion object
}
