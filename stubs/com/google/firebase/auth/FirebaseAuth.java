// Stand-in for Firebase Auth (com.google.firebase:firebase-auth, not served here): FirebaseAuth, only the
// members the app and the FirebaseUI stand-in call. No Firebase sign-in service can be reached from this
// machine: nobody is signed in (getCurrentUser() is null, as in the real SDK before a sign-in) until the
// sign-in screen (com.firebase.ui.auth.KickoffActivity, also a stand-in) sets the user it signed in.
package com.google.firebase.auth;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private volatile FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Makes the given user the signed-in user (the real SDK returns a Task; nothing here waits on it). */
    public void updateCurrentUser(FirebaseUser user) {
        currentUser = user;
    }
}
