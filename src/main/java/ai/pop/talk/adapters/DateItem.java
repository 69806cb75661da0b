package ai.pop.talk.adapters;

import java.util.Date;

/**
 * A day header in the conversation thread, view type 0 like TextItem; the adapter shows its date
 * with TimeFormatter.formatDate.
 */
public class DateItem extends AdapterItem {
  private final Date date;

  public DateItem(Date date) {
    this.date = date;
  }

  public Date getDate() {
    return date;
  }

  @Override
  public int getViewType() {
    return 0;
  }
}
