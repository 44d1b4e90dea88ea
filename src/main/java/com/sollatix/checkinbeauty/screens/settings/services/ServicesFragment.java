/*
 * Shows the master's services in a vertical list sorted by name, ignoring case, and lets the user
 * open the create and edit dialogs or delete a service. The list comes from one of two sources,
 * chosen by the master model's migrated flag: the migrated services held in the shared user model,
 * or the local SQLite table. Two activity-scoped view models drive it. SharedUser fills the list
 * once every sub-model has finished loading, and SharedReload re-reads the list when its services
 * flag is set, then clears that flag. Deleting a service goes through a confirm dialog, then
 * through either a Firestore transaction (network required) or a SQLite delete followed by a
 * delayed refresh. One shared click timestamp throttles every click handler in the fragment.
 */
package com.sollatix.checkinbeauty.screens.settings.services;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Transaction;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.migrated.MigratedHelper;
import com.sollatix.checkinbeauty.migrated.model.SelectedServiceMigrated;
import com.sollatix.checkinbeauty.migrated.model.ServicesMigrated;
import com.sollatix.checkinbeauty.migrated.shared.ServicesModel;
import com.sollatix.checkinbeauty.models.Service;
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

public class ServicesFragment extends Fragment {

    private Context context;
    private SQLiteDatabase sqLiteDatabase;
    private RecyclerView recyclerViewServices;
    private TextView textViewCreateService;
    private EditServicesAdapter editServicesAdapter;
    private FirebaseFirestore firebaseFirestore;
    /**
     * The working list handed to the adapter. Each refresh replaces it with a newly read list
     * rather than changing it, so the adapter always gets the current reference through
     * setServices.
     */
    private List<Service> services;
    /**
     * Holds the pending "show progress" callback so hideLoading can cancel it before it fires.
     */
    private Handler handlerCircleLoading;
    private android.app.AlertDialog alertDialogCreateService;
    private androidx.appcompat.app.AlertDialog alertDialogProgressCircle;
    private SharedPreferences sharedPreferencesFinance;
    private SharedPreferences sharedPreferencesOnline;
    /**
     * Overwritten from the finance preferences in onCreateView, before the adapter is built with
     * it. A later change to the preference is picked up only when the view is recreated.
     */
    private String currency = "USD";
    private SharedUser sharedUser;
    private MasterModel mMasterModel;
    private ReloadModel mReloadModel;
    private SharedReload sharedReload;
    /**
     * Shared by every click handler here. Because of this, a tap on one button also blocks a tap
     * on any other button within the throttle window.
     */
    private long timeButtonClick = 0;
    private android.app.AlertDialog alertDialogConfirmDeleteService;
    private ServicesModel mServicesModel;
    private View view;

    private String serviceTime = "00:00";

    private int startPickerServiceHours = 0;
    private int startPickerServiceMinutes = 0;

    public ServicesFragment() {
        // Starts empty so the adapter built in onCreateView has a non-null list before any data
        // arrives.
        services = new ArrayList<>();
    }

/////////////////////////////////////////////////////////////////////////////////////////////////////////////
//  ONCREATEVIEW, SET SERVICES
/////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.view = inflater.inflate(R.layout.fragment_services, container, false);

        context = inflater.getContext();
        sqLiteDatabase = SQLiteHelper.getInstance(context).getWritableDatabase();
        firebaseFirestore = FirebaseFirestore.getInstance();
        sharedPreferencesOnline = context.getSharedPreferences("shared_preferences_online", Context.MODE_PRIVATE);
        sharedPreferencesFinance = context.getSharedPreferences("shared_preferences_finance", Context.MODE_PRIVATE);
        currency = sharedPreferencesFinance.getString("sp_finance_currency", "USD");
        // Created once and reused by showLoading and hideLoading for every delete transaction.
        alertDialogProgressCircle = Utils.createProgressCircle(context);

        textViewCreateService = view.findViewById(R.id.textViewCreateService);
        recyclerViewServices = view.findViewById(R.id.recyclerViewServices);
        recyclerViewServices.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        editServicesAdapter = new EditServicesAdapter(services, currency);
        recyclerViewServices.setAdapter(editServicesAdapter);

