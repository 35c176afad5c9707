/*
 * Stand-in for Firebase Authentication (a sign-in service that cannot be reached here).
 * Accounts live in memory for the life of the process; nothing leaves the machine. A new Application
 * (a new process; Robolectric makes one per test) starts with no accounts and no signed-in user.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final Map<String, String> passwords = new HashMap<>();
    private FirebaseUser currentUser;
    private Object application;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        forgetOtherProcess();
        String key = email.trim().toLowerCase();
        if (passwords.containsKey(key)) {
            return Tasks.forException(new Exception("The email address is already in use."));
        }
        passwords.put(key, password);
        return signedIn(key);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        forgetOtherProcess();
        String key = email.trim().toLowerCase();
        if (!passwords.containsKey(key)) {
            return Tasks.forException(new Exception("There is no user record for this email."));
        }
        if (!passwords.get(key).equals(password)) {
            return Tasks.forException(new Exception("The password is invalid."));
        }
        return signedIn(key);
    }

    public synchronized FirebaseUser getCurrentUser() {
        forgetOtherProcess();
        return currentUser;
    }

    public synchronized void signOut() {
        forgetOtherProcess();
        currentUser = null;
    }

    /** Clears the accounts and the user when the current Application is not the one they were made in. */
    private void forgetOtherProcess() {
        Object current;
        try {
            current = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            current = null;
        }
        if (current != application) {
            application = current;
            passwords.clear();
            currentUser = null;
        }
    }

    private Task<AuthResult> signedIn(String email) {
        final FirebaseUser user = new FirebaseUser(uidOf(email), email);
        currentUser = user;
        return Tasks.forResult(new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        });
    }

    /** The uid is the first 28 hex digits of the SHA-1 of the lower-case e-mail, so it is stable per account. */
    static String uidOf(String email) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(email.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.substring(0, 28);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
