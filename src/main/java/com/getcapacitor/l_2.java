package com.getcapacitor;

import android.os.Bundle;

import content.CommittedContent;

/** Reçoit le contenu riche du clavier ; true quand il le prend. */
public interface l_2 {
    boolean b(CommittedContent content, int flags, Bundle opts);
}
