/*
 * Marker type that bounds the items AbstractViewBinder can bind; ListItem implements it.
 */
package ai.pop.talk.ui;

public interface Displayable {
}