        // Scoping the view model to the activity shares one SharedUser with the other screens.
        // Observing with the view lifecycle owner stops callbacks once this view is destroyed.
        sharedUser = new ViewModelProvider(requireActivity()).get(SharedUser.class);
        sharedUser.getUserModel().observe(getViewLifecycleOwner(), new Observer<UserModel>() {
            @Override
            public void onChanged(UserModel userModel) {
                if (userModel != null) {
                    // These are cached for the reload observer and the delete handler. setServices
                    // and the confirm handler call mMasterModel directly, so they rely on this
                    // assignment having run first.
                    mMasterModel = userModel.getMasterModel();
                    mServicesModel = userModel.getServicesModel();

                    if (!userModel.getMasterModel().isLoading() &&
                            !userModel.getNotesModel().isLoading() &&
                            !userModel.getClientsModel().isLoading() &&
                            !userModel.getServicesModel().isLoading() &&
                            !userModel.getPhotosModel().isLoading() &&
                            !userModel.getFinanceModel().isLoading() &&
                            !userModel.getSaloonModel().isLoading() &&
                            !userModel.getSaloonMastersModel().isLoading()) {
                    }

                    // The list is filled only when all eight sub-models have stopped loading and
                    // the seven other than the master model report no error. While any of them is
                    // still loading, the adapter keeps its previous list.
                    if (!userModel.getMasterModel().isLoading() &&
                            !userModel.getNotesModel().isLoading() &&
                            !userModel.getClientsModel().isLoading() &&
                            !userModel.getServicesModel().isLoading() &&
                            !userModel.getPhotosModel().isLoading() &&
                            !userModel.getFinanceModel().isLoading() &&
                            !userModel.getSaloonModel().isLoading() &&
                            !userModel.getSaloonMastersModel().isLoading() &&
                            !userModel.getNotesModel().isError() &&
                            !userModel.getClientsModel().isError() &&
                            !userModel.getServicesModel().isError() &&
                            !userModel.getPhotosModel().isError() &&
                            !userModel.getFinanceModel().isError() &&
                            !userModel.getSaloonModel().isError() &&
                            !userModel.getSaloonMastersModel().isError()) {
                        setServices();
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
                    // Other screens set this flag to ask for a fresh read. If the user model has
                    // not arrived yet, mMasterModel is null and the SQLite branch is taken.
                    if (mReloadModel.isReloadServices()) {
                        // A reload reads the migrated services for a migrated master, otherwise
                        // the SQLite table.
                        if (mMasterModel != null && mMasterModel.isDbMigrated()) {
                            services = MigratedHelper.getServiceList(mServicesModel.getServicesMigrated().getServices());
                        } else {
                            services = SQLiteHelper.getInstance(context).getServiceList();
                        }
                        // Sorts in place by name, ignoring case. For example, "brows", "Haircut",
                        // "nails" keep that order, whereas a plain compareTo would put "Haircut"
                        // first.
                        services.sort(new Comparator<Service>() {
                            @Override
                            public int compare(Service service, Service t1) {
                                return service.getName().compareToIgnoreCase(t1.getName());
                            }
                        });
                        editServicesAdapter.setServices(services);
                        // The flag is cleared before the model is pushed back. That way, when the
                        // updated model is delivered to observers again, it does not trigger
                        // another reload.
                        mReloadModel.setReloadServices(false);
                        sharedReload.setReloadModel(mReloadModel);
                    }
                }

            }
        });

        textViewCreateService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores a tap that comes within Utils.TIME_BUTTON_CLICK_PREVENT ms of the last
                // accepted one. elapsedRealtime is monotonic, so changing the wall clock cannot
                // break the throttle. A rejected tap does not move the timestamp, so the window is
                // always measured from the last accepted tap.
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                try {
                    // The action is defined from servicesFragment. Navigating only while that
                    // destination is current means a second tap, made after the dialog is already
                    // the current destination, does nothing instead of firing the action from the
                    // wrong place.
                    if (Objects.requireNonNull(Navigation.findNavController(view).getCurrentDestination()).getId() == R.id.servicesFragment) {
                        Navigation.findNavController(view).navigate(R.id.action_servicesFragment_to_createServiceDialogFragment);
                    }
                } catch (NullPointerException e) {
                    Log.d("FS", "Navigation error: " + e.getMessage());
                    ProcessPhoenix.triggerRebirth(context);
                }
            }
        });

        editServicesAdapter.setOnRemoveServiceClickListener(new EditServicesAdapter.OnRemoveServiceClickListener() {
            @Override
            public void onRemoveServiceClick(int serviceId, int position) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                // The adapter supplies both the service id, used for the delete, and the row
                // position, used for the immediate local removal.
                startAlertConfirmDeleteService(serviceId, position);
            }
        });

        editServicesAdapter.setOnEditServiceClickListener(new EditServicesAdapter.OnEditServiceClickListener() {
            @Override
            public void onEditServiceClick(int serviceId, int position) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                Bundle bundle = new Bundle();
                // The edit dialog receives the service to open under the "serviceId" key.
                bundle.putInt("serviceId", serviceId);

                try {
                    if (Objects.requireNonNull(Navigation.findNavController(view).getCurrentDestination()).getId() == R.id.servicesFragment) {
                        Navigation.findNavController(view).navigate(R.id.action_servicesFragment_to_editServiceDialogFragment, bundle);
                    }
                } catch (NullPointerException e) {
                    Log.d("FS", "Navigation error: " + e.getMessage());
                    ProcessPhoenix.triggerRebirth(context);
                }
            }
        });

        return view;
    }

    /**
     * Called only from the user observer after mMasterModel and mServicesModel are set. The sort
     * changes the list it reads in place before handing it to the adapter.
     */
    private void setServices() {
        if (mMasterModel.isDbMigrated()) {
            services = MigratedHelper.getServiceList(mServicesModel.getServicesMigrated().getServices());
        } else {
            services = SQLiteHelper.getInstance(context).getServiceList();
        }

        services.sort(new Comparator<Service>() {
            @Override
            public int compare(Service service, Service t1) {
                return service.getName().compareToIgnoreCase(t1.getName());
            }
        });
        editServicesAdapter.setServices(services);
    }


