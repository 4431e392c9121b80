package gmin.app.reservations.dds2.free.srch2;

import android.app.Activity;

/**
 * The reservation search screen. Its search modes are shared with the main screen, which starts
 * a future search, and with the search report of HtmlReportWriter.
 */
public class SearchRsv_v2 extends Activity {

    /** Lists the reservations from now on. */
    public static final int futureSearch = 1;
    /** Matches a text in the reservations. */
    public static final int searchByText = 2;
    /** Lists the reservations of one customer card. */
    public static final int searchByPerson = 3;
}
