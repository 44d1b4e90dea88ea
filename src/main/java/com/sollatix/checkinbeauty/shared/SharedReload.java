package com.sollatix.checkinbeauty.shared;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Activity-scoped ViewModel that shares one ReloadModel between the screens and their dialogs.
 */
public class SharedReload extends ViewModel {

    private final MutableLiveData<ReloadModel> reloadModel = new MutableLiveData<>();

    public void setReloadModel(ReloadModel reloadModel1) {
        reloadModel.setValue(reloadModel1);
    }

    public LiveData<ReloadModel> getReloadModel() {
        return reloadModel;
    }
}
