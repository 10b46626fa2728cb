/*
 * Wraps one platform InputContentInfo in a final public field set by the constructor.
 */
package input;

import android.view.inputmethod.InputContentInfo;

public final class InputContentInfoWrapper {
    /** URI et description du contenu. */
    public final InputContentInfo info;

    public InputContentInfoWrapper(InputContentInfo info) {
        this.info = info;
    }
}
