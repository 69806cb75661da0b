package ai.pop.talk.listeners;

/**
 * T is the type of item being dismissed.
 */
public interface DismissListener<T> {

    /**
     * Called when the item is dismissed.
     *
     * @param item the item that was dismissed
     */
    void onDismiss(T item);
}
