// Stand-in for Firebase Auth (com.google.firebase:firebase-auth, not served here): FirebaseAuth, only the
// members the app calls. No Firebase sign-in service can be reached from this machine, so nobody is signed
// in: getCurrentUser() is null, as it is in the real SDK before a sign-in.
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
}
