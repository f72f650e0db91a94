package cz.raltaria.autoskola.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import cz.raltaria.autoskola.R;
import cz.raltaria.autoskola.api.Folders;
import cz.raltaria.autoskola.api.LanguageHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

/**
 * Other utils
 */
public class OtherUtils {

    public static final int TYPE_OK = 1;
    public static final int TYPE_ERROR = 2;
    public static final int TYPE_NEUTRAL = 3;

    /** Owner height, used for the toast offset */
    private static int ownerHeight;

    /**
     * Alternative to onCreate for this class
     * @param ownerHeight Owner height
     */
    public static void onCreate(int ownerHeight) {
        OtherUtils.ownerHeight = ownerHeight;
    }

    /**
     * Displays a Toast with given text, duration and type
     * @param context Context to use
     * @param text Text to display
     * @param duration Duration
     * @param type One of the possible Toast styles (ok, neutral, etc.)
     */
    public static void toast(Context context, final String text, int duration, int type) {
        if (context == null) {
            return;
        }

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.custom_toast, null);

        TextView tv = layout.findViewById(R.id.toast_message);
        tv.setText(text);

        // TYPE_OK and unknown types keep the background defined in the layout.
        switch (type) {
            case TYPE_ERROR:
                layout.setBackgroundResource(R.drawable.toast_rectangle_error);
                break;

            case TYPE_NEUTRAL:
                layout.setBackgroundResource(R.drawable.toast_rectangle_neutral);
                break;
        }

