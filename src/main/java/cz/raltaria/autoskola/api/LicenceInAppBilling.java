/*
 * Wraps the Play Billing client for one-time in-app products. It checks whether the
 * language-specific premium product is owned, launches the purchase flow, acknowledges bought
 * purchases and fetches the formatted price. The owned state lives in a static purchaseLevel
 * shared with isPurchased; onCreate loads it from preferences, and handlePurchases updates it
 * whenever purchases are reported. onCreate must run first because it stores the context and
 * builds the client. initiateInAppBilling then connects, and the purchase and price calls need
 * that connection to be ready. Purchase and price results come back on callbacks.
 */
package cz.raltaria.autoskola.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

import cz.raltaria.autoskola.R;
import cz.raltaria.autoskola.listener.OkCancelListener;
import cz.raltaria.autoskola.listener.Result;
import cz.raltaria.autoskola.utils.OtherUtils;

import java.util.List;

public class LicenceInAppBilling implements PurchasesUpdatedListener {

    /**
     * Stored with the language suffix from LanguageHelper.getLocaleAbbreviation, so each language
     * keeps its own purchase level.
     */
    private static final String KEY_PURCHASE_LEVEL = "LicenceInAppBilling.purchaseLevel";

    /**
     * savePurchaseResultToPreferences never writes PURCHASE_NOT_CHECKED or
     * PURCHASE_CHECKING_FAILED, so only NOT_FOUND and PREMIUM persist.
     */
    public static final int PURCHASE_NOT_CHECKED = 0;
    public static final int PURCHASE_NOT_FOUND = 1;
    public static final int PURCHASE_CHECKING_FAILED = 2;
    public static final int PURCHASE_PREMIUM = 3;

    private Context context = null;
    private BillingClient billingClient = null;
    /**
     * Static so that isPurchased can be called without an instance. It is set by whichever
     * instance last ran onCreate or received purchases.
     */
    private static int purchaseLevel = PURCHASE_NOT_CHECKED;
    /**
     * Counts failed price queries on this instance, for the retry limit in checkPriceAsync.
     */
    private int checkPriceTryNum = 0;


    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        String testString = "";

