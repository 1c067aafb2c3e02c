package uk.co.evrirel.vision.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Locale;

/**
 * Static helpers shared by the screens and the models.
 */
public class Util {

    /** UK mobile numbers: 07 and nine more digits. */
    private static final String MOBILE_NUMBER = "07\\d{9}";
    /** UK numbers: 0 and nine or ten more digits. */
    private static final String PHONE_NUMBER = "0\\d{9,10}";

    /**
     * Drops spaces, dashes and brackets and writes an international UK prefix (+44, 0044 or 44)
     * as the national 0, so "+44 (0)7700 900123" and "07700 900123" both give "07700900123".
     */
    private static String toNationalNumber(String number) {
        String digits = number.replaceAll("[\\s\\-()]", "");
        if (digits.startsWith("+44")) {
            digits = "0" + digits.substring(3);
        } else if (digits.startsWith("0044")) {
            digits = "0" + digits.substring(4);
        } else if (digits.startsWith("44")) {
            digits = "0" + digits.substring(2);
        }
        return digits.replaceFirst("^00", "0");
    }

    /**
     * True for a UK mobile number, which decides whether it is sent as the mobile or the home
     * number and whether SMS contact can be offered.
     */
    public static boolean isMobilePhoneNumber(String number) {
        return number != null && toNationalNumber(number).matches(MOBILE_NUMBER);
    }

    /**
     * True for a well-formed UK phone number, mobile or not.
     */
    public static boolean isMobilePhoneNumberValid(String number) {
        return number != null && toNationalNumber(number).matches(PHONE_NUMBER);
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The display size in pixels, x being the width.
     */
    public static Point getScreenSizesPoint(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        return size;
    }

    /**
     * The letter for a list position: 0 gives "A", 1 gives "B".
     */
    public static String getAlphabetCharacterFromPosition(int position) {
        return String.valueOf((char) ('A' + position));
    }

    public static boolean hasPhoneCapabilities(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Lets the user pick a mail app to write to the address with the subject filled in.
     */
    public static void sendEmail(Context context, String to, String subject) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        Intent chooser = Intent.createChooser(intent, null);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /**
     * Writes a day or day range in short proper-case names, "MON - SAT" giving "Mon - Sat".
     */
    public static String getProperShortWeekNames(String days) {
        String[] names = days.split(" - ");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            String name = names[i].trim();
            if (name.length() > 3) {
                name = name.substring(0, 3);
            }
            if (i > 0) {
                sb.append(" - ");
            }
            if (name.length() > 0) {
                sb.append(name.substring(0, 1).toUpperCase(Locale.UK));
                sb.append(name.substring(1).toLowerCase(Locale.UK));
            }
        }
        return sb.toString();
    }

    public static boolean isArrayEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * Measures, lays out and draws a view that has no parent into a bitmap of its own size.
     */
    public static Bitmap createDrawableFromView(Context context, View view) {
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static void copyFile(File src, File dst) throws IOException {
        FileUtils.copyFile(src, dst);
    }
}
