/*
 * Builds the referral settings screen. It shows a sign-in checkbox icon, two store images and a
 * promo code label, and listens to the activity-scoped SharedUser view model so that the checkbox
 * and the promo code follow the current UserModel. Each of the three tappable views copies text to
 * the system clipboard and confirms with a short toast. All three click handlers share one
 * timestamp field, so a tap on any of them starts a cool-down that also swallows taps on the
 * others.
 */
package com.sollatix.checkinbeauty.screens.settings.referral;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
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
import com.sollatix.checkinbeauty.shared.SharedUser;
import com.sollatix.checkinbeauty.shared.UserModel;

public class ReferralFragment extends Fragment {

    private View view;
    private Context context;

    private ImageFilterView imageFilterViewCheckboxAuth, imageFilterViewGooglePlayAppLink, imageFilterViewAppStoreAppLink;

    private TextView textViewPromocode;

    //Shared User
    private SharedUser sharedUser;

    /**
     * Elapsed-realtime millisecond stamp of the last accepted tap on any of the three views.
     * Because it starts at 0, the first tap passes once device uptime exceeds the cool-down.
     */
    private long timeToolbarClick = 0;

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_referral, container, false);

        // The inflater's context is kept in a field because the observer and the click listeners
        // run later and need it for drawables, the clipboard service and toasts.
        context = inflater.getContext();

        imageFilterViewCheckboxAuth = view.findViewById(R.id.imageFilterViewCheckboxAuth);

        imageFilterViewGooglePlayAppLink = view.findViewById(R.id.imageFilterViewGooglePlayAppLink);
        imageFilterViewAppStoreAppLink = view.findViewById(R.id.imageFilterViewAppStoreAppLink);

        textViewPromocode = view.findViewById(R.id.textViewPromocode);

        //Shared User
        sharedUser = new ViewModelProvider(requireActivity()).get(SharedUser.class);
        // Observing with the view lifecycle owner ties this subscription to the current view, so
        // it ends when the view is destroyed.
        sharedUser.getUserModel().observe(getViewLifecycleOwner(), new Observer<UserModel>() {
            @Override
            public void onChanged(UserModel mUserModel) {
                if (mUserModel != null) {
                    // A signed-in master gets the green checkbox and a visible promo code.
                    // Otherwise the gray icon is shown and the label is made INVISIBLE, which
                    // keeps its space in the layout but stops it from receiving taps.
                    if (mUserModel.getMasterModel().isAuth()) {
                        imageFilterViewCheckboxAuth.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.bitmap_green_icon_checkbox));
                        textViewPromocode.setVisibility(View.VISIBLE);
                        textViewPromocode.setText(mUserModel.getMasterModel().getPromocode());
                    } else {
                        imageFilterViewCheckboxAuth.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.bitmap_gray_icon_unchecked));
                        textViewPromocode.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        imageFilterViewGooglePlayAppLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Debounce example: if the window were 1000 ms, a tap at 5000 ms is accepted and
                // stamps 5000. A tap at 5600 ms on any of the three views then returns here, since
                // 600 < 1000.
                if (SystemClock.elapsedRealtime() - timeToolbarClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeToolbarClick = SystemClock.elapsedRealtime();

                // Copies the Android store link and confirms with a toast. The App Store handler
                // below does the same with its own link and message.
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("", "https://play.google.com/store/apps/details?id=com.sollatix.checkinbeauty");
                clipboard.setPrimaryClip(clip);

                Toast toast = Toast.makeText(context, getString(R.string.toast_android_app_link_copied), Toast.LENGTH_SHORT);
                toast.show();
            }
        });
        imageFilterViewAppStoreAppLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (SystemClock.elapsedRealtime() - timeToolbarClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeToolbarClick = SystemClock.elapsedRealtime();

                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("", "https://apps.apple.com/us/app/beautygram-онлайн-запись/id6446771195");
                clipboard.setPrimaryClip(clip);

                Toast toast = Toast.makeText(context, getString(R.string.toast_appstore_app_link_copied), Toast.LENGTH_SHORT);
                toast.show();
            }
        });

        textViewPromocode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (SystemClock.elapsedRealtime() - timeToolbarClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeToolbarClick = SystemClock.elapsedRealtime();

                // The code is read from the view, not the model, so it is whatever the observer
                // last wrote. It is trimmed and copied only when non-empty, so tapping a blank
                // label shows no toast but still starts the cool-down, because the stamp is
                // already set above.
                if (textViewPromocode.getText() != null) {
                    String promoCode = textViewPromocode.getText().toString().trim();
                    if (promoCode.length() > 0) {
                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("", promoCode);
                        clipboard.setPrimaryClip(clip);

                        Toast toast = Toast.makeText(context, getString(R.string.toast_promocode_copied), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            }
        });

        return view;
    }
}
