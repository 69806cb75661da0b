/*
 * Single-method callback that receives one value of type T; lambdas fit it.
 */
package ai.pop.talk.app2;

@FunctionalInterface
public interface ValueCallback<T> {
    void execute(T value);
}
