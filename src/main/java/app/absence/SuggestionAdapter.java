/*
 * Keeps the given names as the items of an ArrayAdapter drawn with the given row layout; filtering
 * by typed text is the ArrayAdapter's own filter over that array.
 */
package app.absence;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * The customer suggestions of the reservation form's name field: the names taken from the
 * customer map, filtered by what is typed (a name matches when it or one of its words starts
 * with the text). The caller matches a picked name back to its id through the same map.
 */
public class SuggestionAdapter extends ArrayAdapter<String> {

    public SuggestionAdapter(Context context, int layout, String[] names, ServiceMap customers) {
        super(context, layout, names);
    }
}
