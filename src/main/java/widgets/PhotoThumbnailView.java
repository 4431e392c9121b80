/*
 * An ImageView with one public photoId field set at construction; the view never reads it itself.
 */
package widgets;

import android.app.Activity;
import android.widget.ImageView;

/**
 * The thumbnail of one attached photo, holding the id of its photo record.
 */
public class PhotoThumbnailView extends ImageView {

    public long photoId;

    public PhotoThumbnailView(Activity activity, long photoId) {
        super(activity);
        this.photoId = photoId;
    }
}
