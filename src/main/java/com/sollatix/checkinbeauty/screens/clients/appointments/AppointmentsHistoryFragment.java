/*
 * Shows one client's appointments, newest first, and lets the user open an appointment's note,
 * comment or photos, or send the client a reminder that lists the coming appointments. The list
 * comes either from the migrated in-memory models or from the local SQLite helper, chosen by the
 * master model's migration flag. It is loaded once, when the activity-wide user model first
 * arrives. A shared reload model can ask for a fresh SQLite read, and this fragment clears that
 * request after serving it. All click handlers share one timestamp to drop quick repeat taps, and
 * navigation only starts while this fragment is the current destination.
 */
package com.sollatix.checkinbeauty.screens.clients.appointments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.migrated.MigratedHelper;
import com.sollatix.checkinbeauty.migrated.shared.ClientsModel;
import com.sollatix.checkinbeauty.migrated.shared.NotesModel;
import com.sollatix.checkinbeauty.migrated.shared.PhotosModel;
import com.sollatix.checkinbeauty.migrated.shared.ServicesModel;
import com.sollatix.checkinbeauty.models.Appointment;
import com.sollatix.checkinbeauty.models.ClientProfile;
import com.sollatix.checkinbeauty.models.Photo;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.ReloadModel;
import com.sollatix.checkinbeauty.shared.SharedReload;
import com.sollatix.checkinbeauty.shared.SharedUser;
import com.sollatix.checkinbeauty.shared.UserModel;
import com.sollatix.checkinbeauty.sqlite.SQLiteHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class AppointmentsHistoryFragment extends Fragment {

    /**
     * Root of the inflated layout and the anchor for every findNavController call. In
     * startAlertDialogComment and sendRemind a local named view hides this field, and so does the
     * onClick parameter of the remind listener, so navigation code reads the field only where no
     * such local exists.
     */
    private View view;
    private Context context;
    private SQLiteDatabase sqLiteDatabase;
    private FirebaseFirestore firebaseFirestore;
    private SharedPreferences sharedPreferencesFinance, sharedPreferencesWhatsAppRemindersTemplate,
            sharedPreferencesAnimateFragments;

    private RecyclerView recyclerViewAppointments;
    private TextView textViewRemindAboutAllAppointments, textViewNoAppointments;

    private AppointmentAdapter appointmentAdapter;
    private PhotoViewPagerAdapter photoViewPagerAdapter;

    /**
     * Each field holds the most recently built dialog of its kind; opening another dialog of that
     * kind replaces the reference.
     */
    private AlertDialog alertDialogComment, alertDialogPhoto, alertDialogAnyRemind;

    /**
     * Time of the last accepted click, in SystemClock.elapsedRealtime milliseconds. Every listener
     * in this class reads and writes it, so one tap blocks all other buttons for the threshold
     * period. It starts at 0, so the first tap passes once the device has been up longer than that
     * threshold.
     */
    private long timeButtonClick = 0;

    /**
     * Stays 0 until setAppointments reads the navigation argument. Any value that is not positive
     * leaves the list unloaded.
     */
    private int clientId = 0;
    /**
     * One-shot guard so that only the first non-null user model triggers a load. It lives on the
     * fragment instance, not on the view. A recreated view therefore builds its adapter from the
     * list already held in appointments.
     */
    private boolean setAppointments = true;

    /**
     * Shared by the adapter, the reload observer and sendRemind. The first two sort it newest
     * first; sendRemind re-sorts it oldest first in place.
     */
    private List<Appointment> appointments = new ArrayList<>();

    /**
     * Default used when the finance preference has no currency stored; it is passed once to the
     * adapter when it is built.
     */
    private String currency = "USD";

    /**
     * Filled by the two activity-scoped observers below. Each stays null until its LiveData first
     * emits a non-null value.
     */
    private SharedReload sharedReload;
    private SharedUser sharedUser;
    private ReloadModel mReloadModel;
    private MasterModel mMasterModel;
    private NotesModel mNotesModel;
    private ClientsModel mClientsModel;
    private ServicesModel mServicesModel;
    private PhotosModel mPhotosModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because a fragment returns its view and the framework attaches it
        // to the container.
        view = inflater.inflate(R.layout.fragment_appointments_history, container, false);
        context = inflater.getContext();

        sqLiteDatabase = SQLiteHelper.getInstance(context).getWritableDatabase();

        firebaseFirestore = FirebaseFirestore.getInstance();

        sharedPreferencesFinance = context.getSharedPreferences("shared_preferences_finance", Context.MODE_PRIVATE);
        sharedPreferencesWhatsAppRemindersTemplate = context.getSharedPreferences("shared_preferences_whatsapp_reminders_template",
                Context.MODE_PRIVATE);
        sharedPreferencesAnimateFragments = context.getSharedPreferences("shared_preferences_animate_fragments",
                Context.MODE_PRIVATE);

        // Read once per view creation. A currency changed while this view exists shows only after
        // the view is rebuilt.
        currency = sharedPreferencesFinance.getString("sp_finance_currency", "USD");

        recyclerViewAppointments = view.findViewById(R.id.recyclerViewAppointments);

        textViewRemindAboutAllAppointments = view.findViewById(R.id.textViewRemindAboutAllAppointments);
        textViewNoAppointments = view.findViewById(R.id.textViewNoAppointments);

        recyclerViewAppointments.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        // On first creation the list is still empty; setAppointments fills it once the user model
        // arrives.
        appointmentAdapter = new AppointmentAdapter(appointments, currency);
        recyclerViewAppointments.setAdapter(appointmentAdapter);

        // The ViewModel is scoped to the activity, so other fragments share the same user model.
        // Observing with the view lifecycle owner stops callbacks when this view is destroyed.
        sharedUser = new ViewModelProvider(requireActivity()).get(SharedUser.class);
        sharedUser.getUserModel().observe(getViewLifecycleOwner(), new Observer<UserModel>() {
            @Override
            public void onChanged(UserModel userModel) {
                if (userModel != null) {
                    mMasterModel = userModel.getMasterModel();
                    mNotesModel = userModel.getNotesModel();
                    mClientsModel = userModel.getClientsModel();
                    mServicesModel = userModel.getServicesModel();
                    mPhotosModel = userModel.getPhotosModel();

                    if (setAppointments) {
                        setAppointments = false;

                        // setAppointments dereferences the master, notes, photos and services
                        // models, so it runs only after they have been assigned just above.
                        setAppointments();
                    }
                }
            }
        });

        sharedReload = new ViewModelProvider(requireActivity()).get(SharedReload.class);
        sharedReload.getReloadModel().observe(getViewLifecycleOwner(), new Observer<ReloadModel>() {
            @Override
            public void onChanged(ReloadModel reloadModel) {
                if (reloadModel != null) {
                    mReloadModel = reloadModel;

                    // The reload only acts for non-migrated data, and only once the master model
                    // is known. Otherwise the request stays set.
                    if (mReloadModel.isReloadAppointmentsHistory()) {
                        if (mMasterModel != null && !mMasterModel.isDbMigrated()) {
                            // Reads with the current clientId, which is still 0 if setAppointments
                            // has not yet run.
                            appointments = SQLiteHelper.getInstance(context).getAppointmentsHistory(clientId);
                            appointments.sort(new Comparator<Appointment>() {
                                @Override
                                public int compare(Appointment appointment1, Appointment appointment2) {
                                    // Arguments are swapped for a descending order: timestamps
                                    // 100, 300 and 200 become 300, 200, 100.
                                    return Long.compare(appointment2.getTimestamp(), appointment1.getTimestamp());
                                }
                            });

                            appointmentAdapter.setAppointments(appointments);

                            // With no appointments, the remind text is made INVISIBLE rather than
                            // GONE, so it keeps its layout space while the empty message shows.
                            if (appointments.size() == 0) {
                                textViewNoAppointments.setVisibility(View.VISIBLE);
                                textViewRemindAboutAllAppointments.setVisibility(View.INVISIBLE);
                            } else {
                                textViewNoAppointments.setVisibility(View.GONE);
                                textViewRemindAboutAllAppointments.setVisibility(View.VISIBLE);
                            }

                            // Clearing the flag and publishing the model again re-enters this
                            // observer with the flag false, so the read does not repeat. Other
                            // observers of the shared model also see it as handled.
                            mReloadModel.setReloadAppointmentsHistory(false);
                            sharedReload.setReloadModel(mReloadModel);
                        }
                    }
                }
            }
        });

        appointmentAdapter.setOnNoteAppointmentsHistoryClickListener(new AppointmentAdapter.OnNoteAppointmentsHistoryClickListener() {
            @Override
            public void onNoteAppointmentsHistoryClick(int noteId, String monthYearNumber, String masterFirestoreId) {
                // Example: an accepted tap at 5,000 ms and another at 5,000 ms plus less than
                // TIME_BUTTON_CLICK_PREVENT returns here without updating the timestamp.
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                Bundle bundle = new Bundle();
                bundle.putInt("noteId", noteId);
                bundle.putString("monthYear", monthYearNumber);
                bundle.putString("masterFirestoreId", masterFirestoreId);
                // Marks this screen as where the note dialog was opened from, next to the note id,
                // month key and owner id taken from the row.
                bundle.putString("navigatedFrom", "AppointmentsHistoryFragment");

                try {
                    // The action id belongs to this destination. Checking that this fragment is
                    // current stops a second quick tap, or a tap during a transition, from calling
                    // navigate from another destination. If there is no current destination,
                    // requireNonNull throws and the catch below handles it.
                    if (Objects.requireNonNull(Navigation.findNavController(view).getCurrentDestination()).getId() ==
                            R.id.appointmentsHistoryFragment) {
                        Navigation.findNavController(view).navigate(R.id.action_appointmentsHistoryFragment_to_noteClientDialogFragment, bundle);
                    }
                } catch (NullPointerException e) {
                    Log.d("FS", "Navigation error: " + e.getMessage());

                    // ProcessPhoenix restarts the app process, so any navigation state failure
                    // here leads to a full app restart.
                    ProcessPhoenix.triggerRebirth(context);
                }
            }
        });

        appointmentAdapter.setOnCommentAppointmentsHistoryClickListener(new AppointmentAdapter.OnCommentAppointmentsHistoryClickListener() {
            @Override
            public void onCommentAppointmentsHistoryClickListener(String comment) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                startAlertDialogComment(comment);
            }
        });

        appointmentAdapter.setOnPhotoAppointmentsHistoryClickListener(new AppointmentAdapter.OnPhotoAppointmentsHistoryClickListener() {
            @Override
            public void onPhotoAppointmentsHistoryClick(List<Photo> photos) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // The photo dialog action takes no bundle. The photos, and a start position of 0
                // for the first photo, travel only in the shared reload model, which is published
                // before navigating.
                mReloadModel.setPhotos(photos);
                mReloadModel.setSelectedPhotoPosition(0);
                sharedReload.setReloadModel(mReloadModel);

                try {
                    if (Objects.requireNonNull(Navigation.findNavController(view).getCurrentDestination()).getId() ==
                            R.id.appointmentsHistoryFragment) {
                        Navigation.findNavController(view).navigate(R.id.action_appointmentsHistoryFragment_to_photoDialogFragment);
                    }
                } catch (NullPointerException e) {
                    Log.d("FS", "Navigation error: " + e.getMessage());

                    ProcessPhoenix.triggerRebirth(context);
                }
            }
        });

        textViewRemindAboutAllAppointments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // A null master model and a master model that is still loading both show the same
                // loading toast. Only a loaded model with an active subscription opens the
                // reminder dialog; otherwise the user is sent to subscriptions.
                if (mMasterModel != null) {
                    if (!mMasterModel.isLoading()) {
                        if (mMasterModel.isSubsActive()) {
                            sendRemind();
                        } else {
                            navigateToSubscriptions();
                        }
                    } else {
                        Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                }
            }
        });

        return view;
    }

    /**
     * Precondition: the master, notes, photos and services models are non-null. The only caller is
     * the user model observer, after it assigns them. In migrated mode the history is built in
     * memory from month notes, photos and services; otherwise it is read from SQLite.
     */
    private void setAppointments() {
        if (getArguments() != null) {
            // Without arguments, clientId keeps its previous value, 0 on first use.
            clientId = AppointmentsHistoryFragmentArgs.fromBundle(getArguments()).getClientIdArg();
        }
        // For a clientId that is 0 or negative, nothing is loaded and neither text view changes,
        // so both keep their layout defaults.
        if (clientId > 0) {

            if (mMasterModel.isDbMigrated()) {
                appointments = MigratedHelper.getAppointmentsHistory(
                        clientId,
                        mNotesModel.getMonthNotesMigrated(),
                        mPhotosModel.getPhotosMigrated().getPhotos(),
                        mServicesModel.getServicesMigrated().getSelectedServices(),
                        mServicesModel.getServicesMigrated().getServices());
            } else {
                appointments = SQLiteHelper.getInstance(context).getAppointmentsHistory(clientId);
            }
            // Newest first, the same order the reload observer uses.
            appointments.sort(new Comparator<Appointment>() {
                @Override
                public int compare(Appointment appointment1, Appointment appointment2) {
                    return Long.compare(appointment2.getTimestamp(), appointment1.getTimestamp());
                }
            });

            appointmentAdapter.setAppointments(appointments);

            if (appointments.size() == 0) {
                textViewNoAppointments.setVisibility(View.VISIBLE);
                textViewRemindAboutAllAppointments.setVisibility(View.INVISIBLE);
            } else {
                textViewNoAppointments.setVisibility(View.GONE);
                textViewRemindAboutAllAppointments.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startAlertDialogComment(String comment) {
        AlertDialog.Builder alertDialogComment = new AlertDialog.Builder(context);

        // Inflated with a null root because an AlertDialog supplies its own parent once setView is
        // called.
        View view = getLayoutInflater().inflate(R.layout.dialog_comment, null);

        TextView textViewComment;
        textViewComment = view.findViewById(R.id.textViewComment);

        textViewComment.setText(comment);

        alertDialogComment.setView(view);

        this.alertDialogComment = alertDialogComment.create();
        // A transparent window background lets the layout's own background and shape show instead
        // of the default dialog frame. getWindow is non-null once create has run.
        Objects.requireNonNull(this.alertDialogComment.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);

        this.alertDialogComment.show();
    }

    /**
     * Builds and shows a dialog of channel icons. It loads the client profile from the same source
     * as the list, then builds one message that lists the appointments after the start of today.
     * The message and profile are captured by each icon's listener, so they stay fixed while the
     * dialog is open.
     */
    private void sendRemind() {
        AlertDialog.Builder alertDialogAnyRemind = new AlertDialog.Builder(context);

        View view = getLayoutInflater().inflate(R.layout.dialog_remind_about_all_appointments, null);

        ImageFilterView imageFilterViewViber, imageFilterViewTelegram, imageFilterViewFacebook,
                imageFilterViewInstagram, imageFilterViewWhatsApp, imageFilterViewSMS;

        imageFilterViewViber = view.findViewById(R.id.imageFilterViewViber);
        imageFilterViewTelegram = view.findViewById(R.id.imageFilterViewTelegram);
        imageFilterViewFacebook = view.findViewById(R.id.imageFilterViewFacebook);
        imageFilterViewInstagram = view.findViewById(R.id.imageFilterViewInstagram);
        imageFilterViewWhatsApp = view.findViewById(R.id.imageFilterViewWhatsApp);
        imageFilterViewSMS = view.findViewById(R.id.imageFilterViewSMS);

        ClientProfile clientProfile;

        // clientId is known to be positive here, since the remind text only becomes visible after
        // setAppointments has loaded a non-empty list.
        if (mMasterModel.isDbMigrated()) {
            clientProfile = MigratedHelper.getClientProfile(
                    clientId,
                    mClientsModel.getClientsMigrated().getClients(),
                    mClientsModel.getClientsMigrated().getGroups(),
                    mNotesModel.getMonthNotesMigrated());
        } else {
            clientProfile = SQLiteHelper.getInstance(context).getClientProfile(clientId);
        }

        // An empty phone number dims the three phone-based channels to 20% opacity. Dimming is
        // only visual: listeners are attached to every icon whatever its alpha.
        if (clientProfile.getClient().getPhoneNumber().length() == 0) {
            imageFilterViewViber.setAlpha(0.2F);
            imageFilterViewWhatsApp.setAlpha(0.2F);
            imageFilterViewSMS.setAlpha(0.2F);
        } else {
            imageFilterViewViber.setAlpha(1.0F);
            imageFilterViewWhatsApp.setAlpha(1.0F);
            imageFilterViewSMS.setAlpha(1.0F);
        }

        if (clientProfile.getClient().getTelegram().length() == 0) {
            imageFilterViewTelegram.setAlpha(0.2F);
        } else {
            imageFilterViewTelegram.setAlpha(1.0F);
        }

        if (clientProfile.getClient().getFacebook().length() == 0) {
            imageFilterViewFacebook.setAlpha(0.2F);
        } else {
            imageFilterViewFacebook.setAlpha(1.0F);
        }

        if (clientProfile.getClient().getInstagram().length() == 0) {
            imageFilterViewInstagram.setAlpha(0.2F);
        } else {
            imageFilterViewInstagram.setAlpha(1.0F);
        }

        // Current time is passed in seconds, matching the appointment timestamps it is compared
        // with below.
        long timestamp = Utils.getStartOfDayFromTimestamp(System.currentTimeMillis() / 1000);

        // Sorts the shared list oldest first in place, so the reminder reads in date order.
        // Timestamps 300, 100 and 200 become 100, 200, 300.
        appointments.sort(new Comparator<Appointment>() {
            @Override
            public int compare(Appointment appointment1, Appointment appointment2) {
                return Long.compare(appointment1.getTimestamp(), appointment2.getTimestamp());
            }
        });

        StringBuilder appointmentsBuilder = new StringBuilder();
        for (int i = 0; i < appointments.size(); i++) {
            // The comparison is strict, so an appointment stamped exactly at the start of today is
            // left out. One stamped any later today is kept.
            if (appointments.get(i).getTimestamp() > timestamp) {
                appointmentsBuilder.append(Utils.getDateFromTimestamp(appointments.get(i).getTimestamp()));
                appointmentsBuilder.append(" ");
                appointmentsBuilder.append(context.getString(R.string.on));
                appointmentsBuilder.append(" ");
                appointmentsBuilder.append(appointments.get(i).getTime());
                // Each kept appointment adds one line of the form date, the localized word for
                // "on", then its time, ending in a newline. Two future appointments give two
                // lines.
                appointmentsBuilder.append("\n");
            }
        }
        String appointmentsInFuture = appointmentsBuilder.toString();

        // When no appointment qualifies, the message is only the greeting and a newline. The
        // listeners below refuse to send it in that case.
        String message = context.getString(R.string.remind_you_about_all_your_appointments) + "\n" + appointmentsInFuture;

        imageFilterViewViber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // These icon listeners use a fixed 200 ms threshold instead of
                // TIME_BUTTON_CLICK_PREVENT, and share the same timestamp field as the rest of the
                // screen.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200L) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // Checks the appointment lines, not the whole message, because the message is
                // never empty.
                if (appointmentsInFuture.length() > 0) {
                    Utils.startViber(clientProfile.getClient().getPhoneNumber(), message, context);
                } else {
                    Toast.makeText(context, context.getString(R.string.no_appointments_in_future), Toast.LENGTH_LONG)
                            .show();
                }
            }
        });

        imageFilterViewTelegram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200L) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                if (appointmentsInFuture.length() > 0) {
                    // Telegram receives both the phone number and the stored Telegram handle.
                    Utils.startTelegram(clientProfile.getClient().getPhoneNumber(), clientProfile.getClient().getTelegram(),
                            message, context);
                } else {
                    Toast.makeText(context, context.getString(R.string.no_appointments_in_future), Toast.LENGTH_LONG)
                            .show();
                }
            }
        });

        imageFilterViewFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200L) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                if (appointmentsInFuture.length() > 0) {
                    Utils.startFacebook(clientProfile.getClient().getFacebook(), message, context);
                } else {
                    Toast.makeText(context, context.getString(R.string.no_appointments_in_future), Toast.LENGTH_LONG)
                            .show();
                }
            }
        });

        imageFilterViewInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200L) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                if (appointmentsInFuture.length() > 0) {
                    Utils.startInstagram(clientProfile.getClient().getInstagram(), message, context);
                } else {
                    Toast.makeText(context, context.getString(R.string.no_appointments_in_future), Toast.LENGTH_LONG)
                            .show();
                }
            }
        });

        imageFilterViewWhatsApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200L) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                if (appointmentsInFuture.length() > 0) {
                    // WhatsApp and SMS also check for an empty phone number inside their helpers
                    // and show a toast if it is empty.
                    sendWhatsAppRemind(clientProfile.getClient().getPhoneNumber(), message);
                } else {
                    Toast.makeText(context, context.getString(R.string.no_appointments_in_future), Toast.LENGTH_LONG)
                            .show();
                }
            }
        });

        imageFilterViewSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200L) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                if (appointmentsInFuture.length() > 0) {
                    sendSMSRemind(clientProfile.getClient().getPhoneNumber(), message);
                } else {
                    Toast.makeText(context, context.getString(R.string.no_appointments_in_future), Toast.LENGTH_LONG)
                            .show();
                }
            }
        });

        alertDialogAnyRemind.setView(view);

        // The built dialog replaces any earlier reminder dialog kept in the field.
        this.alertDialogAnyRemind = alertDialogAnyRemind.create();
        Objects.requireNonNull(this.alertDialogAnyRemind.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);

        this.alertDialogAnyRemind.show();
    }

    /**
     * Opens a WhatsApp chat with the reminder prefilled. A stored preference chooses between the
     * standard app and the business app. If the chosen app is not found, it retries with looser
     * package settings before reporting an error.
     */
    private void sendWhatsAppRemind(String clientPhoneNumber, String reminder) {
        String toNumber = clientPhoneNumber;
        String text = reminder;

        // Only the text is percent-encoded; the phone number goes in as stored. For example, a
        // text of "Hi there" becomes "Hi%20there" after text=.
        String url = "https://api.whatsapp.com/send?phone="
                +
                toNumber
                +
                "&text="
                +
                Uri.encode(text);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));

        // A true preference value selects the business package; false or a missing value selects
        // the standard package.
        if (sharedPreferencesWhatsAppRemindersTemplate.getBoolean("sp_whatsapp_reminders_template_version", false)) {
            intent.setPackage("com.whatsapp.w4b");
        } else {
            intent.setPackage("com.whatsapp");
        }

        // The intent is built before this check, but it is only started when a phone number is
        // present.
        if (toNumber.length() > 0) {
            if (sharedPreferencesWhatsAppRemindersTemplate.getBoolean("sp_whatsapp_reminders_template_version", false)) {
                if (Utils.isAppInstalled("com.whatsapp.w4b", context)) {
                    // When the package is reported installed, the activity starts with no catch,
                    // so a failure here is not turned into a toast.
                    context.startActivity(intent);
                } else {
                    try {
                        // Fallback order: first the chosen package, then an empty package string,
                        // then no package. Only after all three throw does the not-installed toast
                        // appear.
                        context.startActivity(intent);
                    } catch (Exception exception1) {
                        try {
                            intent.setPackage("");
                            context.startActivity(intent);
                        } catch (Exception exception2) {
                            try {
                                intent.setPackage(null);
                                context.startActivity(intent);
                            } catch (Exception exception3) {
                                Toast.makeText(getContext(),
                                        context.getString(R.string.error_toast_whatsapp_business_not_installed),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            } else {
                if (Utils.isAppInstalled("com.whatsapp", context)) {
                    context.startActivity(intent);
                } else {
                    try {
                        context.startActivity(intent);
                    } catch (Exception exception1) {
                        try {
                            intent.setPackage("");
                            context.startActivity(intent);
                        } catch (Exception exception2) {
                            try {
                                intent.setPackage(null);
                                context.startActivity(intent);
                            } catch (Exception exception3) {
                                Toast.makeText(getContext(),
                                        context.getString(R.string.error_toast_whatsapp_messenger_not_installed),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        } else {
            Toast.makeText(getContext(), context.getString(R.string.error_toast_no_phone_number),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void sendSMSRemind(String clientPhoneNumber, String reminder) {
        String toNumber = clientPhoneNumber;

        // Uri.fromParts builds an sms: URI with the number as the scheme-specific part and no
        // fragment. The body travels in the sms_body extra.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", toNumber, null));
        intent.putExtra("sms_body", reminder);

        // An empty number shows a toast instead of opening the messaging app.
        if (toNumber.length() > 0) {
            context.startActivity(intent);
        } else {
            Toast.makeText(getContext(), getString(R.string.error_toast_no_phone_number),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Navigates after a 150 ms delay in both branches. Enter, exit and pop animations are added
     * only when the animation preference is true, which is the default. The navigation runs only
     * while the current destination is appointmentsHistoryFragment, because the action belongs to
     * it. From any other destination the posted task does nothing.
     */
    private void navigateToSubscriptions() {
        if (sharedPreferencesAnimateFragments.getBoolean("sp_animate_fragments", true)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The delay can outlast this view. Once getView is null, the task quits before
                    // using the view field or the NavController.
                    if (getView() == null) {
                        return;
                    }
                    try {
                        if (Objects.requireNonNull(Navigation.findNavController(view).getCurrentDestination()).getId() ==
                                R.id.appointmentsHistoryFragment) {
                            Navigation.findNavController(view).navigate(
                                    R.id.action_appointmentsHistoryFragment_to_subscriptionsFragment, null,
                                    new NavOptions.Builder()
                                            .setEnterAnim(R.anim.enter_anim)
                                            .setExitAnim(R.anim.exit_anim)
                                            .setPopEnterAnim(R.anim.popup_enter_anim)
                                            .setPopExitAnim(R.anim.popup_exit_anim)
                                            .build());
                        }
                    } catch (NullPointerException e) {
                        Log.d("FS", "Navigation error: " + e.getMessage());
                    }
                }
            }, Utils.FRAGMENT_NAVIGATION_DELAY);
        } else {
            // Same navigation as above but with empty NavOptions, so no animations are applied.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getView() == null) {
                        return;
                    }
                    try {
                        if (Objects.requireNonNull(Navigation.findNavController(view).getCurrentDestination()).getId() ==
                                R.id.appointmentsHistoryFragment) {
                            Navigation.findNavController(view).navigate(
                                    R.id.action_appointmentsHistoryFragment_to_subscriptionsFragment, null,
                                    new NavOptions.Builder()
                                            .build());
                        }
                    } catch (NullPointerException e) {
                        // Unlike the note and photo handlers, a failure here is only logged and
                        // the process is not restarted.
                        Log.d("FS", "Navigation error: " + e.getMessage());
                    }
                }
            }, Utils.FRAGMENT_NAVIGATION_DELAY);
        }
    }
}