        switch(billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                Log.d("AAA", "onPurchasesUpdated, OK: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());

                boolean isPurchaseOK = handlePurchases(purchases);
                if(isPurchaseOK) {
                    savePurchaseResultToPreferences(purchaseLevel);
                }
                if(purchaseLevel == PURCHASE_PREMIUM) {
                    OtherUtils.toastAsync(context, context.getString(R.string.purchase_OK), Toast.LENGTH_LONG, 1);
                }
                break;

            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.d("AAA", "onPurchasesUpdated, userCanceled: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                OtherUtils.toastAsync(context, context.getString(R.string.billingError), Toast.LENGTH_LONG, 2);
                break;

            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.d("AAA", "onPurchasesUpdated, itemAlreadyOwned: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                handlePurchases(purchases);
                break;

            default:
                Log.d("AAA", "onPurchasesUpdated, DEFAULT::: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                testString = context.getString(R.string.billingError) + " " + billingResult.getDebugMessage();
                testString = testString.trim();
                OtherUtils.toastAsync(context, testString, Toast.LENGTH_LONG, 2);
                break;
        }
    }


    /**
     * Loads the stored level before the client exists, so isPurchased answers from the last saved
     * result until a fresh check completes. The client is built with pending purchases enabled and
     * with this object as its purchase listener.
     */
    public void onCreate(Context context) {
        this.context = context;
        purchaseLevel = loadPurchaseLevelFromPreferences();

        billingClient = BillingClient.newBuilder(this.context)
                .enablePendingPurchases()
                .setListener(this)
                .build();
    }


    /**
     * Ends the connection; errors are printed and ignored so teardown continues.
     */
    public void onDestroy() {
        try {
            if(billingClient != null) {
                billingClient.endConnection();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    

    public boolean isConnected() {
        if(billingClient == null) {
            return false;
        } else{
            return billingClient.isReady();
        }
    }


    public void purchase(String productId) {
        initiatePurchase(productId);
    }


    public interface OnCheckingPurchaseListener {
        public void checkingFinished(int purchaseLevel);
    }


    /**
     * Requires onCreate to have built the client. On a successful connection it queries owned
     * in-app purchases. A non-empty list goes through handlePurchases and the result is saved,
     * while a null or empty list saves PURCHASE_NOT_FOUND; the listener is called after saving. A
     * failed setup or a disconnect calls the listener with the current in-memory level.
     */
    public void initiateInAppBilling(OnCheckingPurchaseListener listener) {
        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if(billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build();

                    billingClient.queryPurchasesAsync(
                        queryPurchasesParams,
                        new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                                if (list != null && list.size() > 0) {
                                    Log.d("AAA", "initiateInAppBilling before handle purchases ***********");
                                    handlePurchases(list);
                                    savePurchaseResultToPreferences(purchaseLevel);
                                    Log.d("AAA", "initiateInAppBilling after  handle purchases ***********");
                                } else{
                                    Log.d("AAA", "initiateInAppBilling SUBSCRIPTION_NOT_FOUND -----------");
                                    purchaseLevel = PURCHASE_NOT_FOUND;
                                    savePurchaseResultToPreferences(purchaseLevel);
                                }

                                listener.checkingFinished(purchaseLevel);
                                Log.d("AAA", "initiateInAppBilling listener.checkingFinished()");
                            }
                        }
                    );


                } else{
                    loadPurchaseLevelFromPreferences();
                    listener.checkingFinished(purchaseLevel);
                    Log.d("AAA", "initiateInAppBilling listener.checkingFinished(), getResponseCode != OK");
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                loadPurchaseLevelFromPreferences();
                listener.checkingFinished(purchaseLevel);
            }
        });
    }


    /**
     * Shows an error and stops if the client is missing or not connected. Otherwise it looks up
     * the details of the one product id and launches the purchase screen from the first result.
     * The outcome is delivered later to onPurchasesUpdated, not here.
     */
    private void initiatePurchase(String productId) {
        if(billingClient == null || !billingClient.isReady()) {
            OtherUtils.toast(context, context.getString(R.string.billingError), Toast.LENGTH_LONG, 2);
            return;
        } else{
            Log.d("AAA", "initiatePurchase billingClient.isReady() == true");
        }


        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                                ImmutableList.of(
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId(productId)
                                                .setProductType(BillingClient.ProductType.INAPP)
                                                .build()))
                        .build();

        ProductDetailsResponseListener productDetailsResponseListener = new ProductDetailsResponseListener () {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                String testString = "";
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // With an OK response but a null or empty list, no flow is launched and no
                    // message is shown.
                    if (productDetailsList != null && productDetailsList.size() > 0) {
                        ProductDetails productDetails = productDetailsList.get(0);

                        if(productDetails != null) {

                            ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                                    ImmutableList.of(
                                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                                    .setProductDetails(productDetails)
                                                    .build()
                                    );

                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(productDetailsParamsList)
                                    .build();

                            // The stored context is cast to Activity, so onCreate must have
                            // received an Activity for a purchase to start.
                            BillingResult billingResultFlow = billingClient.launchBillingFlow((Activity) context, billingFlowParams);
                            if(billingResultFlow.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                testString = context.getString(R.string.billingError) + " " + billingResult.getDebugMessage();
                                testString = testString.trim();
                                OtherUtils.toast(context, testString,  Toast.LENGTH_LONG, 2);
                            }
                        } else{
                            OtherUtils.toast(context, context.getString(R.string.billingError),  Toast.LENGTH_LONG, 2);
                        }
                    }
                } else {
                    testString = context.getString(R.string.billingError) + " " + billingResult.getDebugMessage();
                    testString = testString.trim();
                    OtherUtils.toast(context, testString,  Toast.LENGTH_LONG, 2);
                }
            }
        };

