/*
 * Signs an existing master in by phone number with Firebase phone authentication, then loads that
 * master's Firestore record into the shared user model. The get-code button looks the cleaned
 * number up in the "masters" collection, starts a 60-second countdown and asks Firebase to send an
 * SMS; onCodeSent then reveals the code field and the verify button. A typed code or an automatic
 * verification both lead to signInWithPhoneAuthCredential, which finds the master again by
 * "authId", copies its fields into MasterModel, saves the id to shared preferences and, for a
 * master with any subscription flag, compares a server "visited" timestamp with "expired". The
 * countdown, the progress bar and a delayed Handler are shared UI state reset by stopTimer and
 * stopProgress, and most failure paths show a toast and dismiss.
 */
package com.sollatix.checkinbeauty.screens.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.firestore.FirestoreMaster;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.SharedUser;
import com.sollatix.checkinbeauty.shared.UserModel;

import java.util.Date;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * The fields are filled in onCreateView and by asynchronous callbacks; mUserModel and mMasterModel
 * come only from the SharedUser observer, and sign-in writes into those same objects, so that
 * LiveData must have delivered a non-null model before sign-in succeeds.
 */
public class AuthDialogFragment extends DialogFragment {

    private Context context;
    private View view;
    /**
     * The master preferences receive "sp_master_id" after a successful lookup; the animate-dialogs
     * preferences are only read for the window animation switch.
     */
    private SharedPreferences sharedPreferencesMaster, sharedPreferencesAnimateDialogs;
    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;
    private AppCompatEditText appCompatEditTextName, appCompatEditTextPhoneNumber, appCompatEditTextPromocode, appCompatEditTextCode;
    private TextView textViewCodeInputError, textViewTimer;
    private AppCompatButton appCompatButtonGetCode, appCompatButtonVerifyCode;
    private ProgressBar progressBar;
    /**
     * Stored in onCodeSent together with verificationId, from the same callback.
     */
    private PhoneAuthProvider.ForceResendingToken forceResendingToken;
    /**
     * verificationId comes from onCodeSent and is needed to build a credential from a typed code;
     * inputPhoneNumber is set only once a matching master document has been found.
     */
    private String verificationId, name, inputPhoneNumber;
    /**
     * Holds the most recent Handler created by a verification step or a sign-in failure; each new
     * one replaces the reference, and stopProgress and the callbacks clear its pending posts.
     */
    private Handler handler;
    private CountDownTimer countDownTimer;
    /**
     * Elapsed-realtime of the last accepted click, shared by both buttons: a click on either
     * within 1000 ms of the previous accepted one is ignored, e.g. get-code at 5000 ms then verify
     * at 5600 ms does nothing, while verify at 6000 ms goes through.
     */
    private long timeButtonClick = 0;
    private SharedUser sharedUser;
    private MasterModel mMasterModel;
    private UserModel mUserModel;
    /**
     * Built once per view creation and passed to every verifyPhoneNumber request made by
     * startPhoneNumberVerification.
     */
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks onVerificationStateChangedCallbacks;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Turning off outside-touch cancellation keeps a stray tap from closing the dialog
        // mid-verification; cancellation with the back button keeps its default.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The transparent window background lets the inflated layout's own background show instead
        // of the default dialog frame.
        Objects.requireNonNull(getDialog().getWindow()).setBackgroundDrawableResource(android.R.color.transparent);

        // Kept in a field because toasts and string lookups happen in asynchronous callbacks long
        // after this method returns.
        context = inflater.getContext();

        view = inflater.inflate(R.layout.dialog_fragment_auth, container, false);

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();

        sharedPreferencesMaster = context.getSharedPreferences("shared_preferences_master", Context.MODE_PRIVATE);
        sharedPreferencesAnimateDialogs = context.getSharedPreferences("shared_preferences_animate_dialogs", Context.MODE_PRIVATE);

        // Animation defaults to on when the preference was never written; only the window
        // animation style depends on it.
        boolean animate = sharedPreferencesAnimateDialogs.getBoolean("sp_animate_dialogs", true);

        if (animate) {
            Objects.requireNonNull(getDialog().getWindow()).getAttributes().windowAnimations = R.style.DialogAnim;
        }

