// Stand-in for q.rorbin:VerticalTabLayout 1.2.x (jcenter, not served here): widget.ITabView and its
// TabBadge (a_3), TabIcon (b_2) and TabTitle (c_2) descriptions with their Builders (a_3), under the names
// the app calls them by.
package q.rorbin.verticaltablayout.c;

public interface a_2 {

    /** TabBadge: the app gives none (the adapter returns null), so it carries nothing. */
    class a_3 {
    }

    /** TabIcon: the icons for the selected and the normal state and where the icon sits. */
    class b_2 {
        final int selectedIcon;
        final int normalIcon;
        final int gravity;

        b_2(int selectedIcon, int normalIcon, int gravity) {
            this.selectedIcon = selectedIcon;
            this.normalIcon = normalIcon;
            this.gravity = gravity;
        }

        /** TabIcon.Builder */
        public static class a_3 {
            private int selectedIcon;
            private int normalIcon;
            private int gravity = android.view.Gravity.START;

            /** setIcon(selected, normal) */
            public a_3 a(int selectedIcon, int normalIcon) {
                this.selectedIcon = selectedIcon;
                this.normalIcon = normalIcon;
                return this;
            }

            /** setIconGravity */
            public a_3 a(int gravity) {
                this.gravity = gravity;
                return this;
            }

            /** build */
            public b_2 a() {
                return new b_2(selectedIcon, normalIcon, gravity);
            }
        }
    }

    /** TabTitle: the text (null: no text) and its colours when selected and when not. */
    class c_2 {
        final String content;
        final int selectedColor;
        final int normalColor;

        c_2(String content, int selectedColor, int normalColor) {
            this.content = content;
            this.selectedColor = selectedColor;
            this.normalColor = normalColor;
        }

        /** TabTitle.Builder */
        public static class a_3 {
            private String content;
            private int selectedColor = 0xFFF44336;
            private int normalColor = 0xFF757575;

            /** setContent */
            public a_3 a(String content) {
                this.content = content;
                return this;
            }

            /** setTextColor(selected, normal) */
            public a_3 a(int selectedColor, int normalColor) {
                this.selectedColor = selectedColor;
                this.normalColor = normalColor;
                return this;
            }

            /** build */
            public c_2 a() {
                return new c_2(content, selectedColor, normalColor);
            }
        }
    }
}
