/*
 * Tracks the trial state and test count of the app in default shared preferences, and fronts a
 * LicenceInAppBilling instance that decides whether the full version was bought. An instance must
 * get onCreate before any billing call: it stores the context, loads the trial state into a static
 * cache, computes a device fingerprint and builds the billing client. Full-version checks go only
 * through the billing purchase level. The remaining-test count combines that level, the language's
 * limit from LanguageHelper, the stored trial state and the stored test counter.
 */
package cz.raltaria.autoskola.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import androidx.preference.PreferenceManager;

import cz.raltaria.autoskola.listener.OkCancelListener;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

public class Licence {
    private static int currentYear = 3000;

    /**
     * Trial states saved under KEY_STATE. Once FULL is cached in the static field, loadState
     * returns it without reading preferences.
     */
    public static final int NOT_ACTIVATED = 0;
    public static final int TRIAL = 1;
    public static final int FULL = 2;

    public static final String KEY_TRIAL_START_DATE = "Licence.trailStartDate";
    public static final String KEY_STATE = "Licence.state2";
    public static final String KEY_TEST_NUM = "Licence.testNum2";

    /**
     * Static caches shared by all instances: the fingerprint filled by onCreate, and the last
     * loaded or saved trial state.
     */
    private static String deviceMD5 = "";
    private static int state = 0;
    private Context context = null;
    private LicenceInAppBilling inAppBilling = null;


    /**
     * Creates the billing helper without a context; it cannot be used until onCreate passes one
     * on.
     */
    public Licence() {
        Calendar calendar = Calendar.getInstance();
        currentYear = calendar.get(Calendar.YEAR);

        inAppBilling = new LicenceInAppBilling();
    }


    /**
     * Loads the state before the billing client is built. The static cache only stays FULL here if
     * it was already FULL, because loadState returns the cache in that case.
     */
    public void onCreate(Context context) {
        this.context = context;
        state = loadState(this.context);
        fillMD5(this.context);
        inAppBilling.onCreate(this.context);
    }



    public void onDestroy() {
        inAppBilling.onDestroy();
    }


    public void initiateInAppBilling(LicenceInAppBilling.OnCheckingPurchaseListener listener) {
        inAppBilling.initiateInAppBilling(listener);
    }
    
                        
    public boolean isConnected() {
        return inAppBilling.isConnected();
    }


    /**
     * Returns the digest as lowercase hex, two characters per byte, so 32 characters. Masking with
     * 0xFF turns a negative byte such as -1 into 255, printed as ff rather than a sign-extended
     * value. Returns an empty string if the platform lacks MD5.
     */
    public final static String MD5(String data) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch(NoSuchAlgorithmException e) {
            return "";
        }

        md.update(data.getBytes());
        byte[] digest = md.digest();

        StringBuffer md5hash = new StringBuffer();
        for (byte aDigest : digest) {
            md5hash.append(String.format("%02x", aDigest & 0xFF));
        }

