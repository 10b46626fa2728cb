/*
 * Wraps an InputConnection so that content committed by the input method is offered first to a
 * listener.
 */
package input;

import android.os.Build;
import android.os.Bundle;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

import content.CommittedContent;

// ── InputConnectionWrapper avec support commitContent ─────────────────────────
public final class ContentCommitConnection extends InputConnectionWrapper {
    public final ContentCommitListener callback;

    public ContentCommitConnection(InputConnection target, ContentCommitListener callback) {
        super(target, false);
        this.callback = callback;
    }

    @Override
    public boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts) {
        CommittedContent contentInfo = null;
        // The listener receives null when the info is null or the device runs below API 25.
        if (inputContentInfo != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            contentInfo = new CommittedContent(16, new InputContentInfoWrapper(inputContentInfo));
        }
        // Returning true consumes the commit; otherwise it passes unchanged to the wrapped
        // connection.
        if (callback.onCommitContent(contentInfo, flags, opts)) {
            return true;
        }
        return super.commitContent(inputContentInfo, flags, opts);
    }
}
