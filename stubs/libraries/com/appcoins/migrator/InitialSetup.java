/*
 * Plain stand-in for the AppCoins SDK's proof-of-attention start (com.appcoins.migrator), an
 * outside billing and ad service that is not rebuilt here: it does nothing.
 */
package com.appcoins.migrator;

import android.app.Application;
import android.content.Context;

public class InitialSetup {

    public static void startPOA(Application application, Context context) {
    }
}
