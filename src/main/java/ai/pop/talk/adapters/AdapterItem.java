/*
 * Base type for list rows; each subclass reports its own integer view type.
 */
package ai.pop.talk.adapters;

public abstract class AdapterItem {
  public abstract int getViewType();
}
