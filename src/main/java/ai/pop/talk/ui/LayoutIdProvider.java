/*
 * Lets an item report which layout it uses, given the adapter that asks.
 */
package ai.pop.talk.ui;

public interface LayoutIdProvider {
    int getItemLayoutId(MultiTypeAdapter adapter);
}
