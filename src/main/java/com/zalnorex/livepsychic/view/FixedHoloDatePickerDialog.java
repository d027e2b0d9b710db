/*
 * Passes the theme of the context to DatePickerDialog, then forces the picker into spinners with
 * no calendar view.
 */
package com.zalnorex.livepsychic.view;

import android.app.DatePickerDialog;
import android.content.Context;

import androidx.appcompat.view.ContextThemeWrapper;

/**
 * A date picker dialog that keeps the spinner (Holo) look of the theme its context wraps. The
 * plain DatePickerDialog looks its dialog theme up through the context theme's
 * datePickerDialogTheme attribute, which can lead to the calendar picker; this one takes the
 * wrapped theme itself as the dialog theme and shows the spinners without the calendar beside them.
 */
public class FixedHoloDatePickerDialog extends DatePickerDialog {

    public FixedHoloDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
        super(context, themeOf(context), callBack, year, monthOfYear, dayOfMonth);
        // These setters have no effect on a picker in calendar mode, which is why the theme passed
        // to super matters as well.
        getDatePicker().setCalendarViewShown(false);
        getDatePicker().setSpinnersShown(true);
    }

    /** The theme the context wraps, or 0 (the context's dialog theme) for any other context. */
    private static int themeOf(Context context) {
        if (context instanceof ContextThemeWrapper) {
            // getThemeResId belongs to the appcompat wrapper. An activity extends
            // android.view.ContextThemeWrapper instead, so it is not matched here and gets 0.
            return ((ContextThemeWrapper) context).getThemeResId();
        }
        return 0;
    }
}
