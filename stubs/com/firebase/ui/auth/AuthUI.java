// Stand-in for FirebaseUI Auth 3.x (com.firebaseui:firebase-ui-auth, not served here): AuthUI with the
// sign-in intent builder and IdpConfig, only the members the app calls. The intent it builds names the
// sign-in screen by action and carries the theme and the providers; the stand-in sign-in screen
// KickoffActivity (declared in the app's manifest for that action) answers it.
package com.firebase.ui.auth;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public final class AuthUI {
    public static final String PHONE_VERIFICATION_PROVIDER = "phone";
    public static final String ACTION_SIGN_IN = "com.firebase.ui.auth.SIGN_IN";
    public static final String EXTRA_THEME = "com.firebase.ui.auth.theme";
    public static final String EXTRA_PROVIDERS = "com.firebase.ui.auth.providers";

    private static final AuthUI INSTANCE = new AuthUI();

    private AuthUI() {
    }

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static final class IdpConfig {
        private final String providerId;

        private IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        public String getProviderId() {
            return providerId;
        }

        public static final class Builder {
            private final String providerId;

            public Builder(String providerId) {
                this.providerId = providerId;
            }

            public IdpConfig build() {
                return new IdpConfig(providerId);
            }
        }
    }

    public final class SignInIntentBuilder {
        private int theme;
        private List<IdpConfig> providers = new ArrayList<>();

        private SignInIntentBuilder() {
        }

        public SignInIntentBuilder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            this.providers = new ArrayList<>(providers);
            return this;
        }

        public Intent build() {
            ArrayList<String> ids = new ArrayList<>();
            for (IdpConfig config : providers) {
                ids.add(config.getProviderId());
            }
            return new Intent(ACTION_SIGN_IN)
                    .putExtra(EXTRA_THEME, theme)
                    .putStringArrayListExtra(EXTRA_PROVIDERS, ids);
        }
    }
}
