/*
 * Gives empty bodies for all three callbacks, so subclasses override only the ones they need.
 */
package listener;

import viewcompat.ViewAnimatorListener;

public abstract class AnimatorListenerAdapter implements ViewAnimatorListener {
    @Override
    public void onAnimationStart() {
    }

    @Override
    public void onAnimationEnd() {
    }

    @Override
    public void onAnimationCancel() {
    }
}
