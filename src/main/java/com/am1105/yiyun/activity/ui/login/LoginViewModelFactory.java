/*
 * Builds LoginViewModel with a LoginRepository over a RemoteDataSource, since the default provider
 * can't call that constructor; any other requested class throws IllegalArgumentException.
 */
package com.am1105.yiyun.activity.ui.login;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.am1105.yiyun.activity.data.LoginRepository;
import com.am1105.yiyun.activity.data.RemoteDataSource;

/**
 * ViewModel provider factory to instantiate LoginViewModel.
 * Required given LoginViewModel has a non-empty constructor
 */
public class LoginViewModelFactory implements ViewModelProvider.Factory {

    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // Passes when LoginViewModel is the requested class or a subtype of it, which makes the
        // unchecked cast to T hold.
        if (modelClass.isAssignableFrom(LoginViewModel.class)) {
            return (T) new LoginViewModel(LoginRepository.getInstance(new RemoteDataSource()));
        } else {
            throw new IllegalArgumentException("Unknown ViewModel class");
        }
    }
}
