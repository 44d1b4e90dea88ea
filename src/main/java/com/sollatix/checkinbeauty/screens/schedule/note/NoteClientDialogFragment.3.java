package com.sollatix.checkinbeauty.screens.schedule.note;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.sollatix.checkinbeauty.MainActivity;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.migrated.MigratedHelper;
import com.sollatix.checkinbeauty.migrated.model.ClientsMigrated;
import com.sollatix.checkinbeauty.migrated.model.MonthNotesMigrated;
import com.sollatix.checkinbeauty.migrated.model.NoteMigrated;
import com.sollatix.checkinbeauty.migrated.model.SaloonMasterClients;
import com.sollatix.checkinbeauty.migrated.shared.ClientsModel;
import com.sollatix.checkinbeauty.migrated.shared.NotesModel;
import com.sollatix.checkinbeauty.migrated.shared.PhotosModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersEntityModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersModel;
import com.sollatix.checkinbeauty.migrated.shared.ServicesModel;
import com.sollatix.checkinbeauty.models.Note;
import com.sollatix.checkinbeauty.models.Photo;
import com.sollatix.checkinbeauty.models.Service;
import com.sollatix.checkinbeauty.screens.schedule.AddServicesAdapter;
import com.sollatix.checkinbeauty.screens.schedule.SelectedServiceAdapter;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.ReloadModel;
import com.sollatix.checkinbeauty.shared.SharedReload;
import com.sollatix.checkinbeauty.shared.SharedSaloonMastersEntity;
import com.sollatix.checkinbeauty.sqlite.SQLiteHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Dialog that shows one client note. Data comes from the migrated shared models when the database
 * has been migrated, otherwise from SQLite.
 */
public class NoteClientDialogFragment extends DialogFragment {
    private Context context;
    private AppCompatButton appCompatButtonOk;
    private LinearLayoutCompat linearLayoutCompatServiceTime;
    private TextView textViewDate, textViewTime, textViewIncome, textViewTips, textViewExpenses, textViewPersonalEvent,
            textViewServiceTime, textViewAddPhoto;
    private AppCompatEditText appCompatEditTextNoteComment;
    private ProgressBar progressBarLoading;
    private ImageFilterView imageFilterViewTransferNote, imageFilterViewDeleteNote, imageFilterViewRemoveClient,
            imageFilterViewOnline;
    private SelectedServiceAdapter selectedServiceAdapter;
    private NotePhotoAdapter notePhotoAdapter;
    private AddServicesAdapter addServicesAdapterEditText;
    private AddServicesAdapter addServicesAdapter;
    private SharedSaloonMastersEntity sharedSaloonMastersEntity;
    private SharedReload sharedReload;
    private SharedPreferences sharedPreferencesMaster, sharedPreferencesSMSRemindersTemplate,
            sharedPreferencesWhatsAppRemindersTemplate;
    private MasterModel mMasterModel;
    private SaloonMastersEntityModel mSaloonMastersEntityModel;
    private SaloonMastersModel mSaloonMastersModel;
    private ReloadModel mReloadModel;
    private NotesModel mNotesModel;
    private ClientsModel mClientsModel;
    private ServicesModel mServicesModel;
    private PhotosModel mPhotosModel;
    private long timestamp = 0;
    private int noteId = 0, income = 0, tips = 0, expenses = 0, personalEvent = 0,
            startPickerHours = 10, startPickerMinutes = 0, startPickerServiceHours = 0, startPickerServiceMinutes = 0,
            storagePhotoCount = 0, reads = 0, savedIncome = 0;
    /**
     * noteError marks a note that could not be loaded. setReloadModel set to true skips the ad
     * flag on dismiss.
     */
    private boolean savedOnlineState = false, setReloadModel = false, setNote = true, noteError = false;
    private List<Integer> selectedServicesIds = new ArrayList<>();
    private List<Service> selectedServices = new ArrayList<>(), services = new ArrayList<>();
    private String date = "", savedTime = "", selectedTime = "", noteDateRemindSMS = "", noteDateRemindWhatsApp = "",
            navigatedFrom = "", monthYear = "", masterFirestoreId = "", currency = "USD", serviceTime = "00:00";
    private List<NoteMigrated> notesMigrated = new ArrayList<>();
    private FirebaseFirestore firebaseFirestore;
    private Note note;

