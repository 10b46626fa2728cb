/*
 * Pairs an int kind with the wrapped content info in two final public fields set by the
 * constructor.
 */
package content;

import input.InputContentInfoWrapper;

/** Contenu riche validé par le clavier. */
public final class CommittedContent {
    public final int kind;
    public final InputContentInfoWrapper info;

    public CommittedContent(int kind, InputContentInfoWrapper info) {
        this.kind = kind;
        this.info = info;
    }
}
