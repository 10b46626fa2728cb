/*
 * Runs a set of ViewAnimators as one group with a shared start delay, interpolator and listener.
 * start configures each animator's view, attaches the group's single SequenceListener and launches
 * it. That listener reports the group start once and the group end after every animator has ended,
 * then clears running. cancel stops each animator in turn.
 */
package animation;

import android.view.View;
import android.view.animation.Interpolator;

import viewcompat.ViewAnimator;
import viewcompat.ViewAnimatorListener;

import java.util.ArrayList;

public final class AnimatorGroup {
    public final ArrayList<ViewAnimator> animators = new ArrayList<>();
    public boolean running;
    public final SequenceListener endListener = new SequenceListener(this);
    public ViewAnimatorListener listener;
    /**
     * A negative value means no delay is set, so each animator keeps its own.
     */
    public long startDelay = -1;
    public Interpolator interpolator;

    public final void start() {
        if (!this.running) {
            for (ViewAnimator animator : animators) {
                long delay = this.startDelay;
                if (delay >= 0) {
                    animator.setStartDelay(delay);
                }
                if (interpolator != null) {
                    View view = animator.viewRef.get();
                    if (view != null) {
                        view.animate().setInterpolator(interpolator);
                    }
                }
                animator.setListener(this.endListener);
                View view2 = animator.viewRef.get();
                if (view2 != null) {
                    view2.animate().start();
                }
            }
            this.running = true;
        }
    }

    public final void cancel() {
        if (this.running) {
            for (ViewAnimator animator : animators) {
                animator.cancel();
            }
            this.running = false;
        }
    }
}
