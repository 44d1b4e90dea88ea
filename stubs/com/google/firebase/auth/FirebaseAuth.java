package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseException;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Firebase Auth's FirebaseAuth: no user at start; a phone credential whose code is
 * "123456" signs in the number it was issued for, as a user whose uid is a UUID derived from that
 * number; an email account made by createUserWithEmailAndPassword signs in with its password; a
 * Google credential signs in the user bound to its Google account (by id token), made on its first
 * sign-in unless FirebaseUser.linkWithCredential bound the account to a user before.
 * Nothing is kept across processes (stubs/, see README).
 */
public class FirebaseAuth {

    static final String VALID_CODE = "123456";
    private static final String MALFORMED = "The supplied auth credential is malformed or has expired.";

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    /** Phone number of each verification id handed out by PhoneAuthProvider. */
    private final Map<String, String> verifications = new ConcurrentHashMap<>();
    /** Password and user of each email account. */
    private final Map<String, Object[]> emailAccounts = new ConcurrentHashMap<>();
    /** User bound to each Google account, by id token. */
    private final Map<String, FirebaseUser> googleAccounts = new ConcurrentHashMap<>();
    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential instanceof PhoneAuthCredential) return signInWithPhone((PhoneAuthCredential) credential);
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        String idToken = ((GoogleAuthCredential) credential).idToken;
        if (idToken == null || idToken.isEmpty()) {
            source.setException(new FirebaseAuthInvalidCredentialsException(MALFORMED));
        } else {
            currentUser = googleAccounts.computeIfAbsent(idToken, token -> new FirebaseUser(UUID.randomUUID().toString(), null));
            source.setResult(new AuthResult(currentUser));
        }
        return source.getTask();
    }

    private Task<AuthResult> signInWithPhone(PhoneAuthCredential credential) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        String phoneNumber = credential.verificationId == null ? null : verifications.get(credential.verificationId);
        if (phoneNumber == null) {
            source.setException(new FirebaseAuthInvalidCredentialsException(
                    "The verification ID used to create the phone auth credential is invalid."));
        } else if (!VALID_CODE.equals(credential.smsCode)) {
            source.setException(new FirebaseAuthInvalidCredentialsException(
                    "The sms verification code used to create the phone auth credential is invalid. Please resend the verification code sms and be sure use the verification code provided by the user."));
        } else {
            String uid = UUID.nameUUIDFromBytes(phoneNumber.getBytes(StandardCharsets.UTF_8)).toString();
            FirebaseUser user = new FirebaseUser(uid, phoneNumber);
            currentUser = user;
            source.setResult(new AuthResult(user));
        }
        return source.getTask();
    }

    /** Makes and signs in a new email account; fails when the email is taken or either part is empty. */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString(), null);
        if (email.isEmpty() || password.isEmpty() || emailAccounts.putIfAbsent(email, new Object[]{password, user}) != null) {
            source.setException(new FirebaseAuthInvalidCredentialsException("The email address is already in use by another account."));
        } else {
            currentUser = user;
            source.setResult(new AuthResult(user));
        }
        return source.getTask();
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        Object[] account = emailAccounts.get(email);
        if (account == null || !account[0].equals(password)) {
            source.setException(new FirebaseAuthInvalidCredentialsException("The password is invalid or the user does not have a password."));
        } else {
            currentUser = (FirebaseUser) account[1];
            source.setResult(new AuthResult(currentUser));
        }
        return source.getTask();
    }

    /** No mail is sent; the task always succeeds. */
    public Task<Void> sendPasswordResetEmail(String email) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    /** Removes the user's email account and Google bindings, if any, and signs the user out if signed in. */
    Task<Void> deleteUser(FirebaseUser user) {
        emailAccounts.values().removeIf(account -> ((FirebaseUser) account[1]).getUid().equals(user.getUid()));
        googleAccounts.values().removeIf(bound -> bound.getUid().equals(user.getUid()));
        if (currentUser != null && currentUser.getUid().equals(user.getUid())) currentUser = null;
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    /** Binds the credential's Google account to the user; fails when it is empty or bound to another user. */
    Task<AuthResult> linkGoogle(FirebaseUser user, GoogleAuthCredential credential) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        if (credential.idToken == null || credential.idToken.isEmpty()) {
            source.setException(new FirebaseAuthInvalidCredentialsException(MALFORMED));
        } else if (!googleAccounts.computeIfAbsent(credential.idToken, token -> user).getUid().equals(user.getUid())) {
            source.setException(new FirebaseException("This credential is already associated with a different user account."));
        } else {
            source.setResult(new AuthResult(user));
        }
        return source.getTask();
    }

    /** Records a new verification for the phone number and returns its id. */
    String startVerification(String phoneNumber) {
        String verificationId = UUID.randomUUID().toString();
        verifications.put(verificationId, phoneNumber);
        return verificationId;
    }
}