        appCompatEditTextName = view.findViewById(R.id.appCompatEditTextName);
        appCompatEditTextPhoneNumber = view.findViewById(R.id.appCompatEditTextPhoneNumber);
        appCompatEditTextPromocode = view.findViewById(R.id.appCompatEditTextPromocode);
        appCompatEditTextCode = view.findViewById(R.id.appCompatEditTextCode);
        textViewCodeInputError = view.findViewById(R.id.textViewCodeInputError);
        textViewTimer = view.findViewById(R.id.textViewTimer);
        appCompatButtonGetCode = view.findViewById(R.id.appCompatButtonGetCode);
        appCompatButtonVerifyCode = view.findViewById(R.id.appCompatButtonVerifyCode);
        progressBar = view.findViewById(R.id.progressBar);

        // Scoped to the activity, so this dialog shares the SharedUser instance of the screen that
        // opened it, and later setUserModel calls reach that screen's observers.
        sharedUser = new ViewModelProvider(requireActivity()).get(SharedUser.class);
        sharedUser.getUserModel().observe(getViewLifecycleOwner(), new Observer<UserModel>() {
            @Override
            public void onChanged(UserModel userModel) {
                // Null emissions are ignored, so the last non-null model stays in place.
                if (userModel != null) {
                    mUserModel = userModel;
                    mMasterModel = userModel.getMasterModel();
                }
            }
        });

        onVerificationStateChangedCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                // Called when Firebase verifies the number without a typed code, through instant
                // verification or SMS auto-retrieval, so sign-in can start before the verify
                // button is ever pressed.
                signInWithPhoneAuthCredential(credential);
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                Log.d("VERIFY", "onVerificationFailed: " + e);
                // Hiding progress and removing handler posts cancels the 1 ms delayed show if it
                // has not run yet; stopTimer then brings back the get-code button so the user can
                // retry without waiting out the countdown.
                progressBar.setVisibility(View.INVISIBLE);
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
                stopTimer();
                // The exception's full toString text, class name included, is compared exactly;
                // any other wording, even a slightly different message, falls through to the
                // unknown-error toast.
                if (e.toString().equals("com.google.firebase.FirebaseTooManyRequestsException: We have blocked all requests from this device due to unusual activity. Try again later.")) {
                    Toast.makeText(context, getString(R.string.toast_auth_unusual_activity), Toast.LENGTH_LONG).show();
                } else if (e.toString().equals("com.google.firebase.auth.FirebaseAuthInvalidCredentialsException: The sms verification code used to create the phone auth credential is invalid. Please resend the verification code sms and be sure use the verification code provided by the user.")) {
                    Toast.makeText(context, getString(R.string.toast_auth_code_not_match), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, getString(R.string.toast_auth_unknown_error), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
                super.onCodeSent(verificationId, token);

                // Qualified with the outer class because the parameter shadows the field;
                // otherwise the id would never reach startCodeVerification.
                AuthDialogFragment.this.verificationId = verificationId;
                forceResendingToken = token;

                progressBar.setVisibility(View.INVISIBLE);
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }

                // Code entry appears only after a code has been sent, while the countdown keeps
                // the get-code button hidden until it ends or is stopped.
                appCompatButtonVerifyCode.setVisibility(View.VISIBLE);
                appCompatEditTextCode.setVisibility(View.VISIBLE);

                Toast.makeText(context, R.string.toast_auth_code_sent, Toast.LENGTH_SHORT).show();
            }
        };

        appCompatButtonGetCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The timestamp updates only for accepted clicks, so continuous tapping still gets
                // one click through per second.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 1000) {
                    return;
                } else {
                    timeButtonClick = SystemClock.elapsedRealtime();

                    // When either text is null the click is consumed without any message, after
                    // the timestamp was already updated.
                    if (appCompatEditTextName.getText() != null && appCompatEditTextPhoneNumber.getText() != null) {
                        name = appCompatEditTextName.getText().toString().trim()
                                .replace("'", "");
                        // Spaces and apostrophes are removed before validation, e.g. "+1 234 567
                        // 890" becomes "+1234567890"; the name likewise loses its apostrophes.
                        final String phoneNumberInput = appCompatEditTextPhoneNumber.getText().toString()
                                .trim().replace(" ", "")
                                .replace("'", "");

                        // Only a leading plus and a length above nine characters are checked:
                        // "+123456789" (10 characters) passes, "+12345678" (9) gets the format
                        // toast, and the characters after the plus are not checked.
                        if (phoneNumberInput.startsWith("+") && phoneNumberInput.length() > 9) {

                            Utils.hideKeyboard(context, view);
                            // The countdown starts before the Firestore lookup, so get-code stays
                            // hidden while the query runs; each not-found branch stops it again.
                            startTimer();

                            // The cleaned input must equal a stored "number" field exactly, and
                            // limit(1) means the loop below sees at most one document.
                            firebaseFirestore.collection("masters")
                                    .whereEqualTo("number", phoneNumberInput)
                                    .limit(1)
                                    .get()
                                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                        @Override
                                        public void onComplete(@NonNull Task<QuerySnapshot> phoneQueryTask) {
                                            if (phoneQueryTask.isSuccessful()) {
                                                if (!phoneQueryTask.getResult().isEmpty()) {
                                                    for (QueryDocumentSnapshot doc : phoneQueryTask.getResult()) {
                                                        //наличие док id используется для проверки наличие пользователя(он в этом случае не null)
                                                        FirestoreMaster firestoreMaster = doc.toObject(FirestoreMaster.class);
                                                        if (firestoreMaster.getId() != null) {
                                                            // An SMS is requested only for a number that belongs
                                                            // to an existing master document, so unknown numbers
                                                            // never reach Firebase phone auth.
                                                            startPhoneNumberVerification(phoneNumberInput);
                                                            inputPhoneNumber = phoneNumberInput;
                                                        } else {
                                                            stopTimer();
                                                            dismiss();
                                                            Toast.makeText(context, getString(R.string.toast_auth_user_not_found), Toast.LENGTH_LONG).show();
                                                        }
                                                    }
                                                } else {
                                                    stopTimer();
                                                    dismiss();
                                                    Toast.makeText(context, getString(R.string.toast_auth_user_not_found), Toast.LENGTH_LONG).show();
                                                }
                                            } else {
                                                // A failed query is reported with the same not-found
                                                // toast as a missing master.
                                                stopTimer();
                                                dismiss();
                                                Toast.makeText(context, getString(R.string.toast_auth_user_not_found), Toast.LENGTH_LONG).show();

                                            }
                                        }
                                    });

                        } else {
                            Toast.makeText(context, context.getString(R.string.toast_auth_phone_number_format_error), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });

        appCompatButtonVerifyCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same one-second guard as get-code, using the same shared timestamp.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 1000) {
                    return;
                } else {
                    timeButtonClick = SystemClock.elapsedRealtime();

                    if (appCompatEditTextCode.getText() != null) {
                        final String verifyCode = appCompatEditTextCode.getText().toString()
                                .trim()
                                .replace("'", "");
                        // An empty code shows the inline error instead of calling Firebase; the
                        // TextWatcher hides that error again on the next edit.
                        if (!TextUtils.isEmpty(verifyCode)) {

                            Utils.hideKeyboard(context, view);
                            // Uses whatever verificationId onCodeSent last stored; hiding the
                            // verify button afterwards prevents a second submission while sign-in
                            // is pending.
                            startCodeVerification(verificationId, verifyCode);
                            appCompatButtonVerifyCode.setVisibility(View.INVISIBLE);

                        } else {
                            textViewCodeInputError.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });

        appCompatEditTextCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any change to the code text, deletion included, clears the empty-code error.
                textViewCodeInputError.setVisibility(View.INVISIBLE);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applied on every resume, once the dialog is showing, so the window spans the screen
        // width and wraps its content height.
        Objects.requireNonNull(getDialog().getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Counts 60 seconds in one-second ticks, matching the 60-second timeout given to
     * verifyPhoneNumber; each call creates a new timer and overwrites the field, so stopTimer can
     * cancel only the latest.
     */
    private void startTimer() {
        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The get-code button is hidden on every tick while the countdown runs. Both
                // onFinish and stopTimer make it visible again.
                appCompatButtonGetCode.setVisibility(View.INVISIBLE);
                textViewTimer.setVisibility(View.VISIBLE);
                // Whole seconds remaining by integer division, e.g. 42750 ms shows "42".
                textViewTimer.setText(String.valueOf(millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                // The natural end after 60 seconds restores get-code so a new SMS can be
                // requested, even if verification is still pending.
                textViewTimer.setText("");
                textViewTimer.setVisibility(View.INVISIBLE);
                appCompatButtonGetCode.setVisibility(View.VISIBLE);
            }
        }.start();
    }

    /**
     * Works whether or not a timer was ever started: with none, it only clears the label and shows
     * get-code again.
     */
    private void stopTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        textViewTimer.setText("");
        textViewTimer.setVisibility(View.INVISIBLE);
        appCompatButtonGetCode.setVisibility(View.VISIBLE);
    }

    /**
     * The progress bar is shown through a 1 ms delayed post on a fresh handler, so onCodeSent,
     * onVerificationFailed or stopProgress can cancel the pending show with
     * removeCallbacksAndMessages; the previous handler reference is replaced.
     */
    private void startPhoneNumberVerification(String phone) {
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            }
        }, 1);
        PhoneAuthOptions options = PhoneAuthOptions.newBuilder(firebaseAuth)
                .setPhoneNumber(phone)
                .setTimeout(60L, TimeUnit.SECONDS)
                .setActivity(requireActivity())
                .setCallbacks(onVerificationStateChangedCallbacks)
                .build();
        // Firebase answers through onVerificationStateChangedCallbacks; setActivity binds the
        // request to the hosting activity, which phone auth can use for its reCAPTCHA check.
        PhoneAuthProvider.verifyPhoneNumber(options);
    }

    /**
     * Builds a credential from the id stored by onCodeSent and the typed code; whether the code
     * matches is known only when sign-in succeeds or fails.
     */
    private void startCodeVerification(String verificationId, String verificationCode) {
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            }
        }, 1);
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, verificationCode);
        signInWithPhoneAuthCredential(credential);
    }

    /**
     * Shared by typed and auto-verified credentials. On success it looks the master up by Firebase
     * uid and fills the model; on failure it maps the exception text to a toast but keeps the
     * dialog open so the user can start again from get-code.
     */
    private void signInWithPhoneAuthCredential(@NonNull PhoneAuthCredential credential) {
        firebaseAuth.signInWithCredential(credential)
                .addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                    @Override
                    public void onSuccess(AuthResult authResult) {
                        // A current user with a phone number is required; otherwise the sign-in
                        // error toast is shown and the dialog closes.
                        if (firebaseAuth.getCurrentUser() != null) {
                            if (firebaseAuth.getCurrentUser().getPhoneNumber() != null) {
                                Objects.requireNonNull(firebaseAuth.getCurrentUser()).getPhoneNumber();
                                final String uId = Objects.requireNonNull(firebaseAuth.getCurrentUser()).getUid();

                                // This lookup keys on "authId" rather than the phone number, so a
                                // master whose document does not hold the signed-in uid is treated
                                // as not found even though its number matched earlier.
                                firebaseFirestore.collection("masters")
                                        .whereEqualTo("authId", uId)
                                        .limit(1)
                                        .get()
                                        .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                            @Override
                                            public void onComplete(@NonNull Task<QuerySnapshot> uidQueryTask) {
                                                if (uidQueryTask.isSuccessful()) {
                                                    if (!uidQueryTask.getResult().isEmpty()) {
                                                        //если данного пользователя в коллекции нет (нет записи), то вернется пустой запрос(так устроен Firestore)
                                                        for (QueryDocumentSnapshot doc : uidQueryTask.getResult()) {
                                                            FirestoreMaster firestoreMaster = doc.toObject(FirestoreMaster.class);
                                                            //наличие док id используется для проверки наличие пользователя(он в этом случае не null)
                                                            if (firestoreMaster.getId() != null) {
                                                                // Fields are copied into the existing MasterModel
                                                                // instance rather than replacing it, and auth is
                                                                // forced to true; "dumped" and "dbToken" are copied
                                                                // together only when a dump date exists, otherwise
                                                                // the model keeps its earlier values for both.
                                                                mMasterModel.setApple(firestoreMaster.isApple());
                                                                mMasterModel.setCrypto(firestoreMaster.isCrypto());
                                                                mMasterModel.setGoogle(firestoreMaster.isGoogle());
                                                                mMasterModel.setId(firestoreMaster.getId());
                                                                mMasterModel.setAuthId(firestoreMaster.getAuthId());
                                                                mMasterModel.setName(firestoreMaster.getName());
                                                                mMasterModel.setNumber(firestoreMaster.getNumber());
                                                                mMasterModel.setEmail(firestoreMaster.getEmail());
                                                                mMasterModel.setPhotoToken(firestoreMaster.getPhotoToken());
                                                                mMasterModel.setPromocode(firestoreMaster.getPromocode());
                                                                mMasterModel.setSpeciality(firestoreMaster.getSpeciality());
                                                                mMasterModel.setSubsType(firestoreMaster.getSubsType());
                                                                mMasterModel.setThumbnailToken(firestoreMaster.getThumbnailToken());
                                                                mMasterModel.setTrialBasic(firestoreMaster.isTrialBasic());
                                                                mMasterModel.setTrialPremium(firestoreMaster.isTrialPremium());
                                                                mMasterModel.setAuth(true);
                                                                mMasterModel.setOnline(firestoreMaster.isOnline());
                                                                if (firestoreMaster.getDumped() != null) {
                                                                    mMasterModel.setDumped(firestoreMaster.getDumped().getTime());
                                                                    mMasterModel.setDbToken(firestoreMaster.getDbToken());
                                                                }
                                                                mMasterModel.setRemindersTime(firestoreMaster.getRemindersTime());
                                                                mMasterModel.setReminders(firestoreMaster.isReminders());

                                                                // Posted before the subscription check so observers
                                                                // see the signed-in master at once; a second post
                                                                // follows only when the subscription turns out to be
                                                                // active.
                                                                mUserModel.setMasterModel(mMasterModel);
                                                                sharedUser.setUserModel(mUserModel);

                                                                // The document id is written to shared preferences
                                                                // so it persists beyond this ViewModel.
                                                                sharedPreferencesMaster.edit().putString("sp_master_id", firestoreMaster.getId()).apply();

                                                                // Any one of these five flags marks the master as
                                                                // having some subscription; with none of them, the
                                                                // dialog closes after a log line and subsActive is
                                                                // left as it was.
                                                                if (firestoreMaster.isTrialBasic()
                                                                        || firestoreMaster.isTrialPremium()
                                                                        || firestoreMaster.isCrypto()
                                                                        || firestoreMaster.isGoogle()
                                                                        || firestoreMaster.isApple()) {

                                                                    // Read from the query snapshot before the update, so
                                                                    // the comparison below uses the expiry stored at
                                                                    // lookup time.
                                                                    final long expired = firestoreMaster.getExpired().getTime();

                                                                    // A server timestamp, not the device clock, is
                                                                    // written and read back, so the expiry check is
                                                                    // measured against Firestore's time.
                                                                    firebaseFirestore.collection("masters").document(firestoreMaster.getId())
                                                                            .update("visited", FieldValue.serverTimestamp())//добавить атрибут времени посещения в FB
                                                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                                @Override
                                                                                public void onSuccess(Void aVoid) {
                                                                                    firebaseFirestore.collection("masters").document(firestoreMaster.getId())
                                                                                            .get()
                                                                                            .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                                                                @Override
                                                                                                public void onComplete(@NonNull Task<DocumentSnapshot> documentTask) {
                                                                                                    if (documentTask.isSuccessful()) {
                                                                                                        DocumentSnapshot documentSnapshot = documentTask.getResult();

                                                                                                        if (documentSnapshot.exists()) {
                                                                                                            //получили значение visited
                                                                                                            Date visitedDate = documentSnapshot.getDate("visited", DocumentSnapshot.ServerTimestampBehavior.ESTIMATE);

                                                                                                            // When no date comes back, neither branch below runs
                                                                                                            // and this callback does nothing further.
                                                                                                            if (visitedDate != null) {

                                                                                                                long visited = visitedDate.getTime();

                                                                                                                // A strictly later expiry is required: expired 5000
                                                                                                                // against visited 4000 marks the subscription
                                                                                                                // active, while equal values count as not active; in
                                                                                                                // both cases the dialog then closes.
                                                                                                                if (expired > visited) {
                                                                                                                    Log.d("FS", "Firebase subs is active");

                                                                                                                    mMasterModel.setSubsActive(true);
                                                                                                                    mMasterModel.setExpired(expired);
                                                                                                                    mMasterModel.setLoading(false);

                                                                                                                    mUserModel.setMasterModel(mMasterModel);
                                                                                                                    sharedUser.setUserModel(mUserModel);

                                                                                                                } else {
                                                                                                                    Log.d("FS", "Firebase subs not active");
                                                                                                                }
                                                                                                                stopProgress();
                                                                                                                dismiss();
                                                                                                            }
                                                                                                        } else {
                                                                                                            // A document that is missing when read back is
                                                                                                            // reported as not found.
                                                                                                            stopProgress();
                                                                                                            Toast.makeText(context, getString(R.string.toast_auth_user_not_found), Toast.LENGTH_LONG).show();
                                                                                                            dismiss();
                                                                                                        }
                                                                                                    } else {
                                                                                                        stopProgress();
                                                                                                        Toast.makeText(context, getString(R.string.toast_firestore_connection_error), Toast.LENGTH_LONG).show();
                                                                                                        dismiss();
                                                                                                    }
                                                                                                }
                                                                                            });
                                                                                }
                                                                            })
                                                                            .addOnFailureListener(new OnFailureListener() {
                                                                                @Override
                                                                                public void onFailure(@NonNull Exception e) {
                                                                                    // A failed "visited" write ends the flow with a
                                                                                    // connection error before any expiry comparison.
                                                                                    stopProgress();
                                                                                    Toast.makeText(context, getString(R.string.toast_firestore_connection_error), Toast.LENGTH_LONG).show();
                                                                                    dismiss();
                                                                                }
                                                                            });
                                                                } else {
                                                                    Log.d("FS", "Firebase user subscriptions not found");
                                                                    stopProgress();
                                                                    dismiss();
                                                                }
                                                            } else {
                                                                stopProgress();
                                                                dismiss();
                                                                Toast.makeText(context, getString(R.string.toast_auth_user_not_found), Toast.LENGTH_LONG).show();
                                                            }
                                                        }
                                                    } else {
                                                        // An empty authId result closes the dialog with the
                                                        // not-found toast; nothing is written to Firestore
                                                        // here.
                                                        Log.d("FS", "Create master account");
                                                        stopProgress();
                                                        dismiss();
                                                        Toast.makeText(context, getString(R.string.toast_auth_user_not_found), Toast.LENGTH_LONG).show();
                                                    }
                                                } else {
                                                    stopProgress();
                                                    dismiss();
                                                    Toast.makeText(context, getString(R.string.toast_auth_user_not_found), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        });

                            } else {
                                stopProgress();
                                Toast.makeText(context, getString(R.string.toast_auth_firebase_sign_in_error), Toast.LENGTH_LONG).show();
                                dismiss();
                            }
                        } else {
                            stopProgress();
                            Toast.makeText(context, getString(R.string.toast_auth_firebase_sign_in_error), Toast.LENGTH_LONG).show();
                            dismiss();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // stopTimer shows get-code again, and the progress bar is hidden after 550
                        // ms on a new handler rather than at once; the verify button, hidden when
                        // a code is submitted, reappears only with the next onCodeSent.
                        Log.d("VERIFY", "onFailure: " + e);
                        stopTimer();
                        handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.INVISIBLE);
                            }
                        }, 550);
                        // Same exact-text matching as onVerificationFailed; a typed code is
                        // checked during this sign-in, so a mismatch in it is reported by this
                        // listener.
                        if (e.toString().equals("com.google.firebase.FirebaseTooManyRequestsException: We have blocked all requests from this device due to unusual activity. Try again later.")) {
                            Toast.makeText(context, getString(R.string.toast_auth_unusual_activity), Toast.LENGTH_LONG).show();
                        } else if (e.toString().equals("com.google.firebase.auth.FirebaseAuthInvalidCredentialsException: The sms verification code used to create the phone auth credential is invalid. Please resend the verification code sms and be sure use the verification code provided by the user.")) {
                            Toast.makeText(context, getString(R.string.toast_auth_code_not_match), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(context, getString(R.string.toast_auth_unknown_error), Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * Hides the bar and drops every pending post on the current handler, so a delayed show
     * scheduled by a verification step cannot reappear afterwards.
     */
    private void stopProgress() {
        progressBar.setVisibility(View.INVISIBLE);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }
}
