/*
 * Manages photo attachments kept under a folder read from settings: photo_folder_path followed by
 * the spath string. importFile copies a file into that folder and records it; showThumbnails
 * decodes or reuses a cached thumbnail ("t" + file name) for each record and posts image views
 * into a container. The delete helpers and deleteCallback remove a photo and its thumbnail by file
 * name, and deleteCallback also removes the database row and the on-screen thumbnail.
 * decodeScaledBitmap samples, scales and EXIF-rotates images for the thumbnails. The instance
 * methods use the activity and repository given to the constructor.
 */
package app.absence;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import gmin.app.reservations.dds2.free.PhotoViewAct;
import gmin.app.reservations.dds2.free.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import widgets.PhotoThumbnailView;

public class AbsenceFileManager {

    /**
     * Aspect mode for decodeScaledBitmap: with this value, the width factor is used for both axes;
     * any other value scales height separately to targetHeight.
     */
    public static int keepAspect = 1;
    /**
     * Used by the instance methods and deleteCallback for resources, settings, views and starting
     * activities.
     */
    Activity activity;
    DatabaseHelper repository;

    public AbsenceFileManager(Activity activity, DatabaseHelper repository) {
        this.activity = activity;
        this.repository = repository;
    }

    /**
     * Returns the largest power of two that keeps both sampled sides at least as large as
     * requested. Example: 4000x3000 with 200x150 halves to 2000x1500; 1, 2, 4 and 8 still fit, and
     * 16 is reached when 125 < 200 stops the loop, giving 16 and a decoded size of 250x187. An
     * image no larger than requested gets 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        final int height = options.outHeight;
        final int width = options.outWidth;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Maps the EXIF orientation to clockwise degrees. Normal, any other tag value, or any
     * exception while reading gives 0.
     */
    private static int readExifRotation(String path) {
        int rotate = 0;
        try {
            File imageFile = new File(path);
            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotate;
    }

    /**
     * Decodes in two passes: the first reads only the bounds to choose inSampleSize, and the
     * second decodes the sampled bitmap. It then scales by targetWidth divided by the sampled
     * width, so a 250-wide sample with target 200 gives a factor of 0.8, and rotates by the EXIF
     * angle. A targetWidth of -1 skips both sampling and scaling. It returns null if the file
     * cannot be decoded or every attempt fails.
     */
    public static Bitmap decodeScaledBitmap(String path, int targetWidth, int targetHeight, int aspectMode) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = true;
        opts.inJustDecodeBounds = true;
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        BitmapFactory.decodeFile(path, opts);
        if (targetWidth == -1 || targetWidth == -1)
            opts.inSampleSize = 1;
        else
            opts.inSampleSize = calculateInSampleSize(opts, targetWidth, targetHeight);
        opts.inJustDecodeBounds = false;

        Bitmap source = BitmapFactory.decodeFile(path, opts);
        if (source == null)
            return null;

        Bitmap scaled;
        boolean success = false;
        int origWidth = source.getWidth();
        int origHeight = source.getHeight();
        float factorY = 1;
        float factorX = factorY;
        if (targetWidth != -1) {
            factorX = (float) targetWidth / origWidth;
            if (aspectMode != keepAspect)
                factorY = (float) targetHeight / origHeight;
            else
                factorY = factorX;
        }
        Matrix matrix = new Matrix();
        if (targetWidth != -1)
            matrix.postScale(factorX, factorY);
        // Rotation is posted after the scale, so the scale factors refer to the unrotated image.
        matrix.postRotate(readExifRotation(path));
        scaled = null;

        // Retry with a smaller area when creating the bitmap fails
        for (int attempt = 0; attempt < 4; attempt++) {
            try {
                scaled = Bitmap.createBitmap(source, 0, 0, origWidth, origHeight, matrix,
                        false);
                success = true;
            } catch (Exception | OutOfMemoryError e) {
                origWidth *= 0.75;
                origHeight *= 0.75;
            }
            if (success) break;
        }
        return scaled;
    }