        Toast toast = new Toast(context);
        // The vertical offset is one fifteenth of the owner height. For example, 1500 px gives 100
        // px.
        toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL,0, ownerHeight/15);
        toast.setDuration(duration);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Shows toast after 100ms
     * @param context Context
     * @param text Text
     * @param duration Duration
     * @param type Type
     */
    public static void toastAsync(final Context context, final String text, final int duration, final int type) {
        // The context must be an Activity, because the toast is posted back through runOnUiThread
        // after a 100 ms sleep on a background thread.
        new Thread() {
            @Override public void run() {
                try {
                    sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override public void run() {
                        toast(context, text, duration, type);
                    }
                });
            }
        }.start();
    }

    public static void openPage(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            toast(context, context.getString(R.string.app_restart), Toast.LENGTH_SHORT, OtherUtils.TYPE_NEUTRAL);
        }
    }

    /**
     * Send text
     * @param context Application context
     * @param subject Title
     * @param text Text
     */
    public static void sendText(Context context, String subject, String text) {
        // The recipient comes from LanguageHelper, so it can differ per language.
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ LanguageHelper.getEmail() });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.button_Send)));
    }

    /**
     * Deletes folder or file recursively
     * @param fileOrDirectory Folder/file to delete
     * @return <code>true</code> if successful, otherwise <code>false</code>
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        // Failures to delete children are ignored. The return value only reflects the final
        // delete, which fails for a directory that still has contents.
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }

        return fileOrDirectory.delete();
    }

    /**
     * Remove file suffix from given file name.
     * @param fileName File name.
     * @return File name without suffix.
     */
    public static String removeSuffixFromFileName(String fileName) {
        int index = fileName.lastIndexOf(".");

        // Names without a dot, or whose only dot comes first, are returned unchanged. For example,
        // ".png" stays ".png" and "a.b.png" becomes "a.b".
        if (index <= 0) {
            return fileName;
        }

        return fileName.substring(0, index);
    }

    /**
     * Get input stream of picture.
     * @param context Context.
     * @param folder Folder.
     * @param fileName File name with suffix.
     * @return Input stream of null.
     */
    public static InputStream getPictureInputStream(Context context, String folder, String fileName) {
        InputStream is = null;
        String  fileNameWithoutSuffix;
        String path = Folders.getPicturePath(folder);

        // Tries the exact name first, then the same base name with .png, then with .jpg. The
        // caller owns and must close the returned stream.
        try {
            is = new FileInputStream(path + "/" + fileName);
        } catch (IOException e) {
            fileNameWithoutSuffix = removeSuffixFromFileName(fileName);
            try {
                is = new FileInputStream(path + "/" + fileNameWithoutSuffix + ".png");
            } catch (IOException e1) {
                try {
                    is = new FileInputStream(path + "/" + fileNameWithoutSuffix + ".jpg");
                } catch (IOException e2) {
                    return null;
                }
            }
        }

        return is;
    }

    /**
     * Set image to given ImageView
     * @param context Context
     * @param view ImageView
     * @param folder Folder where to find file
     * @param fileName File of image
     * @param dimensions Array of 2 integers which will be filled with [0]-width and [1]-height. Can be null if not needed.
     * @return <code>true</code> if successfully set, otherwise <code>false</code>
     */
    public static boolean setImageFromFile(Context context, ImageView view, String folder, String fileName, int[] dimensions) {
        InputStream is;

        try {
            is = getPictureInputStream(context, folder, fileName);
            if (is == null) {
                return false;
            }

            Bitmap bm = loadBitmap(is);
            if (bm == null) {
                is.close();
                return false;
            }

            is.close();
            view.setImageBitmap(bm);
            // When dimensions is given it needs at least 2 elements.
            if (dimensions != null) {
                dimensions[0] = bm.getWidth();
                dimensions[1] = bm.getHeight();
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Get bitmap from file
     * @param context Context
     * @param folder Folder where to find file
     * @param fileName File name
     * @return Bitmap or null
     */
    public static Bitmap loadBitmapFromFile(Context context, String folder, String fileName) {
        Bitmap bitmap;
        InputStream is = null;

        try {
            is = getPictureInputStream(context, folder, fileName);
            if (is == null) {
                return null;
            }

            bitmap = loadBitmap(is);
            if (bitmap == null) {
                is.close();
                return null;
            }

            return bitmap;
        } catch (Exception e) {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ioE) {
                    ioE.printStackTrace();
                }
            }
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Get bitmap from InputStream
     * @param is InputStream
     * @return Bitmap or null
     */
    public static Bitmap loadBitmap(InputStream is) {
        Bitmap bitmap = null;

        try {
            // decodeStream returns null for data it cannot decode, and that null is passed on to
            // the caller.
            bitmap = BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            try {
                is.close();
            } catch (IOException ioE) {
                ioE.printStackTrace();
            }
            return null;
        } catch (OutOfMemoryError e) {
            try {
                is.close();
            } catch (IOException ioE) {
                ioE.printStackTrace();
            }
            return null;
        }

        // The stream is closed on every path, so callers' later close calls hit an already closed
        // stream.
        try {
            is.close();
        } catch (IOException e) {        }

        return bitmap;
    }
	
    /**
     * Vibrates for a moment
     * @param context Context
     * @param vibrDuration Vibration duration
     */
    public static void vibrate(Context context, int vibrDuration) {
        try {
            // Any failure, for example a SecurityException without the VIBRATE permission, is
            // silently ignored.
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) {
                v.vibrate(vibrDuration);
            }

        } catch (Exception e) {}
    }
	
    /**
     * Shuffle items of an array
     * @param ar Array
     */
    public static void shuffleArray(int[] ar) {
        Random rnd = new Random();
        int i;

        // This is a Fisher–Yates shuffle: each position from the end swaps with a random index in
        // 0..i.
        for (i=ar.length-1; i>0; i--) {
            int index = rnd.nextInt(i+1);
            // The XOR swap needs distinct indexes, because XOR-ing an element with itself would
            // zero it.
            if (index != i) {
                ar[index] ^= ar[i];
                ar[i] ^= ar[index];
                ar[index] ^= ar[i];
            }
        }
    }

    /**
     * Format time for user
     * @param context Context
     * @param timeMillis Time in milliseconds
     * @return Formatted time.
     */
    private static String formatTimeForUser(Context context, long timeMillis) {
        return DateFormat.getTimeFormat(context).format(timeMillis);
    }

    /**
     * Format date for user
     * @param context Context
     * @param dateMillis Date in milliseconds
     * @return Formatted date
     */
    public static String formatDateForUser(Context context, long dateMillis) {
        return DateFormat.getDateFormat(context).format(dateMillis);
    }

    /**
     * Format date and time for user
     * @param context Context
     * @param dateTimeMillis Date and time in milliseconds
     * @return Formatted date and time
     */
    public static String formatDateTimeForUser(Context context, long dateTimeMillis) {
        return formatDateForUser(context, dateTimeMillis) + " " + formatTimeForUser(context, dateTimeMillis);
    }

    /**
     * Formats date (GMT) as day.month.year.
     * @param dateMillis Time in milliseconds
     * @return Formatted date
     */
    public static String formatDate(long dateMillis) {
        // GMT keeps the calendar day independent of the device time zone.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.setTimeInMillis(dateMillis);

        // Calendar.MONTH is zero-based, hence the +1. %02d is only a minimum width, so the year
        // prints all its digits.
        return String.format("%02d.%02d.%02d", cal.get(Calendar.DATE), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR));
    }

    /**
     * Encode with SHA1
     * @param str Text to encode
     * @return Encoded text.
     */
    public static String getSha1Hex(String str) {
        MessageDigest messageDigest;
        StringBuilder hexString;

        try {
            messageDigest = MessageDigest.getInstance("SHA-1");
            messageDigest.update(str.getBytes("UTF-8"));
            byte[] digest = messageDigest.digest();

            hexString = new StringBuilder();
            for (byte b : digest) {
                // Adding 0x100 and dropping the first char forces two hex digits per byte. For
                // example, 0x0a becomes "10a" and then "0a", and 20 bytes give 40 chars.
                hexString.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }

            return hexString.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // Callers get null instead of a hash when hashing fails.
            return null;
        }
    }

    /**
     * Save string to file
     * @param folder Folder to save in
     * @param fileName Filename with suffix
     * @param content String to save
     * @return <code>true</code> on success. Otherwise <code>false</code>.
     */
    public static boolean saveStringToFile(String folder, String fileName, String content) {
        try {
            new File(folder).mkdirs();
            // FileWriter replaces any existing file and writes in the platform default charset.
            BufferedWriter bw = new BufferedWriter(new FileWriter(folder + "/" + fileName));
            try {
                bw.write(content);
            } finally {
                bw.close();
            }
            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Get version code of this package
     * @param context Context
     * @return Version code
     */
    public static int getVersionCode(Context context) {
        try {
            // Returns 0 when the package info cannot be read.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Convert View to Bitmap
     * @param view View
     * @return Bitmap
     */
    public static Bitmap createBitmapFromView(View view) {
        // The view must already be laid out, because createBitmap throws for a width or height of
        // 0.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Send email with attachment
     * @param context Context
     * @param path Path to file
     * @param title E-mail title
     * @param emailText E-mail text
     * @param mimeType Attachment mime type
     */
    public static void sendFileByEmail(Context context, String path, String title, String emailText, String mimeType) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);

        emailIntent.setType(mimeType);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        emailIntent.putExtra(Intent.EXTRA_TEXT, emailText);
        File file = new File(path);

        if (!file.exists() || !file.canRead()) {
            toast(context, context.getString(R.string.error_Internal), Toast.LENGTH_SHORT, OtherUtils.TYPE_NEUTRAL);
            return;
        }

        Uri uri;
        try {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                uri = Uri.parse("file://" + file);
            } else {
                uri = FileProvider.getUriForFile(context.getApplicationContext(), context.getApplicationContext().getPackageName() + ".provider", new File(path));
            }
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);

            // Start an activity
            context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.dialogs_Send)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copy file
     * @param inFile Source file InputStream
     * @param outFile Target file OutputStream
     * @return Boolean
     */
    public static boolean copyFile(InputStream inFile, FileOutputStream outFile) {
        // Neither stream is closed here; the caller owns both.
        final int BUFFER_SIZE = 1024;
        byte[] buffer = new byte[BUFFER_SIZE];
        int size;

        try {
            while ((size = inFile.read(buffer)) != -1){
                outFile.write(buffer, 0, size);
            }
        } catch (IOException e) {
            return false;
        }

        return true;
    }

    /**
     * Get time
     * @return Calendar in milliseconds
     */
    public static long getNow() {
        // Epoch milliseconds do not depend on the time zone, so GMT here has no effect on the
        // result.
        return Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis();
    }

    /**
     * Checks if string is empty.
     * @param string String to check
     * @return <code>true</code> if string is <code>null</code> or empty.
     *         <code>false</code> if not empty.
     */
    public static boolean isEmpty(String string) {
        return string == null || string.isEmpty();
    }
}
