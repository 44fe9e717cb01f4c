// Stand-in for Firebase Authentication with e-mail accounts: accounts are kept in memory, a wrong
// password or unknown address is refused, nothing is mailed. A sign-in provider's user gets one
// account, created on its first sign-in. Results are Tasks completed on the main looper.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final String UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final Map<String, FirebaseUser> users = new HashMap<>(); // by lower-case address
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, FirebaseUser> providerUsers = new HashMap<>(); // by provider and its user
    private final Random random = new Random();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        String key = key(email, password);
        FirebaseUser user = users.get(key);
        Exception error = !validEmail(email) ? invalidEmail()
                : user == null ? unknownUser()
                : !passwords.get(key).equals(password) ? new FirebaseAuthException("ERROR_WRONG_PASSWORD",
                        "The password is invalid or the user does not have a password.")
                : null;
        return signIn(user, error);
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        String key = key(email, password);
        Exception error = !validEmail(email) ? invalidEmail()
                : password.length() < 6 ? new FirebaseAuthException("ERROR_WEAK_PASSWORD",
                        "The given password is invalid. [ Password should be at least 6 characters ]")
                : users.containsKey(key) ? new FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE",
                        "The email address is already in use by another account.")
                : null;
        FirebaseUser user = null;
        if (error == null) {
            user = new FirebaseUser(newUid(), email.trim());
            users.put(key, user);
            passwords.put(key, password);
        }
        return signIn(user, error);
    }

    /**
     * The provider's user is signed in to its account, created on the first sign-in with the
     * address the provider gives and counted as verified by the provider; a credential that names
     * no user is refused.
     */
    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential.providerUserId == null || credential.providerUserId.isEmpty()) {
            return signIn(null, new FirebaseAuthException("ERROR_INVALID_CREDENTIAL",
                    "The supplied auth credential is malformed or has expired."));
        }
        // Any non-empty id is taken at its word, whereas Firebase checks a credential with its
        // servers before signing in.
        String key = credential.provider + ":" + credential.providerUserId;
        FirebaseUser user = providerUsers.get(key);
        if (user == null) {
            user = new FirebaseUser(newUid(), credential.email);
            user.emailVerified = true;
            providerUsers.put(key, user);
        }
        return signIn(user, null);
    }

    /**
     * Uids come from a local Random and differ between runs, while Firebase assigns them on its
     * servers.
     */
    private String newUid() {
        StringBuilder uid = new StringBuilder();
        for (int i = 0; i < 28; i++) {
            uid.append(UID_CHARS.charAt(random.nextInt(UID_CHARS.length())));
        }
        return uid.toString();
    }

    /** Succeeds for a known address, fails for an unknown one; nothing is mailed. */
    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        boolean known = email != null && users.containsKey(email.trim().toLowerCase(Locale.ROOT));
        return complete(null, known ? null : unknownUser());
    }

    /**
     * Only clears the user; Firebase's signOut also notifies AuthStateListeners, which this stub
     * does not keep.
     */
    public synchronized void signOut() {
        currentUser = null;
    }

    /** Test hook, not in the real API: forgets all accounts and signs out. */
    public static void reset() {
        synchronized (INSTANCE) {
            INSTANCE.users.clear();
            INSTANCE.passwords.clear();
            INSTANCE.providerUsers.clear();
            INSTANCE.currentUser = null;
        }
    }

    /** Test hook, not in the real API: the account's address counts as verified from now on. */
    public static void markEmailVerified(String email) {
        synchronized (INSTANCE) {
            FirebaseUser user = INSTANCE.users.get(email.trim().toLowerCase(Locale.ROOT));
            if (user != null) {
                user.emailVerified = true;
            }
        }
    }

    /** The user is signed in on the main looper, just before the Task completes. */
    private Task<AuthResult> signIn(FirebaseUser user, Exception error) {
        // Every outcome arrives one main-looper turn later, and no network failure is ever
        // produced, unlike Firebase, whose calls can fail for lack of a connection.
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error != null) {
                source.setException(error);
                return;
            }
            synchronized (this) {
                currentUser = user;
            }
            source.setResult(() -> user);
        });
        return source.getTask();
    }

    static <T> Task<T> complete(T result, Exception error) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error != null) {
                source.setException(error);
            } else {
                source.setResult(result);
            }
        });
        return source.getTask();
    }

    private static String key(String email, String password) {
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            throw new IllegalArgumentException("Given String is empty or null");
        }
        return email.trim().toLowerCase(Locale.ROOT);
    }

    private static boolean validEmail(String email) {
        return email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static Exception invalidEmail() {
        return new FirebaseAuthException("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
    }

    private static Exception unknownUser() {
        return new FirebaseAuthException("ERROR_USER_NOT_FOUND",
                "There is no user record corresponding to this identifier. The user may have been deleted.");
    }
}
