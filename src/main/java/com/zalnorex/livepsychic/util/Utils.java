/*
 * Stateless helpers for screens: a network check, a permission settings dialog, dp-to-pixel
 * conversion, and formatting of dollar amounts, per-unit costs, counts and durations. All
 * formatting uses Locale.US, so the output does not change with the device language.
 */
package com.zalnorex.livepsychic.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;

import androidx.appcompat.app.AlertDialog;

import com.zalnorex.livepsychic.R;

import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class Utils {

    private Utils() {
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no network. A network that is still
        // connecting has info but isConnected returns false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Explains why a permission is needed and offers the app's system settings page. */
    public static void showSettingsAlert(Activity activity, String message) {
        new AlertDialog.Builder(activity, R.style.AlertDialogStyle)
                .setMessage(message)
                .setPositiveButton(R.string.settings, (dialog, which) -> activity.startActivity(
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null))))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static int dpToPx(int dp) {
        // Uses the system display density rather than a window's. For example, 48 dp at density
        // 2.0 gives 96 px, and 1 dp at density 1.5 rounds 1.5 up to 2.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static String formatCurrency(Context context, double amount) {
        // For example, 1.5 gives "$1.50", and -1.5 gives "$-1.50".
        return String.format(Locale.US, "$%.2f", amount);
    }

    public static String formatCurrencyThreeDecimals(Context context, double amount) {
        // For example, 0.25 gives "$0.250".
        return String.format(Locale.US, "$%.3f", amount);
    }

    /**
     * The cost per unit in bold, for example "$1.99/mesg. ". A higher last cost stands before it
     * struck through, at the given relative size, to show the reduction.
     */
    public static Spannable formatCost(Context context, double cost, double lastCost, float lastCostSize, String unit) {
        // For example, cost 1.99 with last cost 2.99 and unit "mesg. " builds "$2.99 $1.99/mesg.
        // ", with "$2.99" struck through and "$1.99" bold.
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // Only a strictly higher last cost is shown. An equal or lower last cost, including 0, is
        // left out.
        if (lastCost > cost) {
            builder.append(formatCurrency(context, lastCost));
            // Both spans cover only the old price. They are EXCLUSIVE_EXCLUSIVE, so the text
            // appended after them does not take them on.
            builder.setSpan(new StrikethroughSpan(), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new RelativeSizeSpan(lastCostSize), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(' ');
        }
        // start marks where the current price begins, which is after the old price and its space
        // when they are present.
        int start = builder.length();
        builder.append(formatCurrency(context, cost));
        builder.setSpan(new StyleSpan(Typeface.BOLD), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append('/').append(unit);
        return builder;
    }

    public static Spannable formatMessageCost(Context context, double cost, double lastCost) {
        // Size 1.0 keeps the old price at the same size as the new one.
        return formatCost(context, cost, lastCost, 1.0f, "mesg. ");
    }

    public static Spannable formatCallCost(Context context, double cost, double lastCost) {
        return formatCost(context, cost, lastCost, 1.0f, "min. ");
    }

    public static String numberFormat(long number) {
        // Groups with commas, so 1234567 gives "1,234,567".
        return NumberFormat.getIntegerInstance(Locale.US).format(number);
    }

    /** "m:ss" under an hour, "h:mm:ss" from an hour on. */
    public static String secondsToTime(int seconds) {
        // For example, 3725 s gives 1 hour and 2 minutes, so "1:02:05", while 125 s gives "2:05".
        int hours = seconds / 3600;
        int minutes = seconds % 3600 / 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    public static long getDateDiff(Date from, Date to, TimeUnit unit) {
        // TimeUnit.convert truncates, so two dates 90 s apart give 1 in MINUTES. The result is
        // negative when to is before from.
        return unit.convert(to.getTime() - from.getTime(), TimeUnit.MILLISECONDS);
    }
}
