package com.pelvinor.utility;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Bound service that hands the account framework the binder of an AccountAuthenticator.
 */
public class AccountAuthenticationService extends Service {
	
	private AccountAuthenticator authenticator;
	
	@Override
    public void onCreate() {
        if (Log.isLoggable("AuthenticationService", Log.VERBOSE)) {
        }
        // Built in onCreate, which Android runs before onBind, so onBind always finds it set.
        authenticator = new AccountAuthenticator(this);
    }

    /*
     * When the system is ready to stop authentication service, this method is called.
     */
    @Override
    public void onDestroy() {
        if (Log.isLoggable("AuthenticationService", Log.VERBOSE)) {
        }
    }

    /*
     * Return the communication channel to the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (Log.isLoggable("AuthenticationService", Log.VERBOSE)) {
        }
        return authenticator.getIBinder();
    }

}
