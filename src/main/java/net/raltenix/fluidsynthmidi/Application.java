/*
 * Sets up the process-wide singleton, in-app billing and third-party SDKs at startup. Billing gets
 * a public key unmasked from the XOR'd Base64 constant through StringXORer, and Checkout is bound
 * to it with one in-app product. onCreate also runs PreferencesHelper's one-time init, which other
 * components depend on.
 */
package net.raltenix.fluidsynthmidi;

import com.appcoins.migrator.InitialSetup;
import com.appcoins.sdk.billing.helpers.WalletUtils;
import com.kobakei.ratethisapp.RateThisApp;

import java.util.Collections;
import java.util.concurrent.Executor;

import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Products;
import org.solovyev.android.checkout.RobotmediaDatabase;
import org.solovyev.android.checkout.RobotmediaInventory;

public class Application extends android.app.Application {

    public static final String PREMIUM_SKU = "premium";

    private static final String XORED_BASE64_ENCODED_PUBLIC_KEY =
            "Iyw9bD8FLS0jCQQcBwkAK1xZVi40OCE1OC87Kyw4XCgjLD1sNQgnICA/KiwBOx1cD0EPWjoANQQ2XwYJDiYwMVkqR1YYLV0hFhkd" +
            "IxoyPSkSQS4qPzxPGDBeR1k1JjwQDCsgaA8nHFcKAQAbLhUfO1BePzo0ODAaOC01Izc7HS1FCg5BJAYEJDMmIh8nCiJVKH43ODA5" +
            "UTkfIwwkLh0yK19SDWsOCw4JUgQXXzVRCCBTZSI0PhhSOEomBRAHMV0LODIdV1lXAiY1W1keAhMFARQfEz5DAT4aMCMOXjgMAVE3" +
            "HyNFLgk7FTEYBlVaIywhDBYhNkBcSxUKHDcZJANRIiAvJlQ/AiEHTi0qCSAIGgsIbz8fElggOStWGlkrPic/HgoiXDUaCgVONAoh" +
            "Axs4Xj9nMVoQA08kSTYNPio6DTk8CgQbGyABGRlBFys8NSw1K3YQI00sNzYcJUYjOygzWCdWAF5OXQo3JSIAJxtVBDlVRDBaMQdc" +
            "S0A8Jg4rPzQAJhI9ajc+LSE=";
    private static final Products products = Products.create()
            .add(ProductTypes.IN_APP, Collections.singletonList(PREMIUM_SKU));
    private static Application sInstance;
    /**
     * This runs during construction; the anonymous configuration reads the billing field only
     * later, when the library calls into it.
     */
    private final Billing billing = new Billing(this, new Billing.DefaultConfiguration() {

        @Override
        public Inventory getFallbackInventory(Checkout checkout, Executor onLoadExecutor) {
            // The legacy inventory is offered only if its database exists on the device; returning
            // null means there is no fallback.
            if (RobotmediaDatabase.exists(billing.getContext())) {
                return new RobotmediaInventory(checkout, onLoadExecutor);
            }
            return null;
        }

       	@Override
       	public String getPublicKey() {
       		// This must be the same key string that produced the constant through
       		// StringXORer.encode, or the decoded key is garbage.
       		return StringXORer.decode(XORED_BASE64_ENCODED_PUBLIC_KEY, "net.raltenix.fluidsynthmidi");
       	}

    });
    private final Checkout checkout = Checkout.forApplication(billing, products);

    public Application() {
        // The framework builds one Application per process, so getInstance returns it from
        // construction on.
        sInstance = this;
    }

    public static Application getInstance() {
        return sInstance;
    }

    public Checkout getCheckout() {
        return checkout;
    }

    public void launchPOA() {
        InitialSetup.startPOA(this, getApplicationContext());
    }

    @Override
    public void onCreate() {
        setApplicationContextSDK();
        launchPOA();
        super.onCreate();
        // This comes before components use PreferencesHelper, whose static accessors need the
        // store set here.
        PreferencesHelper.init(this);
        RateThisApp.init(new RateThisApp.Config(3, 5));
    }

    public void setApplicationContextSDK() {
        WalletUtils.setContext(getApplicationContext());
    }
}
