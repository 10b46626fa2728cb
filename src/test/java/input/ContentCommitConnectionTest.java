/*
 * Wraps a real EditText input connection in ContentCommitConnection. A callback returning true
 * takes the content, and the EditText listener is not reached. A null info still reports true and
 * hands the callback null. A callback returning false lets the wrapped connection deliver the
 * content, which reaches the EditText listener once.
 */
package input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipDescription;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputContentInfo;
import android.widget.EditText;

import content.CommittedContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public final class ContentCommitConnectionTest {
    @Test
    public void callbackTakesContentOrLeavesItToTheWrappedConnection() {
        EditText edit = new EditText(RuntimeEnvironment.getApplication());
        int[] reachedEditText = new int[1];
        edit.setOnReceiveContentListener(new String[] {"image/*"}, (view, payload) -> {
            reachedEditText[0]++;
            // Returning null tells Android that all the content was consumed.
            return null;
        });
        InputConnection target = edit.onCreateInputConnection(new EditorInfo());
        Uri uri = Uri.parse("content://images/1");
        InputContentInfo info = new InputContentInfo(uri, new ClipDescription("image", new String[] {"image/png"}));

        CommittedContent[] got = new CommittedContent[1];
        ContentCommitConnection taking = new ContentCommitConnection(target, (content, flags, opts) -> {
            got[0] = content;
            return true;
        });
        assertTrue(taking.commitContent(info, 0, null));
        // got[0].info is the wrapper and .info the platform object holding the URI.
        assertEquals(uri, got[0].info.info.getContentUri());
        assertEquals(0, reachedEditText[0]);

        assertTrue(taking.commitContent(null, 0, null));
        assertNull(got[0]);

        ContentCommitConnection declining = new ContentCommitConnection(target, (content, flags, opts) -> false);
        assertTrue(declining.commitContent(info, 0, null));
        assertEquals(1, reachedEditText[0]);
    }
}
