/*
 * ViewModel that shares one SelectedMasterModel between observers through LiveData.
 */
package com.sollatix.checkinbeauty.shared;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class SharedSelectedMaster extends ViewModel {

    /**
     * Holds no value until the setter first runs, so getValue returns null before then.
     */
    private final MutableLiveData<SelectedMasterModel> selectedMasterModel = new MutableLiveData<>();

    public void setSelectedMasterModel(SelectedMasterModel selectedMasterModel1) {
        selectedMasterModel.setValue(selectedMasterModel1);
    }

    public LiveData<SelectedMasterModel> getSelectedMasterModel() {
        return selectedMasterModel;
    }
}
