/*
 * ViewModel that shares one ReloadSMModel between observers through LiveData.
 */
package com.sollatix.checkinbeauty.shared;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class SharedReloadSM extends ViewModel {

    private final MutableLiveData<ReloadSMModel> reloadSMModel = new MutableLiveData<>();

    /**
     * Uses setValue, so it must be called on the main thread; active observers receive the new
     * value at once.
     */
    public void setReloadSMModel(ReloadSMModel reloadSMModel1) {
        reloadSMModel.setValue(reloadSMModel1);
    }

    public LiveData<ReloadSMModel> getReloadSMModel() {
        return reloadSMModel;
    }
}