    /**
     * Loads the file through Picasso, fitted to the view's size and bypassing its memory cache
     * both for reading and storing. errView is hidden once Picasso reports either outcome.
     */
    public static void loadImageInto(Context context, String photoPath, ImageView imageView, final View errView) {
        Picasso.with(context)
                .load("file:///" + photoPath)
                .fit()
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        errView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {
                        errView.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Removes the photo file and its "t" thumbnail for every photo record of serviceId. The
     * database rows are left in place. It does nothing if the folder setting is null or empty, or
     * if no records are returned.
     */
    public static void deleteAllFiles(long serviceId, Activity activity, DatabaseHelper repository) {
        new StorageManager(activity);
        ContentValues configRow = StorageManager.readSettings(activity);
        String directoryPath = configRow.getAsString(activity.getResources().getString(R.string.photo_folder_path));
        if (directoryPath == null) return;
        if (directoryPath.equals("")) return;
        String photoFolderPath = directoryPath + "/" + activity.getResources().getString(R.string.spath);
        ArrayList<AbsenceEntry> photoRecords = AbsenceDatabase.getPhotos(serviceId, activity, repository);
        if (photoRecords == null) return;
        for (AbsenceEntry photoItem : photoRecords) {
            String fileName = photoItem.getValues().getAsString(activity.getResources().getString(R.string.pfn));
            File photoFile = new File(photoFolderPath + "/" + fileName);
            try {
                photoFile.delete();
            } catch (Exception e) {
            }
            // Thumbnails are stored next to the photo with a "t" prefix
            File thumbFile = new File(photoFolderPath + "/" + "t" + fileName);
            try {
                thumbFile.delete();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The same as deleteAllFiles, but for the single record photoRecordId.
     */
    public static void deleteFile(long photoRecordId, Activity activity, DatabaseHelper repository) {
        new StorageManager(activity);
        ContentValues configRow = StorageManager.readSettings(activity);
        String directoryPath = configRow.getAsString(activity.getResources().getString(R.string.photo_folder_path));
        if (directoryPath == null) return;
        if (directoryPath.equals("")) return;
        String photoFolderPath = directoryPath + "/" + activity.getResources().getString(R.string.spath);
        ContentValues photoRecord = AbsenceDatabase.getPhoto(photoRecordId, activity, repository);
        if (photoRecord == null) return;
        String fileName = photoRecord.getAsString(activity.getResources().getString(R.string.pfn));
        File photoFile = new File(photoFolderPath + "/" + fileName);
        try {
            photoFile.delete();
        } catch (Exception e) {
        }
        File thumbFile = new File(photoFolderPath + "/" + "t" + fileName);
        try {
            thumbFile.delete();
        } catch (Exception e) {
        }
    }

    /**
     * Copies sourcePath into the photo folder under its own file name, overwriting any file
     * already there with that name, and creates the folder if needed. The source is deleted and a
     * row linking serviceId to the file name is inserted only after the copy succeeds.
     */
    public void importFile(Context context, long serviceId, String sourcePath) {
        if (sourcePath == null) return;
        if (sourcePath.equals("")) return;
        String fileName;
        try {
            File sourceFile = new File(sourcePath);
            fileName = sourceFile.getName();
            sourceFile.getAbsolutePath().replace(sourceFile.getName(), "");
        } catch (Exception e) {
            return;
        }
        new StorageManager(activity);
        ContentValues configRow = StorageManager.readSettings(activity);
        String directoryPath = configRow.getAsString(activity.getResources().getString(R.string.photo_folder_path));
        if (directoryPath == null) return;
        if (directoryPath.equals("")) return;
        String photoFolderPath = directoryPath + "/" + activity.getResources().getString(R.string.spath);
        try {
            byte[] buffer = new byte[1024];
            int length;
            File photoDir = new File(photoFolderPath);
            if (!photoDir.exists()) photoDir.mkdirs();
            try (InputStream in = new FileInputStream(sourcePath);
                    OutputStream out = new FileOutputStream(photoFolderPath + "/" + fileName)) {
                while ((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                }
                in.close();
                out.flush();
                out.close();
            }
            File toBeDeleted = new File(sourcePath);
            toBeDeleted.delete();
        } catch (Exception e) {
            // Nothing is recorded and the source is kept when the copy fails.
            return;
        }
        ContentValues photoRecord = new ContentValues();
        photoRecord.put(activity.getResources().getString(R.string.sid), serviceId);
        photoRecord.put(activity.getResources().getString(R.string.pfn), fileName);
        AbsenceDatabase.insertPhoto(photoRecord, activity, repository);
        File toBeDeleted = new File(sourcePath);
        toBeDeleted.delete();
    }

    /**
     * Clears the container through the handler, then posts one PhotoThumbnailView per record whose
     * image can be decoded. A missing thumbnail is made from the full photo at the thumbnail
     * dimensions with the aspect kept, then saved as a JPEG at quality 100 for later calls. An
     * existing one is decoded at its own size.
     */
    public void showThumbnails(Handler messageHandler, ProgressDialog progressDialog, final LinearLayout container, final long serviceId, final String customerName) {
        messageHandler.post(new Runnable() {
            @Override
            public void run() {
                container.removeAllViews();
            }
        });
        new StorageManager(activity);
        ContentValues configRow = StorageManager.readSettings(activity);
        String directoryPath = configRow.getAsString(activity.getResources().getString(R.string.photo_folder_path));
        if (directoryPath == null) return;
        if (directoryPath.equals("")) return;
        final String photoFolderPath = directoryPath + "/" + activity.getResources().getString(R.string.spath);
        ArrayList<AbsenceEntry> photoRecords = AbsenceDatabase.getPhotos(serviceId, activity, repository);
        if (photoRecords == null) return;
        for (final AbsenceEntry record : photoRecords) {
            final String fileName = record.getValues().getAsString(activity.getResources().getString(R.string.pfn));
            File photoFile = new File(photoFolderPath + "/" + fileName);
            String thumbnailPath = photoFolderPath + "/" + "t" + fileName;
            File thumbnailFile = new File(thumbnailPath);
            Bitmap thumbnail;
            if (!thumbnailFile.exists()) {
                thumbnail = decodeScaledBitmap(photoFolderPath + "/" + fileName,
                        activity.getResources().getDimensionPixelSize(R.dimen.attachment_thumbnail_width),
                        activity.getResources().getDimensionPixelSize(R.dimen.attachment_thumbnail_height),
                        keepAspect);
                if (thumbnail != null) try {
                    FileOutputStream fos = new FileOutputStream(thumbnailFile);
                    thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                    fos.close();
                } catch (Exception e) {
                }
            } else thumbnail = decodeScaledBitmap(thumbnailPath, -1, -1, keepAspect);
            // Records with an unreadable or missing image are skipped, so the number of thumbnails
            // can be smaller than the number of records.
            if (thumbnail == null) continue;
            // The view keeps the record id, which deleteCallback compares with photoId to find and
            // remove it.
            final PhotoThumbnailView thumbView = new PhotoThumbnailView(activity, record.getId());
            thumbView.setImageBitmap(thumbnail);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = activity.getResources().getDimensionPixelSize(R.dimen.double_padding);
            layoutParams.rightMargin = 0;
            thumbView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            // PhotoViewAct receives the record id, folder path and customer name,
                            // and is started with request code 21091.
                            Intent intent = new Intent(activity, PhotoViewAct.class);
                            intent.putExtra("id", record.getId());
                            intent.putExtra("pfd", photoFolderPath);
                            intent.putExtra("cn", customerName);
                            activity.startActivityForResult(intent, 21091);
                        }
                    });
                }
            });
            messageHandler.post(new Runnable() {
                @Override
                public void run() {
                    container.addView(thumbView, layoutParams);
                    container.invalidate();
                }
            });
        }
    }

