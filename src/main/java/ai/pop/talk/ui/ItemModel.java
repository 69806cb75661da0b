/*
 * Marker type that bounds the items BaseItemBinder can bind.
 */
package ai.pop.talk.ui;

public interface ItemModel {


}