        return md5hash.toString();
    }


    // Device fingerprint: hash of the serial number followed by hash of the Android ID
    private static void fillMD5(Context context) {
        // The serial is read by reflection through the hidden SystemProperties class. Any failure
        // or a null result leaves an empty string, so a hash is still computed.
        String serialNumber = "";
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            serialNumber = (String) (get.invoke(c, "ro.serialno"));
            if (serialNumber == null) {
                serialNumber = "";
            }
        } catch(Exception e) {
        }

        String androidId = "";
        try {
            // A null or failing lookup likewise falls back to an empty string.
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if(androidId == null) {
                androidId = "";
            }
        } catch(Exception e) {
        }

        // The result is two 32-character hex digests joined into 64 characters. It is the same on
        // each call for an unchanged device.
        String sourceSerial = serialNumber + "aa";
        String sourceAndroidId = androidId;
        deviceMD5 = MD5(sourceSerial);
        deviceMD5 += MD5(sourceAndroidId);
    }


    public static String getMD5() {
        return deviceMD5;
    }


    public static int getState() {
        return state;
    }


    public static boolean isFullVersion() {
        return LicenceInAppBilling.isPurchased();
    }


    /**
     * Reads the stored count (0 if absent) and writes the count plus one synchronously with
     * commit.
     */
    public static void incrementTestNum(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(KEY_TEST_NUM, loadTestNum(context) + 1);
        editor.commit();
    }
    
    
    /**
     * Raises the counter to the limit but never lowers it: a count of 1 becomes 3, while a count
     * of 5 stays 5. For CZECH this leaves getRemainingTestNum at zero.
     */
    public static void setTestNumToTrialMax(Context context) {
        if(loadTestNum(context) < LanguageHelper.TEST_NUM_LIMIT) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putInt(KEY_TEST_NUM, LanguageHelper.TEST_NUM_LIMIT);
            editor.commit();
        }
    }
    

    public static int loadTestNum(Context context) {
        int testNum = PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_TEST_NUM, 0);
        return testNum;
    }


    /**
     * Checks in order: a bought full version or a language without a test limit gives
     * Integer.MAX_VALUE, an inactive trial gives 0, and otherwise the result is the limit minus
     * the used tests, clamped at zero. Example for CZECH with an active trial: 1 used test gives 3
     * - 1 = 2, and 5 used tests give -2, returned as 0.
     */
    public static int getRemainingTestNum(Context context) {
        int remainingTestNum = Integer.MAX_VALUE;
        
        if(isFullVersion()) {
            Log.d("AAA", "getRemainingTestNum - full version");
            return Integer.MAX_VALUE;
        }
        
        if(!LanguageHelper.isUsedTestNumLimit()) {
            Log.d("AAA", "getRemainingTestNum - test limit not used");
            return remainingTestNum;
        }


        int trialState = loadState(context);
        if(trialState == NOT_ACTIVATED ) {
            Log.d("AAA", "getRemainingTestNum - trial not activated");
            remainingTestNum = 0;
        } else{
            int testNum = PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_TEST_NUM, 0);
            remainingTestNum = LanguageHelper.getTestNumLimit() - testNum;
            Log.d("AAA", "getRemainingTestNum - remainingTestNum = " + remainingTestNum);

            if(remainingTestNum < 0) {
                remainingTestNum = 0;
            }
        }

        return remainingTestNum;
    }


    /**
     * Once the static cache holds FULL, preferences are not read again. Otherwise the stored state
     * is returned, or NOT_ACTIVATED if none is stored. The local variable shadows the static field
     * and does not update the cache.
     */
    public static int loadState(Context context) {
        if(state == FULL) {
            return FULL;
        }

        int state = PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_STATE, NOT_ACTIVATED);
        return state;
    }


    /**
     * Updates the static cache along with the stored value, so a saved FULL makes later loadState
     * calls return from the cache.
     */
    public static void saveState(Context context, int state) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(KEY_STATE, state);
        Licence.state = state;
        editor.commit();
    }


    /**
     * The work runs in ActivateTrialAsync; this method only builds it from the arguments and
     * starts it.
     */
    public static void activateTrialAsync(Context context, boolean byUser, OkCancelListener okCancelListener) {
        ActivateTrialAsync activateTrialAsync = new ActivateTrialAsync(context, byUser, okCancelListener);
        activateTrialAsync.execute();
    }




    public static String getPriceString() {
        return "...";
    }


    /**
     * Needs onCreate and a ready connection. The result of the purchase arrives later through
     * LicenceInAppBilling.onPurchasesUpdated.
     */
    public void purchase(String productId) {
        inAppBilling.purchase(productId);
    }


    /**
     * Delegates to the billing helper, which retries a failed price query a few times before
     * calling onCancel.
     */
    public void checkPriceAsync(String productId, OkCancelListener priceListener) {
        inAppBilling.checkPriceAsync(productId, priceListener);
    }



}
