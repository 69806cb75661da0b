/*
 * Back-navigation contract: popFragment pops to getBackStackTag unless onBackPressed returns true.
 */
package ai.pop.talk.app2;

public interface Screen {
    String getBackStackTag();

    boolean onBackPressed();
}
