/*
 * Turns system connectivity broadcasts into ConnectionModel values for LiveData observers. A
 * broadcast receiver is registered when the LiveData gains its first active observer and
 * unregistered when it loses its last. Each broadcast it handles posts a new ConnectionModel built
 * from the network info carried in the intent.
 */
package app.courses;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.lifecycle.LiveData;

import com.ralritec.core.models.ConnectionModel;

/**
 * This class monitors network connectivity using {@link LiveData}.
 */
public class ConnectionLiveData extends LiveData<ConnectionModel> {

    private final Context context;
    /**
     * Null between onInactive and the next onActive; the null checks in registerReceiver and
     * unregisterReceiver rely on this.
     */
    private ConnectionReceiver receiver;

    public ConnectionLiveData(Context context) {
        this.context = context;
        receiver = new ConnectionReceiver();
    }

    private void unregisterReceiver() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    // Starts listening for connectivity broadcasts
    @Override
    protected void onActive() {
        super.onActive();

        // onInactive drops the receiver, so a fresh one is made before each registration after the
        // first.
        if (receiver == null)
            receiver = new ConnectionReceiver();

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(context, filter);
    }

    // Stops listening for connectivity broadcasts
    @Override
    protected void onInactive() {
        super.onInactive();
        unregisterReceiver();
    }

    private class ConnectionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without extras are ignored and post nothing.
            if (intent.getExtras() != null) {

                NetworkInfo ni = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
                boolean isConnected = ni != null && ni.isConnectedOrConnecting();

                if (isConnected) {
                    // A connected network of a type other than mobile or Wi-Fi matches no case and
                    // posts nothing, so observers keep the previous value.
                    switch (ni.getType()) {
                        case ConnectivityManager.TYPE_MOBILE:
                            postValue(new ConnectionModel(2, true));
                            break;
                        case ConnectivityManager.TYPE_WIFI:
                            postValue(new ConnectionModel(1, true));
                            break;
                    }
                } else {
                    postValue(new ConnectionModel(0, false));
                }
            }
        }
    }

    public void registerReceiver(Context context, IntentFilter filter) {
        if (receiver != null)
            context.registerReceiver(receiver, filter);
    }
}
