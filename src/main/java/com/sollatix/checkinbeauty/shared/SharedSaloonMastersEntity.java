/*
 * ViewModel that shares one SaloonMastersEntityModel between observers through LiveData; the
 * LiveData field is final, so observers stay attached across every set.
 */
package com.sollatix.checkinbeauty.shared;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersEntityModel;

public class SharedSaloonMastersEntity extends ViewModel {

    private final MutableLiveData<SaloonMastersEntityModel> saloonMastersEntityModel = new MutableLiveData<>();

    public void setSaloonMastersEntityModel(SaloonMastersEntityModel saloonMastersEntityModel1) {
        saloonMastersEntityModel.setValue(saloonMastersEntityModel1);
    }

    /**
     * Exposes only the read-only LiveData type, so writes must go through the setter.
     */
    public LiveData<SaloonMastersEntityModel> getSaloonMastersEntityModel() {
        return saloonMastersEntityModel;
    }
}
