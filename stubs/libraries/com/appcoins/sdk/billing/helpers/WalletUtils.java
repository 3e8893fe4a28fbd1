/*
 * Plain stand-in for the AppCoins billing SDK's WalletUtils (com.appcoins.sdk.billing.helpers), an
 * outside billing service that is not rebuilt here: it keeps the context it is given.
 */
package com.appcoins.sdk.billing.helpers;

import android.content.Context;

public class WalletUtils {

    private static Context sContext;

    public static void setContext(Context context) {
        sContext = context;
    }
}
