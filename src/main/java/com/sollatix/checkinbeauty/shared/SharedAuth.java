package com.sollatix.checkinbeauty.shared;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Activity-scoped ViewModel that shares one AuthModel between the sign-in and account screens.
 */
public class SharedAuth extends ViewModel {

    private final MutableLiveData<AuthModel> authModel = new MutableLiveData<>();

    public void setAuthModel(AuthModel authModel1) {
        authModel.setValue(authModel1);
    }

    public LiveData<AuthModel> getAuthModel() {
        return authModel;
    }
}
