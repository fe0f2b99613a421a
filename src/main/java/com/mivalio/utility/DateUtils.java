package com.mivalio.utility;

import com.mivalio.appdata.Constants;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date text in and out. Text is read against the formats the app and the server use; a date in
 * the 'Z' format is UTC, every other format is local time.
 */
public class DateUtils implements Constants.DateFormat {
    /**
     * Tried in this order, and the first format that reads the whole text wins. So when a text
     * fits two formats, the earlier one decides whether it is read as UTC or as local time.
     */
    private static final String[] INPUT_FORMATS = {
            STANDARD_DATE_FORMAT_TZ,
            STANDARD_DATE_FORMAT,
            STANDARD_DATE_FORMAT_12,
            BACKEND_PICKUP_TIME,
            ONLY_DATE,
            TIME_FORMAT_24,
            TIME_FORMAT_12
    };
    /**
     * Created on first use. It holds no state, because every call builds its own SimpleDateFormat.
     */
    private static DateUtils dateUtils;

    public static DateUtils getInstance() {
        if (dateUtils == null) {
            dateUtils = new DateUtils();
        }
        return dateUtils;
    }

    public String getFormattedDate(Date date, String outputFormat) {
        return getDateFormat(outputFormat).format(date);
    }

    /**
     * Reads the text in any of the known formats; returns null when none of them matches the
     * whole text.
     */
    public Date getDate(String dateText) {
        if (dateText == null) {
            return null;
        }
        for (String format : INPUT_FORMATS) {
            SimpleDateFormat dateFormat = getDateFormat(format);
            // Not lenient, so out-of-range fields such as month 13 fail this format instead of
            // rolling into the next year.
            dateFormat.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = dateFormat.parse(dateText, position);
            // The end check rejects partial reads. For example, a date-only format would otherwise
            // accept the start of a full date-time and drop the time.
            if (date != null && position.getIndex() == dateText.length()) {
                return date;
            }
        }
        return null;
    }

    /**
     * Rewrites server date text in the given format; text in no known format is returned as it
     * is, and null gives "".
     */
    public String parseDateAs(String dateText, String outputFormat) {
        Date date = getDate(dateText);
        if (date == null) {
            return dateText == null ? "" : dateText;
        }
        return getFormattedDate(date, outputFormat);
    }

    /**
     * The full weekday name, e.g. "Monday".
     */
    public String getDayName(Date date) {
        return getDateFormat("EEEE").format(date);
    }

    /**
     * The time of day in TIME_FORMAT_12, e.g. 14, 5 gives "02:05 PM".
     */
    public String getTimeIn12Hours(int hourOfDay, int minute) {
        // Hour 0 gives "12:00 AM" and hour 12 gives "12:00 PM"; hours 13 to 23 give 1 to 11 PM.
        return String.format(Locale.ENGLISH, "%02d:%02d %s",
                hourOfDay % 12 == 0 ? 12 : hourOfDay % 12, minute, hourOfDay < 12 ? "AM" : "PM");
    }

    private SimpleDateFormat getDateFormat(String format) {
        // The English locale keeps month and day names and AM/PM the same on every device, so
        // server text parses whatever the device language is.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.ENGLISH);
        if (STANDARD_DATE_FORMAT_TZ.equals(format)) {
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return dateFormat;
    }
}
