/*
 * List item with no data, reporting view type 2.
 */
package ai.pop.talk.adapters;

public class PlaceholderItem extends AdapterItem {
  @Override
  public int getViewType() {
    return 2;
  }
}
