/*
 * Marker type that the adapters pass through to each binder's bind call.
 */
package ai.pop.talk.ui;

public interface BindingContext {


}
