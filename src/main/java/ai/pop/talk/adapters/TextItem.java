/*
 * List item carrying a text string, reporting view type 0.
 */
package ai.pop.talk.adapters;

public class TextItem extends AdapterItem {
  private String text;

  public String getText() {
    return text;
  }

  @Override
  public int getViewType() {
    return 0;
  }
}
