/*
 * Robolectric tests for AnimatorGroup and ToolbarWrapper fades, with Choreographer frames paused
 * so that they advance only as idle moves the main looper clock. The group test runs the same
 * two-view group twice, with a short and a long fade, then cancels a third run part-way. The
 * toolbar test checks that a fade shows the view while it runs and applies the target visibility
 * only at its end, and that a cancelled fade leaves the view visible.
 */
package animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import listener.AnimatorListenerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import toolbar.ToolbarWrapper;

import viewcompat.ViewAnimator;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public final class AnimationTest {
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final View first = new View(activity);
    public final View second = new View(activity);

    {
        // Frames follow the looper's clock, so an animation can be seen half-way.
        ShadowChoreographer.setPaused(true);
    }

    /**
     * Moves the clock in 50 ms steps so frames posted during one step run in the next; 300 ms
     * takes six steps.
     */
    private static void idle(long millis) {
        for (long step = 0; step < millis; step += 50) ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    }

    @Test
    public void groupHearsStartOnceAndEndAfterLastThenStartsAgainAndCancels() {
        AnimatorGroup group = new AnimatorGroup();
        group.animators.add(new ViewAnimator(first));
        group.animators.add(new ViewAnimator(second));
        int[] heard = new int[2];
        group.listener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart() {
                heard[0]++;
            }

            @Override
            public void onAnimationEnd() {
                heard[1]++;
            }
        };
        for (int run = 1; run <= 2; run++) {
            // Run 1 fades both views to 0 and run 2 fades them back to 1. The 100 ms view ends
            // long before the 1000 ms one, so the end count checks that only the slower view
            // closes the run.
            first.animate().alpha(run - 1).setDuration(100);
            second.animate().alpha(run - 1).setDuration(1000);
            group.start();
            idle(300);
            assertEquals(run, heard[0]);
            assertEquals(run - 1, heard[1]);
            assertTrue(group.running);
            idle(2000);
            assertEquals(run, heard[1]);
            assertFalse(group.running);
        }
        assertEquals(1f, second.getAlpha(), 0f);

        first.animate().alpha(0f).setDuration(1000);
        second.animate().alpha(0f).setDuration(1000);
        group.start();
        idle(300);
        group.cancel();
        idle(2000);
        assertFalse(group.running);
        // A cancel at 300 of 1000 ms leaves both views above 0.5, so cancelling does not jump to
        // the end value.
        assertTrue(first.getAlpha() > 0.5f && second.getAlpha() > 0.5f);
    }

    @Test
    public void toolbarShowsWhileFadingAndKeepsVisibilityWhenCancelled() {
        activity.setContentView(first);
        ToolbarWrapper toolbar = new ToolbarWrapper(first);
        first.setVisibility(View.GONE);
        toolbar.setupAnimatorToVisibility(View.GONE, 1000);
        idle(300);
        // The view started GONE and fades toward GONE, yet it is VISIBLE mid-fade.
        assertEquals(View.VISIBLE, first.getVisibility());
        idle(2000);
        assertEquals(View.GONE, first.getVisibility());
        assertEquals(0f, first.getAlpha(), 0f);

        ViewAnimator animator = toolbar.setupAnimatorToVisibility(View.INVISIBLE, 1000);
        idle(300);
        animator.cancel();
        idle(2000);
        // Cancelled during the fade to INVISIBLE, the view keeps the VISIBLE it had while fading.
        assertEquals(View.VISIBLE, first.getVisibility());
    }
}
