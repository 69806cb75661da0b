package ai.pop.talk;

/**
 * Styleable attribute arrays of the app, as aliases of {@link R.styleable}.
 */
public final class AttrResources {

    private AttrResources() {
    }

    public static final class StyleableAttrs {

        private StyleableAttrs() {
        }

        /**
         * declare-styleable CircleImageView (res/values/attrs.xml): index 0 civ_border_color,
         * index 1 civ_border_width.
         */
        public static final int[] CircleImageView = R.styleable.CircleImageView;
    }
}
