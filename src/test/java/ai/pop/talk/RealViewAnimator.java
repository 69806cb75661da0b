package ai.pop.talk;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets ViewAnimator (so TextSwitcher) run its real code under Robolectric. Robolectric's own
 * ShadowViewAnimator keeps the displayed child in a field of its own, while
 * ViewSwitcher.getNextView reads the real one: every TextSwitcher.setText then writes the same
 * child and the switcher shows the other. Add with @Config(shadows = RealViewAnimator.class).
 */
@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup {
}
