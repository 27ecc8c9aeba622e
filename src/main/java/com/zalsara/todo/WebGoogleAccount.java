/*
 * Lists the Google accounts registered with the Android AccountManager and gets or discards auth
 * tokens for them. getAccounts returns the account names, and getAuthToken matches a given name
 * against the same account list before asking the AccountManager for a token of the requested
 * type, blocking on getResult until it arrives. invalidateToken drops a cached token so that a
 * later getAuthToken call must obtain a new one. Each method catches any Throwable and logs it,
 * and both lookups then return null.
 */
package com.zalsara.todo;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class WebGoogleAccount {

    /**
     * Account type used both to list accounts and to invalidate tokens, so only accounts of this
     * type are ever offered or matched.
     */
    private static final String ACCOUNT_TYPE_GOOGLE= "com.google";
    
    public static String[] getAccounts() {
        Log.d("gbaTodoA", "GoogleAccount.getAccounts");

        // Stays null if the lookup throws, so callers must handle null as well as an empty array
        // when no account exists.
        String[] accountNames = null;

        try {
            AccountManager accountManager = AccountManager.get(Main.main
                    .getApplicationContext());
            Account[] accounts = accountManager
                    .getAccountsByType(ACCOUNT_TYPE_GOOGLE);
            int count = accounts.length;

            accountNames = new String[count];
            Log.d("gbaTodoA", "count=" + count);
            for (int i = 0; i < count; i++) {
                accountNames[i] = accounts[i].name;
            }
        } catch (Throwable t) {
            Log.e("gbaTodoA", t.toString());
            t.printStackTrace();
        }

        return accountNames;
    }

    /**
     * Returns the first token found for the named account, or null when no account has that name,
     * the user must still grant access, or an error occurs; getResult blocks, so this is not meant
     * for the main thread.
     */
    public static String getAuthToken(Activity activity, String accountName,
            String authTokenType) {
        Log.d("gbaTodoA", "SyncGoogleAccount.getTokenManaged "
                + authTokenType + " " + accountName);

        String token = null;

        try {
            final AccountManager accountManager = AccountManager.get(Main.main
                    .getApplicationContext());
            final Account availableAccounts[] = accountManager
                    .getAccountsByType(ACCOUNT_TYPE_GOOGLE);

            for (Account account : availableAccounts) {
                if (account.name.equals(accountName)) {
                    Bundle bundle = null;

                    // no activity: let the system notify the user
                    if (activity == null) {
                        // This overload asks the system to notify the user when consent is needed
                        // instead of showing a screen, so the bundle may come back without a
                        // token.
                        bundle = accountManager.getAuthToken(account,
                                authTokenType, true, null, null).getResult();
                    } else {
                        bundle = accountManager.getAuthToken(account,
                                authTokenType, null, activity, null, null)
                                .getResult();
                    }

                    // With a token the loop stops; otherwise, when an activity is given, the
                    // consent screen is started with request code 1 and null is returned, so the
                    // caller has to ask again after that result.
                    if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                        token = bundle
                                .getString(AccountManager.KEY_AUTHTOKEN);
                        break;
                    } else if (bundle.containsKey(AccountManager.KEY_INTENT)
                            && activity != null) {
                        Intent intent = bundle
                                .getParcelable(AccountManager.KEY_INTENT);
                        Log.d("gbaTodoA", "intent "
                                + intent.getComponent().toString());

                        // the user has to confirm access in an activity
                        intent.setFlags(intent.getFlags()
                                & ~Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivityForResult(intent, 1);
                    }
                }
            }
        } catch (Throwable t) {
            Log.e("gbaTodoA", t.toString());
            t.printStackTrace();
        }

        return token;
    }

    public static void invalidateToken(String token) {
        try {
            AccountManager.get(Main.main.getApplicationContext())
                    .invalidateAuthToken(ACCOUNT_TYPE_GOOGLE, token);
        } catch (Throwable t) {
            Log.e("gbaTodoA", t.toString());
            t.printStackTrace();
        }
    }
}
