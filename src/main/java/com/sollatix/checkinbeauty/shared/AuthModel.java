/*
 * Mutable holder with a getter and setter for each of seven flags and three strings. No method
 * checks or links them, so keeping a progress flag in step with its finished flag is left to
 * callers. Changing a field on a shared instance does not notify LiveData observers; they run only
 * when the object is passed to SharedAuth.setAuthModel again.
 */
package com.sollatix.checkinbeauty.shared;

/**
 * Sign-in request and progress flags passed through SharedAuth: the settings screens set a request
 * (Google, email sign-up or sign-in) and the activity reports progress and completion back.
 */
public class AuthModel {
    /**
     * All flags start false, so a fresh model shows no flow as running or finished.
     */
    private boolean googleAuthInProgress, googleAuthFinished, emailSignUpProgress,
            emailSignUpFinished, emailSignInProgress, emailSignInFinished, changeFromPhoneNumber;
    /**
     * These start null, unlike MasterModel's empty strings, so readers must handle null.
     */
    private String email, password, promocode;

    public AuthModel() {
    }

    public boolean isGoogleAuthInProgress() {
        return googleAuthInProgress;
    }

    public void setGoogleAuthInProgress(boolean googleAuthInProgress) {
        this.googleAuthInProgress = googleAuthInProgress;
    }

    public boolean isGoogleAuthFinished() {
        return googleAuthFinished;
    }

    public void setGoogleAuthFinished(boolean googleAuthFinished) {
        this.googleAuthFinished = googleAuthFinished;
    }

    public boolean isEmailSignUpProgress() {
        return emailSignUpProgress;
    }

    public void setEmailSignUpProgress(boolean emailSignUpProgress) {
        this.emailSignUpProgress = emailSignUpProgress;
    }

    public boolean isEmailSignUpFinished() {
        return emailSignUpFinished;
    }

    public void setEmailSignUpFinished(boolean emailSignUpFinished) {
        this.emailSignUpFinished = emailSignUpFinished;
    }

    public boolean isEmailSignInProgress() {
        return emailSignInProgress;
    }

    public void setEmailSignInProgress(boolean emailSignInProgress) {
        this.emailSignInProgress = emailSignInProgress;
    }

    public boolean isEmailSignInFinished() {
        return emailSignInFinished;
    }

    public void setEmailSignInFinished(boolean emailSignInFinished) {
        this.emailSignInFinished = emailSignInFinished;
    }

    public boolean isChangeFromPhoneNumber() {
        return changeFromPhoneNumber;
    }

    public void setChangeFromPhoneNumber(boolean changeFromPhoneNumber) {
        this.changeFromPhoneNumber = changeFromPhoneNumber;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Stored as given; no trimming or format check happens here.
     */
    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPromocode() {
        return promocode;
    }

    public void setPromocode(String promocode) {
        this.promocode = promocode;
    }
}
