package net.dalritec.utils;

import android.content.Context;

import androidx.core.os.ConfigurationCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One point in time, held in milliseconds, read and written as text in the device's time zone and
 * the context's locale. A new object holds the current time.
 */
public class ComputableDate {
    private final Context mContext;
    private String mDateFormat = "yyyy-MM-dd HH:mm:ss";
    private long mTimeMillis = System.currentTimeMillis();

    public ComputableDate(Context context) {
        mContext = context;
    }

    public static long currentTimeSecSync() {
        // Integer division truncates: 1999 ms gives 1 s.
        return System.currentTimeMillis() / 1000L;
    }

    public static long currentTimeMillisSync() {
        return System.currentTimeMillis();
    }

    public void setDateFormat(String format) {
        mDateFormat = format;
    }

    public ComputableDate setDate(long milliseconds) {
        mTimeMillis = milliseconds;
        return this;
    }

    public ComputableDate setDate(int seconds) {
        // Multiplied as long, so a large count of seconds does not overflow int: 2,000,000,000 s
        // gives 2,000,000,000,000 ms.
        mTimeMillis = seconds * 1000L;
        return this;
    }

    /**
     * Parses text written in the current format. Text that does not parse sets the time to 0.
     */
    public ComputableDate setDate(String date) {
        try {
            // A new formatter on each call picks up the current locale and shares no
            // SimpleDateFormat state between threads.
            mTimeMillis = newFormat(mDateFormat).parse(date).getTime();
        } catch (ParseException e) {
            DebugLog.e("ComputableDate cannot parse \"" + date + "\" as " + mDateFormat);
            // 0 is the epoch, 1970-01-01 00:00:00 UTC.
            mTimeMillis = 0;
        }
        return this;
    }

    public long getCurrentTimeSecond() {
        // Division truncates toward zero: -1500 ms gives -1, not -2.
        return mTimeMillis / 1000L;
    }

    public String getCurrentTimeText() {
        return getCurrentTimeText(mDateFormat);
    }

    /**
     * Formats with the given pattern once; the current format stays as it is.
     */
    public String getCurrentTimeText(String format) {
        return newFormat(format).format(new Date(mTimeMillis));
    }

    private SimpleDateFormat newFormat(String format) {
        Locale locale = null;
        if (mContext != null) {
            // Takes the first locale of the configuration. Without a context, or with an empty
            // list, the default locale is used.
            locale = ConfigurationCompat.getLocales(mContext.getResources().getConfiguration()).get(0);
        }
        return new SimpleDateFormat(format, locale != null ? locale : Locale.getDefault());
    }
}