    /**
     * Handles the confirm dialog result: msg.arg1 is the pressed button id, and only confirm_default_key acts.
     */
    Handler.Callback deleteCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.arg1) {
                // The files are deleted first, then the row, then the view. If the folder setting
                // is missing, the record is not found, or file deletion throws, the handler
                // returns early and the row and view stay.
                case R.id.confirm_default_key:

                    new StorageManager(activity);
                    ContentValues configRow = StorageManager.readSettings(activity);
                    String directoryPath = configRow.getAsString(activity.getResources().getString(R.string.photo_folder_path));
                    if (directoryPath == null) return false;
                    if (directoryPath.equals("")) return false;
                    String photoFolderPath = directoryPath + "/" + activity.getResources().getString(R.string.spath);

                    // msg.obj must hold the photo record id as a boxed Long, or this cast throws.
                    long photoRecordId = (long) msg.obj;

                    ContentValues photoRecord = AbsenceDatabase.getPhoto(photoRecordId, activity, repository);
                    if (photoRecord == null) return false;
                    String fileName = photoRecord.getAsString(activity.getResources().getString(R.string.pfn));
                    File photoFile = null;
                    try {
                        photoFile = new File(photoFolderPath + "/" + fileName);
                        photoFile.delete();

                        File thumbnailFile = new File(photoFolderPath + "/" + "t" + fileName);
                        if (thumbnailFile.exists()) thumbnailFile.delete();

                    } catch (Exception e2) {
                        return false;
                    }
                    AbsenceDatabase.deletePhoto(photoRecordId, activity, repository);

                    // Only the first PhotoThumbnailView with this id is removed; the loop stops
                    // after it.
                    int childCount = ((LinearLayout) activity.findViewById(R.id.fileHost)).getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        View child = ((LinearLayout) activity.findViewById(R.id.fileHost)).getChildAt(i);
                        if (!(child instanceof PhotoThumbnailView)) continue;
                        if (((PhotoThumbnailView) child).photoId != photoRecordId)
                            continue;
                        ((LinearLayout) activity.findViewById(R.id.fileHost)).removeViewAt(i);
                        break;
                    }
                    break;
            }
            // Every path returns false, so the owning Handler's own handleMessage also runs for
            // this message.
            return false;
        }
    };

}
