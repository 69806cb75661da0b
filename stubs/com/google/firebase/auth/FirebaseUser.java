// Stand-in for Firebase Auth (com.google.firebase:firebase-auth, not served here): FirebaseUser, only the
// member the app calls.
package com.google.firebase.auth;

public class FirebaseUser {
    private final String phoneNumber;

    public FirebaseUser(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /** The verified phone number in E.164 form, or null. */
    public String getPhoneNumber() {
        return phoneNumber;
    }
}
