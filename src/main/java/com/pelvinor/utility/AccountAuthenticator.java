/*
 * Account authenticator that lets only one account of its type exist. When none exists, addAccount
 * hands the system an intent that opens LoginActivity and carries the caller's response object.
 */
package com.pelvinor.utility;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelvinor.LoginActivity;

/**
 * Authenticator for accounts of type "com.pelvinor". Only addAccount does work; every other
 * operation returns null.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator{
	private Context context;
	/**
	 * Static, so each new instance overwrites the manager held for all instances.
	 */
	private static AccountManager accountManager;

    public AccountAuthenticator(Context context) {
        super(context);
        this.context = context;
        accountManager = AccountManager.get(context);
    }
    
	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
			String authTokenType, String[] requiredFeatures, Bundle options) {
		Bundle result = null;
		// When any account of this type already exists, a null bundle is returned and no login
		// screen is offered.
		if(accountManager.getAccountsByType("com.pelvinor").length > 0)//if an account exists
			return result;
		
		Intent intent = new Intent(context, LoginActivity.class);
	    // LoginActivity needs this response to report the outcome back to the account manager.
	    intent.putExtra("accountAuthenticatorResponse", response);
	    result = new Bundle();
	    // Under KEY_INTENT, the account manager launches this intent instead of expecting an
	    // account to be returned.
	    result.putParcelable(AccountManager.KEY_INTENT, intent);
	    return result;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) { return null; }

	@Override
	public String getAuthTokenLabel(String authTokenType) { return null; }

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) { return null; }

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
			Bundle options) { return null; }

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
			String authTokenType, Bundle options) { return null; }

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
			String authTokenType, Bundle options) { return null; }
}
