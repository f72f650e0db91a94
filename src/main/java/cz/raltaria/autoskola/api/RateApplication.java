/*
 * Decides when to ask the user for a store rating and opens the rating screen, keeping all of its
 * state in the default shared preferences. The first call to test() only stamps a start time and
 * returns false. Later calls return true only when a day has passed since that stamp, the app is
 * not marked rated, the DIALOG_DISPLAYED flag is not set, the prompt was shown fewer than two
 * times and thirty days have passed since the last showing. Callers feed this back by calling
 * setDialogDisplayed after showing a prompt and applicationRated after a rating. rateApplication
 * then opens the in-app review flow on API 21 and above, and a store link on older systems.
 */
package cz.raltaria.autoskola.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import cz.raltaria.autoskola.utils.OtherUtils;

public class RateApplication {

    /**
     * This product fits in an int (86,400,000), unlike the thirty-day value below.
     */
    private final static long DELAY_AFTER_PURCHASE = 24*60*60*1000;//86400000 = 24h
    /**
     * The 30L forces long arithmetic, because 2,592,000,000 is larger than Integer.MAX_VALUE
     * (2,147,483,647) and an int product would overflow.
     */
    private final static long DELAY_AFTER_DLG_SHOW = 30L*24*60*60*1000; //2592000000 = 30 days
    private final static int MAX_DISPLAYED_NUM = 2;

    /**
     * These are preference keys: renaming any string makes existing installs read the default
     * value again under the new key.
     */
    private final static String DIALOG_DISPLAYED_TIME = "RateApplication.dialodDisplayedTimeC";
    private final static String DIALOG_DISPLAYED_NUM = "RateApplication.dialodDisplayedNumC";
    private final static String FIRST_PURCHASE_TIME_KEY = "RateApplication.firstPurchaseTime2";
    /**
     * This flag is only read in this class; when it is true, test() returns false without checking
     * anything else.
     */
    private final static String DIALOG_DISPLAYED = "RateApplication.dialodDisplayed2";
    private final static String RATED_TIME = "RateApplication.ratePressedTimeC";

    public static boolean test(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        long firstPurchaseTime = sp.getLong(FIRST_PURCHASE_TIME_KEY, 0);
        // Zero is the getLong default, meaning no stamp exists yet; the first call stores the
        // current time and refuses, so the earliest prompt comes at least a day later.
        if (firstPurchaseTime == 0) {
            setPurchaseTime(sp);
            return false;
        } else {

            boolean displayed = sp.getBoolean(DIALOG_DISPLAYED, false);
            if (displayed) {
                return false;
            }

            // The checks run in order: rated, then the purchase delay, then the showing count and
            // interval; any failure gives false.
            if (!wasRated(context)) {
                if (testPurchasedDelay(sp, firstPurchaseTime)) {
                    return testDisplayedDelay(sp);
                }
            }
            return false;
        }

    }

    private static void setPurchaseTime(SharedPreferences sp) {
        SharedPreferences.Editor ed = sp.edit();
        ed.putLong(FIRST_PURCHASE_TIME_KEY, OtherUtils.getNow());
        ed.commit();
        Log.d("AAA","setPurchaseTime, " + OtherUtils.getNow());
    }

    private static boolean testPurchasedDelay(SharedPreferences sp, long firstPurchaseTime) {
        long purchasedDiff = OtherUtils.getNow() - firstPurchaseTime;
        return (purchasedDiff > DELAY_AFTER_PURCHASE);
    }

    /**
     * When no prompt has been shown yet, the stored time defaults to 0, so the difference is the
     * whole epoch time and easily passes. Example: after a first showing at time T, num is 1 and
     * the next prompt is allowed only once now exceeds T + 2,592,000,000; after the second
     * showing, num is 2 and this returns false from then on.
     */
    private static boolean testDisplayedDelay(SharedPreferences sp) {
        int num = sp.getInt(DIALOG_DISPLAYED_NUM, 0);
        if (num >= MAX_DISPLAYED_NUM) {
            return false;

        } else {
            long displayedTime = sp.getLong(DIALOG_DISPLAYED_TIME, 0);
            long displayedDiff = OtherUtils.getNow() - displayedTime;
            Log.d("AAA","displayedDiff = " + displayedDiff);
            return (displayedDiff > DELAY_AFTER_DLG_SHOW);
        }
    }

    /**
     * Stamps the showing time and increments the count in a single commit; testDisplayedDelay
     * reads both values.
     */
    public static void setDialogDisplayed(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sp.edit();
        ed.putLong(DIALOG_DISPLAYED_TIME, OtherUtils.getNow());
        int displayedNum = sp.getInt(DIALOG_DISPLAYED_NUM, 0);
        Log.d("AAA","displayedNum = " + displayedNum);
        ed.putInt(DIALOG_DISPLAYED_NUM, displayedNum + 1);
        ed.commit();
    }

    public static void rateApplication(Activity activity, Context context) {
        // LOLLIPOP is API level 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rateApplication21(activity, context);
        } else {
            rateApplication16(context);
        }
    }

    /**
     * The market: scheme is tried first; when no installed app handles it, the same details page
     * opens over https instead.
     */
    public static void rateApplication16(Context context) {
        try {
            Intent rateIntent = rateIntentForUrl("market://details", context);
            context.startActivity(rateIntent);
        } catch (ActivityNotFoundException e) {
            Intent rateIntent = rateIntentForUrl(
                    "https://play.google.com/store/apps/details", context);
            context.startActivity(rateIntent);
        }
    }

    /**
     * ReviewInfo is requested asynchronously, and the review flow is launched on the given
     * activity only when that request succeeds; a failed request shows nothing and reports nothing
     * to the caller.
     */
    public static void rateApplication21(Activity activity, Context context) {
        final ReviewManager manager = ReviewManagerFactory.create(context);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
                if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();
                    Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                    flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            // Nothing to do when the review flow finishes.
                        }
                    });
                }
            }
        });
    }

    private static Intent rateIntentForUrl(String url, Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", url, context.getPackageName())));
            // NO_HISTORY keeps the store screen off the back stack, and NEW_DOCUMENT with
            // MULTIPLE_TASK opens it in a task of its own.
            int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
            intent.addFlags(flags);
            return intent;
        } catch(Exception ex) {
            return null;
        }
    }

    /**
     * Any nonzero stored time makes wasRated true, which stops test() from ever returning true
     * again.
     */
    public static void applicationRated(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sp.edit();
        ed.putLong(RATED_TIME, OtherUtils.getNow());
        ed.commit();
    }

    private static boolean wasRated(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        long ratePressed = sp.getLong(RATED_TIME, 0);
        return (ratePressed > 0);
    }

}
