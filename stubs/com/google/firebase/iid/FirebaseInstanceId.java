// Stand-in for Firebase's FirebaseInstanceId; no Firebase server issues a token here, so there is none.
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /** getToken(): null until a token has been issued. */
    public String d() {
        return null;
    }
}
