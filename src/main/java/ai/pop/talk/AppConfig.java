/*
 * Holds the app-wide server environment, fixed at compile time to ServerEnv.PROD.
 */
package ai.pop.talk;

import ai.pop.talk.model.ServerEnv;

public final class AppConfig {
    public static final ServerEnv serverEnv = ServerEnv.PROD;
}
