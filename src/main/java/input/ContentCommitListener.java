package input;

import android.os.Bundle;

import content.CommittedContent;

/** Reçoit le contenu riche du clavier ; true quand il le prend. */
public interface ContentCommitListener {
    boolean onCommitContent(CommittedContent content, int flags, Bundle opts);
}
