// Stands in for Play services' GoogleAuthUtil: OAuth2 tokens for the device's accounts, after consent.
package com.google.android.gms.auth;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An account gets a token only once it has granted access (grantAccess); until then getToken asks
 * for consent. A token reads "ACCOUNT:RANDOM" and stays the same until it is invalidated.
 */
public final class GoogleAuthUtil {

    private static final Set<String> granted = ConcurrentHashMap.newKeySet();
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();

    /** Records the account's consent, as the consent screen would. */
    public static void grantAccess(String accountName) {
        granted.add(accountName);
    }

    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        if (accountName == null || !granted.contains(accountName)) {
            Intent consent = new Intent("com.google.android.gms.auth.stub.CONSENT")
                    .putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName)
                    .putExtra("scope", scope);
            throw new UserRecoverableAuthException("NeedPermission", consent);
        }
        return tokens.computeIfAbsent(accountName, name -> name + ":" + UUID.randomUUID());
    }

    public static void invalidateToken(Context context, String token) {
        tokens.values().remove(token);
    }
}
