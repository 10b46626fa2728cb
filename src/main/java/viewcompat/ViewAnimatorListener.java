/*
 * Argument-free callbacks that ViewAnimator relays from the platform animator's start, end and
 * cancel.
 */
package viewcompat;

public interface ViewAnimatorListener {
    void onAnimationStart();

    void onAnimationEnd();

    void onAnimationCancel();
}
