/*
 * ViewModel that shares one UserModel between observers through LiveData; setUserModel uses
 * setValue, so it must be called on the main thread.
 */
package com.sollatix.checkinbeauty.shared;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class SharedUser extends ViewModel {

    private final MutableLiveData<UserModel> userModel = new MutableLiveData<>();

    public void setUserModel(UserModel user) {
        userModel.setValue(user);
    }

    public LiveData<UserModel> getUserModel() {
        return userModel;
    }
}
