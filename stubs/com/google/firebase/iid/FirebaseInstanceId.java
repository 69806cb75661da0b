/*
 * Stand-in for FirebaseInstanceId (com.google.firebase:firebase-iid): the served library asks Google's
 * Instance ID service for the push token through Google Play services, neither of which this host
 * has, so its token stays null. Push delivery is not rebuilt; this gives the installed app one token
 * of its own instead, made at the first getToken() and kept in the app's private preferences across
 * starts. Only the members the app calls.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** This install's token; null only outside a running app. */
    public synchronized String getToken() {
        Context context;
        try {
            context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
        if (context == null) {
            return null;
        }
        SharedPreferences prefs = context.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).commit();
        }
        return token;
    }
}