/////////////////////////////////////////////////////////////////////////////////////////////////////////////
//  START ALERT CONFIRM DELETE SERVICE
/////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private void startAlertConfirmDeleteService(int serviceId, int position) {

        // A new dialog is built on every call and stored in the field, so that the No and Yes
        // handlers and the Firestore callbacks dismiss this instance.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);

        View view = getLayoutInflater().inflate(R.layout.dialog_confirm, null);

        TextView textViewConfirmQuestion = view.findViewById(R.id.textViewConfirmQuestion);
        AppCompatButton appCompatButtonNo = view.findViewById(R.id.appCompatButtonNo);
        AppCompatButton appCompatButtonYes = view.findViewById(R.id.appCompatButtonYes);

        textViewConfirmQuestion.setText(context.getString(R.string.dialog_confirm_delete_service));

        builder.setView(view);

        alertDialogConfirmDeleteService = builder.create();
        // Making the window background transparent lets the dialog_confirm layout's own background
        // shape show. requireNonNull throws if the dialog has no window.
        Objects.requireNonNull(alertDialogConfirmDeleteService.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogConfirmDeleteService.show();

        appCompatButtonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogConfirmDeleteService.dismiss();
            }
        });

        appCompatButtonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // On the migrated path the delete needs a network connection. Without one, only a
                // toast is shown and the dialog stays open.
                if (mMasterModel.isDbMigrated()) {
                    if (Utils.isNetworkAvailable(context)) {
                        showLoading();

                        // One document under the master holds both the "services" and the
                        // "selectedServices" arrays, so one transaction can update both.
                        final DocumentReference documentReferenceServices = firebaseFirestore.collection("masters").document(mMasterModel.getId()).collection("database").document("services");

                        // Firestore may run apply more than once if the document changes during
                        // the transaction. For that reason, the body only reads the document and
                        // queues updates on the transaction.
                        firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                            @Override
                            public Void apply(@NonNull Transaction transaction) throws FirebaseFirestoreException {
                                DocumentSnapshot documentSnapshot = transaction.get(documentReferenceServices);
                                ServicesMigrated servicesMigrated = documentSnapshot.toObject(ServicesMigrated.class);

                                // When the document does not exist, toObject returns null. Nothing
                                // is written, and the transaction still reports success.
                                if (servicesMigrated != null) {
                                    for (int i = 0; i < servicesMigrated.getServices().size(); i++) {
                                        // The matching element and all selected entries whose getB
                                        // equals serviceId are removed together, so no selection
                                        // is left pointing at the deleted service.
                                        if (servicesMigrated.getServices().get(i).getA() == serviceId) {
                                            List<SelectedServiceMigrated> selectedServiceMigrateds = new ArrayList<>();
                                            for (int k = 0; k < servicesMigrated.getSelectedServices().size(); k++) {
                                                if (servicesMigrated.getSelectedServices().get(k).getB() == serviceId) {
                                                    selectedServiceMigrateds.add(servicesMigrated.getSelectedServices().get(k));
                                                }
                                            }
                                            // arrayRemove deletes stored elements that are equal
                                            // to the values given. That is why the exact objects
                                            // read in this transaction are passed back. toArray
                                            // spreads the collected selections as separate values.
                                            transaction.update(documentReferenceServices,
                                                    "services", FieldValue.arrayRemove(servicesMigrated.getServices().get(i)),
                                                    "selectedServices", FieldValue.arrayRemove(selectedServiceMigrateds.toArray()));
                                        }
                                    }
                                }
                                return null;
                            }
                        }).addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void unused) {
                                Log.d("FS", "Transaction success!");
                                hideLoading();
                                // The dialog is dismissed only on success. On failure it stays
                                // open, so the user can tap Yes again.
                                alertDialogConfirmDeleteService.dismiss();
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Log.d("FS", "Transaction failure.", e);
                                hideLoading();
                                Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
                            }
                        });
                    } else {
                        Toast.makeText(context, context.getString(R.string.toast_error_please_turn_on_internet), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // The local path needs no network. If deleteService returns false, nothing
                    // changes and the dialog stays open.
                    boolean isDeleted = SQLiteHelper.getInstance(context).deleteService(sqLiteDatabase, serviceId);
                    if (isDeleted) {
                        // Removing the row by position gives immediate feedback. After 500 ms, the
                        // delayed task replaces the whole list with a fresh, sorted read from
                        // SQLite.
                        editServicesAdapter.remove(position);

                        // A Handler created without arguments binds to the current thread's
                        // looper, which is the main thread inside this click handler. The delayed
                        // task can therefore update the adapter.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                services = SQLiteHelper.getInstance(context).getServiceList();
                                services.sort(new Comparator<Service>() {
                                    @Override
                                    public int compare(Service service, Service t1) {
                                        return service.getName().compareToIgnoreCase(t1.getName());
                                    }
                                });
                                editServicesAdapter.setServices(services);

                                if (mMasterModel != null) {
                                    // The new list is uploaded only when the master is authorized,
                                    // has a non-empty id, has an active subscription and is
                                    // online, and when the services online preference is on (it
                                    // defaults to false).
                                    if (mMasterModel.isAuth() &&
                                            mMasterModel.getId().length() > 0 &&
                                            mMasterModel.isSubsActive() &&
                                            mMasterModel.isOnline() &&
                                            sharedPreferencesOnline.getBoolean("sp_online_services", false)) {
                                        Utils.saveServicesOnline(firebaseFirestore, services, mMasterModel.getId(), currency);
                                    }
                                }
                            }
                        }, 500);

                        // Dismissed right away, before the delayed refresh and upload run.
                        alertDialogConfirmDeleteService.dismiss();
                    }
                }
            }
        });
    }

/////////////////////////////////////////////////////////////////////////////////////////////////////////////
//  SHOW, HIDE LOADING
/////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private void showLoading() {
        // Delaying the show by Utils.QUERY_LOADING_DELAY means a transaction that finishes sooner
        // never flashes the circle. Each call replaces the handler reference, so hideLoading
        // cancels only the callback from the latest call.
        handlerCircleLoading = new Handler();
        handlerCircleLoading.postDelayed(new Runnable() {
            @Override
            public void run() {
                alertDialogProgressCircle.show();
            }
        }, Utils.QUERY_LOADING_DELAY);
    }

    private void hideLoading() {
        if (handlerCircleLoading != null) {
            // Cancels the pending show if it has not fired yet. The dismiss below covers the case
            // where the circle is already visible.
            handlerCircleLoading.removeCallbacksAndMessages(null);
        }
        if (alertDialogProgressCircle != null) {
            alertDialogProgressCircle.dismiss();
        }
    }
}
