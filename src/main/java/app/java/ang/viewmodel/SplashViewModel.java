/*
 * Reports through LiveData whether the device's active network has a VPN transport, which covers a
 * VPN from any app and not only this one. startListenBroadcast registers for connectivity
 * broadcasts and checks at once, each later broadcast checks again, and stopListenBroadcast or
 * onCleared unregisters; the listening flag pairs each register with exactly one unregister.
 */
package app.java.ang.viewmodel;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

/**
 * Tells whether a VPN session is up: isRunning() gets whether the active network is a VPN when
 * listening starts, and again on each connectivity broadcast until listening stops.
 */
public class SplashViewModel extends AndroidViewModel {

    private final MutableLiveData<Boolean> running = new MutableLiveData<>();
    /**
     * Guards against registering the receiver twice and against unregistering one that is not
     * registered, which would throw.
     */
    private boolean listening;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkRunning();
        }
    };

    public SplashViewModel(@NonNull Application application) {
        super(application);
    }

    public LiveData<Boolean> isRunning() {
        return running;
    }

    public void startListenBroadcast() {
        if (listening) {
            return;
        }
        listening = true;
        getApplication().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Checks once right away, so observers get a value even if no broadcast ever arrives.
        checkRunning();
    }

    public void stopListenBroadcast() {
        if (listening) {
            listening = false;
            getApplication().unregisterReceiver(receiver);
        }
    }

    @Override
    protected void onCleared() {
        stopListenBroadcast();
    }

    private void checkRunning() {
        boolean vpn = false;
        // getActiveNetwork needs API 23, so below that the value stays false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityManager manager = (ConnectivityManager) getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
            // A null capabilities result counts as no VPN.
            vpn = capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        }
        // setValue needs the main thread; a receiver registered without a handler gets its
        // broadcasts there.
        running.setValue(vpn);
    }
}
