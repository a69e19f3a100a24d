package gov.drasato.rocv.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Date format of the sets table's date_created column. Its text sorts in time order, so an ORDER BY
 * on the column orders sets by date.
 */
public class DBDateFormat extends SimpleDateFormat {

    private DBDateFormat() {
        // Fields are zero-padded, largest unit first, on a 24-hour clock. Locale.US keeps the
        // digits ASCII so the text comparison holds.
        super("yyyy-MM-dd HH:mm:ss", Locale.US);
    }

    /** A new instance each call, since a SimpleDateFormat must not be shared between threads. */
    public static DBDateFormat getDBInstance() {
        return new DBDateFormat();
    }
}