        billingClient.queryProductDetailsAsync(
            queryProductDetailsParams,
            productDetailsResponseListener
        );
    }


    /**
     * Returns false only for a null list. The first purchase that matches the premium id and is in
     * the PURCHASED state sets PREMIUM, is acknowledged if needed, and ends the scan; otherwise
     * the level becomes NOT_FOUND. Example: a list holding only a PENDING premium purchase yields
     * NOT_FOUND and true.
     */
    private boolean handlePurchases(List<Purchase> purchases) {
        if(purchases == null) {
            return false;
        }

        for(Purchase purchase : purchases) {
            if(isPurchaseIdInList(purchase.getProducts()) ) {
                Log.d("AAA", "isPurchaseIdInList == true");

                if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    Log.d("AAA", "purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED");
                    purchaseLevel = PURCHASE_PREMIUM;

                    Log.d("AAA", "handlePurchases purchase.isAcknowledged() = " + purchase.isAcknowledged());
                    if(!purchase.isAcknowledged()) {
                        acknowledgePurchase(purchase);
                    }

                    return true;
                }
            }
        }

        purchaseLevel = PURCHASE_NOT_FOUND;
        return true;
    }


    /**
     * Compares case-insensitively against the current language's premium id; for CZECH that is the
     * id ending in .cs.01. A null product list matches nothing.
     */
    private boolean isPurchaseIdInList(List<String> purchaseProducts) {
        String purchaseId = LanguageHelper.getPremiumGooglePlayId();

        if(purchaseProducts != null) {
            for (String purchaseProduct : purchaseProducts) {
                if (purchaseProduct.equalsIgnoreCase(purchaseId)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Skips silently when the client is missing or not ready. The library's answer is only logged,
     * so this method does not retry a failed acknowledgement.
     */
    public void acknowledgePurchase(Purchase purchase) {
        Log.d("AAA", "acknowledgePurchase 1");

        if(billingClient == null) {
            return;
        }
        Log.d("AAA", "acknowledgePurchase 2");

        if(billingClient.isReady()) {
            Log.d("AAA", "acknowledgePurchase 3");
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();

            AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    Log.d("AAA", "acknowledgePurchase billingResult.getResponseCode() = " + billingResult.getResponseCode());
                    Log.d("AAA", "acknowledgePurchase billingResult.getDebugMessage() = " + billingResult.getDebugMessage());
                }
            };

            billingClient.acknowledgePurchase(
                acknowledgePurchaseParams, acknowledgePurchaseResponseListener
            );
        }
   }


    /**
     * Uses the stored context, so it needs onCreate first. A level never saved for the current
     * language reads as PURCHASE_NOT_FOUND. The value is returned, not assigned to the static
     * field.
     */
    public int loadPurchaseLevelFromPreferences() {
        int purchaseLevel = PreferenceManager.getDefaultSharedPreferences(context).getInt(getPurchaseLevelKey(), PURCHASE_NOT_FOUND);
        return purchaseLevel;
    }


    /**
     * Drops the two transient levels so that they never overwrite a stored result. apply writes in
     * the background, unlike the commit calls in Licence.
     */
    public void savePurchaseResultToPreferences(int purchaseLevel) {
        if(purchaseLevel == PURCHASE_NOT_CHECKED || purchaseLevel == PURCHASE_CHECKING_FAILED) {
            return;
        }

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(getPurchaseLevelKey(), purchaseLevel);
        editor.apply();
    }


    /**
     * Example: with CZECH selected, the key is LicenceInAppBilling.purchaseLevelcs.
     */
    private static String getPurchaseLevelKey() {
        return KEY_PURCHASE_LEVEL + LanguageHelper.getLocaleAbbreviation();
    }


    public static boolean isPurchased() {
        return (purchaseLevel == PURCHASE_PREMIUM);
    }


    /**
     * Builds a query for a single in-app product id.
     */
    private QueryProductDetailsParams getProductDetailParams(String unlimitedId) {
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                                ImmutableList.of(
                                    QueryProductDetailsParams.Product.newBuilder()
                                            .setProductId(unlimitedId)
                                            .setProductType(BillingClient.ProductType.INAPP)
                                            .build()
                                )
                        )
                        .build();

        return queryProductDetailsParams;
    }


    /**
     * Returns without calling either callback when the client is missing or not ready, so a caller
     * waiting on priceListener gets no answer in that case. On OK, onOK is called once for each
     * returned product that has a one-time offer, with the formatted price string as the Result
     * data. A non-OK response calls onCancel(null). Exceptions thrown while starting the query are
     * printed and swallowed.
     */
    public void getUnlimitedPriceAsync(String unlimitedId, OkCancelListener priceListener) {
        try {
            if (billingClient == null || !billingClient.isReady()) {
                return;
            }

            QueryProductDetailsParams queryProductDetailsParams =
                    getProductDetailParams(unlimitedId);

            ProductDetailsResponseListener productDetailsResponseListener = new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        for (ProductDetails productDetails : productDetailsList) {
                            if (productDetails != null) {
                                ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetails.getOneTimePurchaseOfferDetails();
                                if (oneTimePurchaseOfferDetails != null) {
                                    priceListener.onOK(new Result(0, "",  oneTimePurchaseOfferDetails.getFormattedPrice()));
                                }
                            }
                        }
                    } else {
                        priceListener.onCancel(null);
                    }
                }
            };

            billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                productDetailsResponseListener
            );
        } catch(Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Forwards the price from getUnlimitedPriceAsync as a fresh Result. Each onCancel increments
     * checkPriceTryNum and, while it is at most 3, retries after 300 ms on a new thread, so a
     * first call can make up to four queries before onCancel(null) reaches the caller. The counter
     * lives on this instance and nothing here resets it, so later calls share the remaining
     * retries.
     */
    public void checkPriceAsync(String unlimitedId, OkCancelListener priceListener) {
        getUnlimitedPriceAsync(unlimitedId, new OkCancelListener() {
            @Override
            public void onOK(Result result) {
                Log.d("AAA", "LicenceInAppBilling.checkPriceAsync OK");
                String unlimitedPrice = (String) result.getData();
                priceListener.onOK(new Result(0, "", unlimitedPrice));
            }

            @Override
            public void onCancel(Result result) {
                checkPriceTryNum++;

                // Retry the price query a few times after a short delay
                if(checkPriceTryNum <= 3) {
                    Log.d("AAA", "LicenceInAppBilling.checkPriceAsync " + checkPriceTryNum);
                    Thread waitThread = new Thread() {
                        @Override
                        public void run() {
                            try {
                                // Sleeping on a separate thread keeps the billing callback thread
                                // free. An exception here ends the retry without notifying the
                                // listener.
                                sleep(300);
                                checkPriceAsync(unlimitedId, priceListener);
                            } catch(Exception e) {

                            }
                        }
                    };

                    waitThread.start();
                } else{
                    priceListener.onCancel(null);
                }
            }
        });
    }





}
