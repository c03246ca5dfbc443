/*
 * Builds view models for a ViewModelProvider from the Application given to the constructor.
 */
package app.java.ang.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import app.java.ang.api.repository.AppRepository;

/**
 * Makes the view models that need the Application; SplashViewModel is the one in this code.
 */
public class ViewModelProviderFactory implements ViewModelProvider.Factory {

    private final Application application;

    public ViewModelProviderFactory(Application application, AppRepository appRepository) {
        this.application = application;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // isAssignableFrom lets a request for SplashViewModel, or for a supertype such as
        // AndroidViewModel, get a new SplashViewModel; any other class is refused with
        // IllegalArgumentException, which the provider passes on to its caller.
        if (modelClass.isAssignableFrom(SplashViewModel.class)) {
            return (T) new SplashViewModel(application);
        }
        throw new IllegalArgumentException("Unknown ViewModel class: " + modelClass.getName());
    }
}
