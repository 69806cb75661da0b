/*
 * Holds one screen's action bar settings: the shown or hidden state of the bar, indicator and logo
 * as two-value enums, plus title, subtitle and a list of item ids, all set in one constructor
 * call.
 */
package ai.pop.talk.app2;

import java.util.List;

public class UiState {

    /**
     * The caller's list is stored as given, not copied, so later changes to it show through this
     * state.
     */
    public final List<Integer> itemIds;
    public final ActionBarState actionBar;
    public final IndicatorState indicator;
    public final LogoState logo;
    public final String title;
    public final String subtitle;
    /**
     * The only public field that can change after construction; the constructor sets it false.
     */
    public boolean animated;
    private boolean initialized;

    public UiState(final ActionBarState actionBar, final IndicatorState indicator,
                   final LogoState logo, final String title, final String subtitle, final List<Integer> itemIds) {
        this.initialized = false;
        this.animated = false;
        this.itemIds = itemIds;
        this.actionBar = actionBar;
        this.indicator = indicator;
        this.logo = logo;
        this.title = title;
        this.subtitle = subtitle;
        this.animated = false;
    }

    public enum IndicatorState {
        IndicatorShown,
        IndicatorHidden;

    }

    public enum LogoState {
        LogoShown,
        LogoHidden;
    }

    public enum ActionBarState {
        ActionBarHidden,
        ActionBarShown
    }
}
