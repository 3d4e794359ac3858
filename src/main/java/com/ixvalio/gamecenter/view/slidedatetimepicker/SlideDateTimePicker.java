/*
 * Builder collects a FragmentManager, a listener and an initial date (default now), and build
 * wraps it. show creates a new DateTimeDialogFragment on every call, copies the listener and date
 * into its fields and shows it under one tag. onCreateDialog loads a date picker and a 24-hour
 * time picker from the initial date. It builds an AlertDialog whose OK button reads the pickers
 * back into the same Calendar.
 */
package com.ixvalio.gamecenter.view.slidedatetimepicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.ixvalio.gamecenter.R;

import java.util.Calendar;
import java.util.Date;

/**
 * A dialog to pick a date and a time, starting at the initial date. OK hands the picked moment to
 * the listener's onDateTimeSet; Cancel, Back or a touch outside calls its onDateTimeCancel.
 * Built with new Builder(fragmentManager).setListener(..).setInitialDate(..).build().show().
 */
public class SlideDateTimePicker {

    private final Builder mBuilder;

    private SlideDateTimePicker(Builder builder) {
        mBuilder = builder;
    }

    public void show() {
        // A new fragment on each call, so each dialog uses the builder's values as they are at
        // that moment.
        DateTimeDialogFragment dialog = new DateTimeDialogFragment();
        dialog.mListener = mBuilder.mListener;
        dialog.mInitialDate = mBuilder.mInitialDate;
        dialog.show(mBuilder.mFragmentManager, "slideDateTimePicker");
    }

    public static class Builder {
        private final FragmentManager mFragmentManager;
        private SlideDateTimeListener mListener;
        /**
         * Defaults to the moment the Builder was created.
         */
        private Date mInitialDate = new Date();

        public Builder(FragmentManager fragmentManager) {
            mFragmentManager = fragmentManager;
        }

        public Builder setListener(SlideDateTimeListener listener) {
            mListener = listener;
            return this;
        }

        public Builder setInitialDate(Date initialDate) {
            mInitialDate = initialDate;
            return this;
        }

        public SlideDateTimePicker build() {
            return new SlideDateTimePicker(this);
        }
    }

    public static class DateTimeDialogFragment extends DialogFragment {
        /**
         * Filled in directly by show before the fragment is shown.
         */
        private SlideDateTimeListener mListener;
        private Date mInitialDate;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_date_time, null);
            final DatePicker datePicker = (DatePicker) view.findViewById(R.id.datePicker);
            final TimePicker timePicker = (TimePicker) view.findViewById(R.id.timePicker);
            // One Calendar serves both to load the pickers and to build the result, so the result
            // keeps its time zone.
            final Calendar calendar = Calendar.getInstance();
            calendar.setTime(mInitialDate);
            // Calendar months start at 0, as DatePicker's do, so the month is passed unchanged.
            datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
            // The 24-hour view shows HOUR_OF_DAY (0..23) as it is, with no AM/PM split.
            timePicker.setIs24HourView(true);
            timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
            return new AlertDialog.Builder(getActivity())
                    .setView(view)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Seconds become 0: picking 14:30 over an initial 14:05:42 gives
                            // 14:30:00.
                            calendar.set(datePicker.getYear(), datePicker.getMonth(),
                                    datePicker.getDayOfMonth(), timePicker.getCurrentHour(),
                                    timePicker.getCurrentMinute(), 0);
                            // The six-field set leaves milliseconds alone, so without this they
                            // would keep the initial date's value.
                            calendar.set(Calendar.MILLISECOND, 0);
                            // Needs a listener set through the Builder.
                            mListener.onDateTimeSet(calendar.getTime());
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The Cancel button dismisses the dialog without cancelling it, so
                            // onCancel does not also report it.
                            mListener.onDateTimeCancel();
                        }
                    })
                    .create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            // Reached on Back or a touch outside the dialog, both of which cancel it; super runs
            // first.
            mListener.onDateTimeCancel();
        }
    }
}
