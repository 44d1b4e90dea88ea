/*
 * Builds the automatic-reminders settings screen. It shows whether the master is signed in to
 * their own account and lets them copy store links for another app to the clipboard. The
 * activity-scoped SharedUser view model feeds UserModel updates into the cached model fields. A
 * flag lets only the first non-null update after the fragment is created set the sign-in icon.
 * Both link images share one timestamp, so a tap on either starts a cool-down that blocks the
 * other.
 */
package com.sollatix.checkinbeauty.screens.settings.reminders;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.SharedUser;
import com.sollatix.checkinbeauty.shared.UserModel;

public class AutoRemindersFragment extends Fragment {

    private View view;
    private Context context;

    private ImageFilterView imageFilterViewSignInOwnAccount, imageFilterViewGooglePlayAppLink, imageFilterViewAppStoreAppLink;

    //Shared preferences
    private SharedPreferences sharedPreferencesMaster;
    private SharedPreferences sharedPreferencesAnimateFragments;

    //Shared User
    private SharedUser sharedUser;

    private UserModel mUserModel;
    private MasterModel mMasterModel;
    /**
     * Becomes false on the first non-null UserModel. After that the observer still refreshes
     * mUserModel and mMasterModel but leaves the sign-in icon unchanged, even if the auth state
     * later flips.
     */
    private boolean firstCall = true;

    /**
     * Elapsed-realtime stamp of the last accepted link tap, shared by both link handlers.
     */
    private long timeButtonClick = 0;

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_auto_reminders, container, false);

        context = inflater.getContext();
        sharedPreferencesMaster = context.getSharedPreferences("shared_preferences_master", Context.MODE_PRIVATE);
        sharedPreferencesAnimateFragments = context.getSharedPreferences("shared_preferences_animate_fragments", context.MODE_PRIVATE);

        imageFilterViewSignInOwnAccount = view.findViewById(R.id.imageFilterViewSignInOwnAccount);
        imageFilterViewGooglePlayAppLink = view.findViewById(R.id.imageFilterViewGooglePlayAppLink);
        imageFilterViewAppStoreAppLink = view.findViewById(R.id.imageFilterViewAppStoreAppLink);

        //Shared User
        sharedUser = new ViewModelProvider(requireActivity()).get(SharedUser.class);
        // Subscribed with the view lifecycle owner, so updates arrive only while this view exists.
        sharedUser.getUserModel().observe(getViewLifecycleOwner(), new Observer<UserModel>() {
            @Override
            public void onChanged(UserModel userModel) {
                if (userModel != null) {

                    mUserModel = userModel;
                    mMasterModel = mUserModel.getMasterModel();

                    // Example: update A (signed in) followed by update B (signed out) leaves the
                    // green checkbox showing. Only A passes this check; B just replaces the cached
                    // models.
                    if (firstCall) {
                        firstCall = false;

                        if (mMasterModel.isAuth()) {
                            imageFilterViewSignInOwnAccount.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.bitmap_green_icon_checkbox));
                        } else {
                            imageFilterViewSignInOwnAccount.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.bitmap_gray_icon_unchecked));
                        }
                    }
                }
            }
        });

        imageFilterViewGooglePlayAppLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the cool-down were 800 ms, taps at 10000 and 10500 ms are 500 ms apart. The
                // second tap is dropped and the stamp stays at 10000.
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                // This link and the App Store link below name a different app package than the
                // links on the referral screen. Each copy is confirmed with a toast.
                ClipData clip = ClipData.newPlainText("", "https://play.google.com/store/apps/details?id=com.sollatix.checkinbeautyclient");
                clipboard.setPrimaryClip(clip);

                Toast toast = Toast.makeText(context, getString(R.string.toast_android_app_link_copied), Toast.LENGTH_SHORT);
                toast.show();
            }
        });
        imageFilterViewAppStoreAppLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("", "https://apps.apple.com/us/app/check-in-beauty-client/id6462085881");
                clipboard.setPrimaryClip(clip);

                Toast toast = Toast.makeText(context, getString(R.string.toast_appstore_app_link_copied), Toast.LENGTH_SHORT);
                toast.show();
            }
        });

        return view;
    }
}
