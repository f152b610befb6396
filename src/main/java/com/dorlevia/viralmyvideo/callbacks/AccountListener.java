/*
 * Callback interface through which code is handed an Account object.
 */
package com.dorlevia.viralmyvideo.callbacks;

import com.dorlevia.viralmyvideo.models.Account;

public interface AccountListener {

    void onAccount(Account account);
}
