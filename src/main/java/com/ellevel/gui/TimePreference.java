/*
 * Preference whose dialog is a 24-hour TimePicker. The chosen time lives in calendar and is saved
 * as an unpadded "hour:minute" string, so 9:05 is stored as "9:5". onSetInitialValue rebuilds
 * calendar from the saved string. getSummary shows a not-set text when that string parses
 * negative, and otherwise the calendar time in the device's time format.
 */
package com.ellevel.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import com.ellevel.R;
import com.ellevel.utils.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimePreference extends DialogPreference {

    private Context ctxt;
    private Calendar calendar;
    private TimePicker picker = null;

    /**
     * defStyle is ignored and 0 is passed on. calendar starts at now plus 15 minutes.
     */
    public TimePreference(Context ctxt, AttributeSet attrs, int defStyle) {
        super(ctxt, attrs, 0);
        this.ctxt = ctxt;
        this.setPositiveButtonText(R.string.set);
        this.setNegativeButtonText(R.string.cancel);
        calendar = new GregorianCalendar();
        calendar.add(Calendar.MINUTE, 15);
    }

    public TimePreference(Context ctxt) {
        this(ctxt, null);
        this.ctxt = ctxt;
    }

    public TimePreference(Context ctxt, AttributeSet attrs) {
        this(ctxt,attrs, 0);
        this.ctxt = ctxt;
    }

    @Override
    protected View onCreateDialogView() {
        // A new picker is made for each dialog, and onBindDialogView and onDialogClosed use it.
        picker = new TimePicker(getContext());
        picker.setIs24HourView(true);
        return picker;
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        picker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        picker.setCurrentMinute(calendar.get(Calendar.MINUTE));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            // calendar takes the new time before the change listener is asked, so it keeps that
            // time even if the listener refuses it.
            calendar.set(Calendar.HOUR_OF_DAY, picker.getCurrentHour());
            calendar.set(Calendar.MINUTE, picker.getCurrentMinute());

            StringBuilder timeBuilder = new StringBuilder();

            timeBuilder.append(picker.getCurrentHour());
            timeBuilder.append(':');
            // The summary is set before persistString, so its not-set check still reads the
            // previously stored string.
            setSummary(getSummary());
            timeBuilder.append(picker.getCurrentMinute());

            // The string is stored, and the view refreshed, only if the change listener accepts
            // it.
            if (callChangeListener(timeBuilder.toString())) {
                persistString(timeBuilder.toString());

                notifyChanged();
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return(a.getString(index));
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        // calendar falls back to now plus 15 minutes, and keeps that value when the stored time
        // parses to 0 or less.
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.MINUTE, 15);
        if (restore) {
            if (defaultValue == null) {
            	long parseTime = Utils.parseTime(getPersistedString((String) null));
            	if (parseTime > 0) {
            		calendar.setTimeInMillis(parseTime);
            	}
            } else {
            	long parseTime = Utils.parseTime(getPersistedString((String) defaultValue));
            	if (parseTime > 0) {
            		calendar.setTimeInMillis(parseTime);
            	}
            }
        } else {
            // getPersistedString returns the stored string if one exists, and otherwise this
            // default.
            if (defaultValue != null) {
            	long parseTime = Utils.parseTime(getPersistedString((String) defaultValue));
            	if (parseTime > 0) {
            		calendar.setTimeInMillis(parseTime);
            	}
            }
        }
        setSummary(getSummary());
    }

    @Override
    public CharSequence getSummary() {
        // Only a negative parse result counts as not set, so 0 falls through to the formatted
        // time.
        if(Utils.parseTime(getPersistedString((String) null)) < 0L) {
            return ctxt.getResources().getString(R.string.preferencesTimeNotSet);
        }

        StringBuilder summaryBuilder = new StringBuilder();
        
        summaryBuilder.append(ctxt.getResources().getString(R.string.preferencesTimeSummary));
        
        if (calendar == null) {
        	return(summaryBuilder.toString());
        }
        summaryBuilder.append(" ");
        // DateFormat.getTimeFormat follows the device's 12- or 24-hour setting, unlike the picker,
        // which is always 24-hour.
        summaryBuilder.append(DateFormat.getTimeFormat(getContext()).format(new Date(calendar.getTimeInMillis())));
        
        return(summaryBuilder.toString());
    }
}
