/*
 * Adapter item carrying one string value, always reported under the fixed view type 3.
 */
package ai.pop.talk.adapters;

public class LabelItem extends AdapterItem {
    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public int getViewType() {
        return 3;
    }
}
