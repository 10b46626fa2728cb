/*
 * Holds the view weakly and forwards the start delay, listener and cancel to its
 * ViewPropertyAnimator. Platform Animator callbacks are turned into argument-free
 * ViewAnimatorListener calls.
 */
package viewcompat;

import android.animation.Animator;
import android.view.View;

import java.lang.ref.WeakReference;

/** Pilote view.animate() ; ne fait plus rien une fois la vue disparue. */
public final class ViewAnimator {
    public final WeakReference<View> viewRef;

    public ViewAnimator(View view) {
        viewRef = new WeakReference<>(view);
    }

    public void setStartDelay(long delay) {
        View view = viewRef.get();
        if (view != null) view.animate().setStartDelay(delay);
    }

    public void setListener(ViewAnimatorListener listener) {
        View view = viewRef.get();
        if (view != null) {
            // view.animate() returns the same animator on every call, so this replaces any
            // listener set before and applies to that view's current and next animation.
            view.animate().setListener(new android.animation.AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    listener.onAnimationStart();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    listener.onAnimationEnd();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    listener.onAnimationCancel();
                }
            });
        }
    }

    public void cancel() {
        View view = viewRef.get();
        if (view != null) view.animate().cancel();
    }
}
