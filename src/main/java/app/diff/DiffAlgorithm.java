package app.diff;

import com.altatix.impact.diff.EditAction;

import java.util.List;

/**
 * Converts a tree matching into an edit script.
 *
 * @see EditAction
 * @see TreeMatching
 * @see CompactTree
 */
public interface DiffAlgorithm {

    /**
     * Computes edit script from tree matching.
     *
     * @param oldTree old tree (left side) in compact form
     * @param newTree new tree (right side) in compact form
     * @param matching matching between the two trees
     * @return list of edit actions forming edit script
     */
    List<EditAction> diff(
        CompactTree oldTree,
        CompactTree newTree,
        TreeMatching matching
    );
}
