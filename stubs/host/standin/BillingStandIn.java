/*
 * Plain stand-in for the Play billing service that Checkout binds to, a host part that can't be
 * had here. It always answers unpaid: billing is supported, nothing is owned, and a purchase
 * request gets a buy intent that nothing completes.
 */
package standin;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Shadows;

public class BillingStandIn extends IInAppBillingService.Stub {

    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    private final Context mContext;
    private final List<String> mBuyRequests = new ArrayList<>();

    private BillingStandIn(Context context) {
        mContext = context;
    }

    /**
     * Answers Checkout's bind to the billing service from now on.
     */
    public static BillingStandIn install(android.app.Application application) {
        BillingStandIn standIn = new BillingStandIn(application);
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        Shadows.shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.android.vending", "BillingService"), standIn);
        return standIn;
    }

    /**
     * The products asked for through getBuyIntent, in order.
     */
    public synchronized List<String> getBuyRequests() {
        return new ArrayList<>(mBuyRequests);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return 0;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        // Returns an empty details list whatever products are asked for, whereas the Play billing
        // service lists details for each known product.
        Bundle result = new Bundle();
        result.putInt(RESPONSE_CODE, 0);
        result.putStringArrayList("DETAILS_LIST", new ArrayList<>());
        return result;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                            String developerPayload) {
        mBuyRequests.add(sku);
        Bundle result = new Bundle();
        result.putInt(RESPONSE_CODE, 0);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0,
                new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku),
                PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = new Bundle();
        result.putInt(RESPONSE_CODE, 0);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>());
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>());
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>());
        return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        // Consumes nothing and answers the same nonzero code for any token, whereas the Play
        // service consumes an owned purchase and answers 0.
        return 8;
    }
}
