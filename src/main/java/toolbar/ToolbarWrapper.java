package toolbar;

import android.view.View;

import animation.SequenceListener;

import viewcompat.ViewAnimator;

public final class ToolbarWrapper {
    public final View toolbarView;

    public ToolbarWrapper(View toolbarView) {
        this.toolbarView = toolbarView;
    }

    /** Fond la barre vers l'opacité 1 (VISIBLE) ou 0 ; la visibilité n'est appliquée qu'à la fin. */
    public ViewAnimator setupAnimatorToVisibility(int visibility, long duration) {
        ViewAnimator animator = new ViewAnimator(toolbarView);
        toolbarView.animate().alpha(visibility == View.VISIBLE ? 1f : 0f).setDuration(duration);
        animator.setListener(new SequenceListener(this, visibility));
        return animator;
    }
}