    @Override
    public void onResume() {
        super.onResume();
        // A dialog window does not fill the screen width by default, so it is widened here. Both
        // the dialog and its window must exist at this point.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Ads are re-enabled on dismiss only when the dialog did not ask for a data reload;
        // mReloadModel must be set by then.
        if (!setReloadModel) { // Если обновление данных не требуется
            mReloadModel.setShowAds(true); // Отображение рекламы
            sharedReload.setReloadModel(mReloadModel);
        }
    }

    @SuppressWarnings("unchecked")
    private void setNote() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            noteId = bundle.getInt("noteId");
            navigatedFrom = bundle.getString("navigatedFrom");
            savedOnlineState = bundle.getBoolean("onlineState");
            monthYear = bundle.getString("monthYear");
            masterFirestoreId = bundle.getString("masterFirestoreId");
            // Opened from photo storage or appointment history, the dialog only shows the note.
            // Transfer, delete, client removal, service time, personal event and online controls
            // are hidden.
            if (navigatedFrom.equals("StorageNotePhotoFragment") || navigatedFrom.equals("AppointmentsHistoryFragment")) {
                imageFilterViewTransferNote.setVisibility(View.GONE);
                imageFilterViewDeleteNote.setVisibility(View.GONE);
                imageFilterViewRemoveClient.setVisibility(View.GONE);
                linearLayoutCompatServiceTime.setVisibility(View.GONE);
                textViewPersonalEvent.setVisibility(View.GONE);
                imageFilterViewOnline.setVisibility(View.GONE);
            }
            if (mMasterModel.isDbMigrated()) { // Если база данных перенесена
                // Every migrated model is needed to build the note. If any is still null, the
                // dialog shows an error, hides OK, restarts the listeners and stops here without
                // filling the views.
                if (mNotesModel.getMonthNotesMigrated() == null || mClientsModel.getClientsMigrated() == null
                        || mServicesModel.getServicesMigrated() == null || mPhotosModel.getPhotosMigrated() == null) {
                    noteError = true;
                    textViewDate.setText(context.getString(R.string.note_data_error));
                    appCompatButtonOk.setVisibility(View.GONE);
                    ((MainActivity) requireActivity()).startMigratedListeners();
                    return;
                }
                List<MonthNotesMigrated> monthNotesMigrated = mNotesModel.getMonthNotesMigrated();
                // If several months share the id, the last match wins. If none matches,
                // notesMigrated keeps its previous list.
                for (int i = 0; i < monthNotesMigrated.size(); i++) { // Перебираем месяцы с заметками
                    if (monthNotesMigrated.get(i).getId().equals(monthYear)) {
                        notesMigrated = monthNotesMigrated.get(i).getNotes();
                    }
                }
                // A saloon id plus a non-empty masterFirestoreId means the note belongs to a
                // client of another master in the saloon. It is built from the saloon entity model
                // instead of the master's own clients.
                if (mMasterModel.getSaloonId() != null && mMasterModel.getSaloonId().length() > 0
                        && masterFirestoreId.length() > 0) { // Если у мастера есть помещение и он в нем работает
                    // Fewer client entries than saloon masters means some masters' clients have
                    // not been loaded yet. Only those masters are queried, then the note is built
                    // once they arrive.
                    if (mSaloonMastersEntityModel.getClients().size() < mSaloonMastersModel.getSaloonMasters().size()) { // Если требуется добавить новых мастеров
                        List<String> masterIds = new ArrayList<>();
                        for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) { // Перебираем локальные данные мастеров
                            boolean master = false;
                            for (int j = 0; j < mSaloonMastersEntityModel.getClients().size(); j++) { // Перебираем локальные данные клиентов
                                if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonMastersEntityModel.getClients().get(j).getMasterId())) {
                                    master = true; // Если этот мастер уже заносился в локальную модель
                                }
                            }
                            if (!master) { // Если требуется добавить мастера
                                masterIds.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());
                            }
                        }
                        showLoadingClients();
                        // The read counter starts at 1 for the query itself. One more is added per
                        // returned document, including documents skipped below. For example, 3
                        // documents add 4 to the stored total.
                        reads = 1;
                        firebaseFirestore.collectionGroup("database").whereIn("masterId", masterIds)
                                .whereEqualTo("type", "clients").get()
                                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                    @Override
                                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                        if (task.isSuccessful()) {
                                            if (!task.getResult().isEmpty()) {
                                                List<SaloonMasterClients> clients = new ArrayList<>();
                                                int i = 0;
                                                for (QueryDocumentSnapshot documentSnapshot : task.getResult()) {
                                                    ClientsMigrated clientsMigrated = documentSnapshot.toObject(ClientsMigrated.class);
                                                    // Documents without a master id, clients or groups
                                                    // are left out of the entity model but still counted
                                                    // in i.
                                                    if (clientsMigrated.getMasterId() != null && clientsMigrated.getClients() != null
                                                            && clientsMigrated.getGroups() != null) {
                                                        String masterName = "";
                                                        for (int j = 0; j < mSaloonMastersModel.getSaloonMasters().size(); j++) {
                                                            if (mSaloonMastersModel.getSaloonMasters().get(j).getId().equals(clientsMigrated.getMasterId())) {
                                                                // If several saloon masters share an id, the last
                                                                // match wins. If none matches, the name stays empty.
                                                                masterName = mSaloonMastersModel.getSaloonMasters().get(j).getName();
                                                            }
                                                        }
                                                        clients.add(new SaloonMasterClients(clientsMigrated.getMasterId(), masterName,
                                                                clientsMigrated.getClients(), clientsMigrated.getGroups()));
                                                    }
                                                    i += 1;
                                                }
                                                // New masters are appended to the existing entries
                                                // and published through the shared entity. The next
                                                // opening then takes the synchronous branch for
                                                // them.
                                                List<SaloonMasterClients> clientsModel = mSaloonMastersEntityModel.getClients(); // Получаем список мастеров из локальной модели
                                                clientsModel.addAll(clients); // Заносим в список мастеров всех мастеров
                                                mSaloonMastersEntityModel.setClients(clientsModel); // Заносим в сущность список мастеров
                                                sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);
                                                note = MigratedHelper.getNoteClientAnotherMaster(noteId, mNotesModel.getMonthNotesMigrated(), monthYear,
                                                        mSaloonMastersEntityModel.getClients(), mServicesModel.getServicesMigrated().getServices(),
                                                        mServicesModel.getServicesMigrated().getSelectedServices(), mPhotosModel.getPhotosMigrated().getPhotos());
                                                setNote2(note);
                                                hideLoadingClients();
                                                // i counts every document in the result, not only
                                                // those added to clients. The sum is added to the
                                                // running total in sp_master_last_stat_reads.
                                                reads += i;
                                                int statReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", reads + statReads).apply();
                                            } else {
                                                hideLoadingClients();
                                                if (task.getException() != null) {
                                                    Log.d("FS", "load clients error: " + task.getException().getMessage());
                                                }
                                                Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            hideLoadingClients();
                                            if (task.getException() != null) {
                                                Log.d("FS", "load clients error: " + task.getException().getMessage());
                                            }
                                            Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                    } else { // Если мастера все есть в локальной модели
                        note = MigratedHelper.getNoteClientAnotherMaster(noteId, mNotesModel.getMonthNotesMigrated(), monthYear,
                                mSaloonMastersEntityModel.getClients(), mServicesModel.getServicesMigrated().getServices(),
                                mServicesModel.getServicesMigrated().getSelectedServices(), mPhotosModel.getPhotosMigrated().getPhotos());
                        setNote2(note);
                    }
                } else { // Заметка с клиентом самого мастера
                    note = MigratedHelper.getNoteClient(noteId, mNotesModel.getMonthNotesMigrated(), monthYear,
                            mClientsModel.getClientsMigrated().getClients(), mClientsModel.getClientsMigrated().getGroups(),
                            mServicesModel.getServicesMigrated().getServices(), mServicesModel.getServicesMigrated().getSelectedServices(),
                            mPhotosModel.getPhotosMigrated().getPhotos(), context);
                    setNote2(note);
                }
            } else {
                note = SQLiteHelper.getInstance(context).getNote(noteId);
                setNote2(note);
            }
        } else {
            // Without arguments there is no note id, so the dialog shows a date error and hides
            // OK.
            noteError = true;
            textViewDate.setText(context.getString(R.string.date_error));
            appCompatButtonOk.setVisibility(View.GONE);
        }
    }

    private void setNote2(Note note) {
        // Заносим данные заметки в представления
        if (savedOnlineState) {
            imageFilterViewOnline.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.baseline_note_online));
        } else {
            imageFilterViewOnline.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.baseline_note_offline));
        }
        timestamp = note.getTimestamp();
        date = note.getDate();
        String textViewText = Utils.getDateFromTimestamp(timestamp);
        textViewDate.setText(textViewText);
        savedTime = note.getTime();
        selectedTime = note.getTime();
        if (note.getTime() != null) { // Если время не null
            if (note.getTime().length() == 0) { // Если строка с данными времени заметки пустая, присваиваем по умолчанию
                savedTime = "00:00";
                selectedTime = "00:00";
            }
            // Time is expected as "HH:mm": characters 0-2 are hours and 3-5 are minutes. For
            // example, "09:45" gives 9 * 60 + 45 = 585 minutes, so the picker starts at 9 hours
            // and 45 minutes.
            int timeStartPicker = (Integer.parseInt(selectedTime.substring(0, 2)) * 60 + Integer.parseInt(selectedTime.substring(3, 5)));
            startPickerHours = timeStartPicker / 60;
            startPickerMinutes = timeStartPicker % 60;
            textViewTime.setText(selectedTime);
        } else {
            savedTime = "00:00";
            selectedTime = "00:00";
            int timeStartPicker = (Integer.parseInt("00:00".substring(0, 2)) * 60 + Integer.parseInt(selectedTime.substring(3, 5)));
            startPickerHours = timeStartPicker / 60;
            startPickerMinutes = timeStartPicker % 60;
            textViewTime.setText(selectedTime);
            appCompatButtonOk.setVisibility(View.INVISIBLE);
            Toast.makeText(context, context.getString(R.string.toast_error_note_time), Toast.LENGTH_LONG).show();
        }
        // Заносим данные клиента
        setClient(note.getClient());
        // Заносим данные услуг
        if (note.getServices() != null) { // Если список услуг не null
            // An empty service list leaves selectedServices as it was. It is initially empty, so
            // the ids below come out empty too.
            if (note.getServices().size() > 0) { // Если в списке услуг что то есть
                selectedServices.clear();
                selectedServices = note.getServices();
                // Сортировка списка выбранных услуг
                selectedServices.sort(new Comparator<Service>() {
                    @Override
                    public int compare(Service helper1, Service helper2) {
                        return ((helper1.getName()).compareToIgnoreCase(helper2.getName()));
                    }
                });
                selectedServiceAdapter.setServices(selectedServices); // Список выбранных услуг для заметки
            }
        } else {
            // Without a service list the note cannot be saved, so OK is made invisible.
            appCompatButtonOk.setVisibility(View.INVISIBLE);
            Toast.makeText(context, context.getString(R.string.toast_error_services), Toast.LENGTH_LONG).show();
        }
        selectedServicesIds.clear();
        for (int i = 0; i < selectedServices.size(); i++) { // Перебираем список услуг заметки
            selectedServicesIds.add(selectedServices.get(i).getId());
        }
        // Время услуги
        serviceTime = note.getServiceTime();
        if (serviceTime != null) { // Если время не null
            if (serviceTime.length() == 0) { // Если строка с данными времени услуги пустая, присваиваем по умолчанию
                serviceTime = "00:00";
            }
        } else {
            serviceTime = "00:00";
        }
        // Service duration uses the same "HH:mm" layout. For example, "01:30" gives 90 minutes,
        // which is 1 hour and 30 minutes on the picker.
        int timeStartPicker = (Integer.parseInt(serviceTime.substring(0, 2)) * 60 + Integer.parseInt(serviceTime.substring(3, 5)));
        startPickerServiceHours = timeStartPicker / 60;
        startPickerServiceMinutes = timeStartPicker % 60;
        textViewServiceTime.setText(serviceTime);
        // Заносим данные списка всех услуг
        if (mMasterModel.isDbMigrated()) { // Если база данных перенесена
            services = MigratedHelper.getServiceList(mServicesModel.getServicesMigrated().getServices());
            // Сортировка списка услуг
            services.sort(new Comparator<Service>() {
                @Override
                public int compare(Service helper1, Service helper2) {
                    return ((helper1.getName()).compareToIgnoreCase(helper2.getName()));
                }
            });
            // addServicesAdapter is filled only in the migrated case and only if it already
            // exists.
            if (addServicesAdapter != null) {
                addServicesAdapter.setServices(services);
            }
        } else {
            services = SQLiteHelper.getInstance(context).getServiceList();
        }
        // Сортировка списка услуг
        services.sort(new Comparator<Service>() {
            @Override
            public int compare(Service helper1, Service helper2) {
                return ((helper1.getName()).compareToIgnoreCase(helper2.getName()));
            }
        });
        addServicesAdapterEditText.setServices(services);
        // Комментарий
        String editTextComment = note.getComment();
        appCompatEditTextNoteComment.setText(editTextComment);
        // Фотографии
        if (!mMasterModel.isLoading()) {
            textViewAddPhoto.setVisibility(View.VISIBLE);
            progressBarLoading.setVisibility(View.INVISIBLE);
            notePhotoAdapter.clearPhotos();
            if (note.getPhotos() != null) { // Если список фотографий не null
                if (note.getPhotos().size() > 0) {
                    // Сортировка списка фотографий
                    note.getPhotos().sort(new Comparator<Photo>() {
                        @Override
                        public int compare(Photo helper1, Photo helper2) {
                            // Photos are ordered by id, highest first.
                            return Integer.compare(helper2.getId(), helper1.getId());
                        }
                    });
                }
                notePhotoAdapter.setPhotos(note.getPhotos());
            }
        } else {
            progressBarLoading.setVisibility(View.VISIBLE);
            textViewAddPhoto.setVisibility(View.INVISIBLE);
        }
        if (mMasterModel.isDbMigrated()) { // Если база данных перенесена
            // If the migrated photo list is null, storagePhotoCount keeps its previous value,
            // which starts at 0.
            if (mPhotosModel.getPhotosMigrated().getPhotos() != null) {
                storagePhotoCount = mPhotosModel.getPhotosMigrated().getPhotos().size();
            }
        } else {
            storagePhotoCount = SQLiteHelper.getInstance(context).getStoragePhotoCount();
        }
        // Доход, чаевые, расходы, событие
        savedIncome = note.getIncome();
        income = note.getIncome();
        // Amounts are shown as the currency symbol for currency, then the amount in thousands
        // format.
        String incomeString = Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(income);
        textViewIncome.setText(incomeString);
        tips = note.getTips();
        String tipsString = Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(tips);
        textViewTips.setText(tipsString);
        expenses = note.getExpenses();
        String expensesString = Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(expenses);
        textViewExpenses.setText(expensesString);
        personalEvent = note.getPersonalEvent();
        // A personalEvent of 0 means none and is drawn in the unchecked color. Values from 1
        // upward pick a color by index personalEvent - 1.
        if (personalEvent > 0) {
            textViewPersonalEvent.setTextColor(ContextCompat.getColor(context, Utils.getPersonalEventTextColor(personalEvent - 1)));
        } else {
            textViewPersonalEvent.setTextColor(ContextCompat.getColor(context, R.color.switchThumbUnchecked));
        }
        // Формат даты
        if (sharedPreferencesSMSRemindersTemplate.getBoolean("sp_sms_reminders_template_date_format", true)) {
            noteDateRemindSMS = Utils.getExampleDateLongFromTimestamp(timestamp);
        } else {
            noteDateRemindSMS = Utils.getExampleDateShortFromTimestamp(timestamp);
        }
        if (sharedPreferencesWhatsAppRemindersTemplate.getBoolean("sp_whatsapp_reminders_template_date_format", true)) {
            noteDateRemindWhatsApp = Utils.getExampleDateLongFromTimestamp(timestamp);
        } else {
            noteDateRemindWhatsApp = Utils.getExampleDateShortFromTimestamp(timestamp);
        }
    }

}
