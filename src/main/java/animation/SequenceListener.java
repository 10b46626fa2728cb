/*
 * Animation callback with two modes chosen by the constructor: mode 0 aggregates the animators of
 * an AnimatorGroup, and mode 1 drives a toolbar's visibility. In mode 0, started lets the group
 * listener see one start, and count tallies ends until it matches the group size. In mode 1, count
 * holds the visibility to apply at the end, and started records a cancel.
 */
package animation;

import android.view.View;

import listener.AnimatorListenerAdapter;

import toolbar.ToolbarWrapper;

import viewcompat.ViewAnimatorListener;

public final class SequenceListener extends AnimatorListenerAdapter {
    public final Object owner;
    public boolean started;
    public int count;
    public final int kind;

    @Override // AnimatorListenerAdapter
    public void onAnimationCancel() {
        // Only the toolbar mode tracks cancellation; setting the flag here stops onAnimationEnd
        // from applying the final visibility.
        if (kind != 1) {
            return;
        }
        started = true;
    }

    @Override // AnimatorListenerAdapter
    public void onAnimationStart() {
        switch (kind) {
            case 0:
                // Every animator in the group fires start on this one listener, so the flag
                // forwards only the first.
                if (!started) {
                    started = true;
                    ViewAnimatorListener listener = ((AnimatorGroup) owner).listener;
                    if (listener != null) {
                        listener.onAnimationStart();
                        return;
                    }
                    return;
                }
                return;
            // The toolbar shows while it animates.
            default:
                ((ToolbarWrapper) owner).toolbarView.setVisibility(View.VISIBLE);
                return;
        }
    }

    @Override // AnimatorListenerAdapter
    public void onAnimationEnd() {
        switch (kind) {
            case 0:
                count++;
                AnimatorGroup animatorGroup = (AnimatorGroup) owner;
                // Example: with three animators, the third end makes count 3 and fires the group
                // end; count and started then reset so the group can start again.
                if (count == animatorGroup.animators.size()) {
                    ViewAnimatorListener listener = animatorGroup.listener;
                    if (listener != null) {
                        listener.onAnimationEnd();
                    }
                    count = 0;
                    started = false;
                    animatorGroup.running = false;
                    return;
                }
                return;
            default:
                if (!started) {
                    ((ToolbarWrapper) owner).toolbarView.setVisibility(count);
                    return;
                }
                return;
        }
    }

    public SequenceListener(AnimatorGroup animatorGroup) {
        super();
        kind = 0;
        this.owner = animatorGroup;
        this.started = false;
        this.count = 0;
    }

    public SequenceListener(ToolbarWrapper toolbarWrapper, int visibility) {
        super();
        kind = 1;
        this.owner = toolbarWrapper;
        this.count = visibility;
    }
}
