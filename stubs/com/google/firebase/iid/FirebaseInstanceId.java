/*
 * Stand-in for Firebase's FirebaseInstanceId, whose token comes from Google's servers, which no
 * machine here reaches. It makes one random token for the app instance, in the shape and length
 * of a push token: an instance ID, a colon and a registration part.
 */
package com.google.firebase.iid;

import java.security.SecureRandom;
import java.util.Base64;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;
    private final String token;

    private FirebaseInstanceId() {
        SecureRandom random = new SecureRandom();
        byte[] id = new byte[16];
        byte[] registration = new byte[100];
        random.nextBytes(id);
        random.nextBytes(registration);
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        token = encoder.encodeToString(id) + ":APA91b" + encoder.encodeToString(registration);
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public String getToken() {
        return token;
    }
}
