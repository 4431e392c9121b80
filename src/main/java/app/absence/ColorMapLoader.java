/*
 * Reads and updates the categories table and maps each category to its label, colour index and
 * background drawable. Every map comes from loadGroups, so they all share one order and one set of
 * ids. Colour indexes are stored as values of the integer resources in COLOR_INDEXES, and
 * getBackgroundResource turns a value back into a drawable by position.
 */
package app.absence;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import gmin.app.reservations.dds2.free.R;

/**
 * The categories table: the colour groups that a reservation (its status) and a customer belong
 * to. Each category has a colour index, one of the integers category_color_1 to _15, and is
 * labelled by its title directly followed by its name. One category is the default one.
 */
public class ColorMapLoader {

    /** The category colour indexes, in the order of BACKGROUNDS and of the colour choosers. */
    public static final int[] COLOR_INDEXES = {
            R.integer.category_color_1, R.integer.category_color_2, R.integer.category_color_3,
            R.integer.category_color_4, R.integer.category_color_5, R.integer.category_color_6,
            R.integer.category_color_7, R.integer.category_color_8, R.integer.category_color_9,
            R.integer.category_color_10, R.integer.category_color_11, R.integer.category_color_12,
            R.integer.category_color_13, R.integer.category_color_14, R.integer.category_color_15};

    /**
     * Parallel to COLOR_INDEXES: the background at position i belongs to the colour at position i,
     * so both arrays must keep the same length and order.
     */
    private static final int[] BACKGROUNDS = {
            R.drawable.status0_background, R.drawable.status1_background, R.drawable.status2_background,
            R.drawable.status3_background, R.drawable.status4_background, R.drawable.status5_background,
            R.drawable.status6_background, R.drawable.status7_background, R.drawable.status8_background,
            R.drawable.status9_background, R.drawable.status10_background, R.drawable.status11_background,
            R.drawable.status12_background, R.drawable.status13_background, R.drawable.status14_background};

    /**
     * Every column of one category, or null when there is no such category.
     */
    public static ContentValues getRecord(long id, Context context, DatabaseHelper dbHelper) {
        return dbHelper.getRow(context.getString(R.string.tbl_nm_cal_colors), id);
    }

    /**
     * All categories, in their list position (the code column, which SetGrpListPositionAct sets),
     * then in the order they were created.
     */
    public static ArrayList<AbsenceEntry> loadGroups(Context context, DatabaseHelper dbHelper) {
        // Sorting by _id after the code gives categories with the same code a stable order.
        return dbHelper.queryEntries(context.getString(R.string.tbl_nm_cal_colors), null, null,
                context.getString(R.string.cl_cat_code) + ", _id", null);
    }

    /**
     * The label (title and name) of every category by id, in the categories' order.
     */
    public static HashMap<Long, String> getNameMap(Context context, DatabaseHelper dbHelper) {
        // A LinkedHashMap keeps the order of loadGroups, which the chooser popups rely on when
        // they list the entries.
        HashMap<Long, String> names = new LinkedHashMap<Long, String>();
        for (AbsenceEntry category : loadGroups(context, dbHelper)) {
            // Title and name are joined with no separator between them.
            names.put(category.getId(), category.getValues().getAsString(context.getString(R.string.servant_title))
                    + category.getValues().getAsString(context.getString(R.string.servant_name)));
        }
        return names;
    }

    /**
     * The colour index of every category by id.
     */
    public static HashMap<Long, Integer> getColorIndexMap(Context context, DatabaseHelper dbHelper) {
        HashMap<Long, Integer> colors = new HashMap<Long, Integer>();
        for (AbsenceEntry category : loadGroups(context, dbHelper)) {
            // The colour index is stored in the free_bg_color column.
            colors.put(category.getId(), category.getValues().getAsInteger(context.getString(R.string.free_bg_color)));
        }
        return colors;
    }

    /**
     * The background drawable of every category by id.
     */
    public static HashMap<Long, Integer> getBackgroundMap(Context context, DatabaseHelper dbHelper) {
        HashMap<Long, Integer> backgrounds = new HashMap<Long, Integer>();
        for (AbsenceEntry category : loadGroups(context, dbHelper)) {
            backgrounds.put(category.getId(), getBackgroundResource(context,
                    category.getValues().getAsInteger(context.getString(R.string.free_bg_color))));
        }
        return backgrounds;
    }

    /**
     * The background drawable of a colour index; an unknown index gives the default background.
     */
    public static int getBackgroundResource(Context context, int colorIndex) {
        for (int i = 0; i < COLOR_INDEXES.length; i++) {
            // The array holds resource ids, so each one is resolved to its integer value before
            // comparing; with two equal values the first position wins.
            if (context.getResources().getInteger(COLOR_INDEXES[i]) == colorIndex) {
                return BACKGROUNDS[i];
            }
        }
        return R.drawable.background_default;
    }

    /**
     * The default category, or null when none is marked as the default.
     */
    public static ContentValues getDefaultCategory(Context context, DatabaseHelper dbHelper) {
        // Ordered by _id, so if several rows are marked, the oldest one is returned.
        return dbHelper.queryRow(context.getString(R.string.tbl_nm_cal_colors),
                context.getString(R.string.cl_cat_is_default) + " = ?", new String[]{"1"}, "_id");
    }

    /**
     * Writes the given columns of one category.
     */
    public static void updateRecord(long id, ContentValues values, Context context, DatabaseHelper dbHelper) {
        dbHelper.updateRow(context.getString(R.string.tbl_nm_cal_colors), id, values);
    }

    /**
     * Makes the category with this id the default one.
     */
    public static void setDefaultCategory(Context context, DatabaseHelper dbHelper, long id) {
        String table = context.getString(R.string.tbl_nm_cal_colors);
        ContentValues values = new ContentValues();
        // First clears the flag on every row, then sets it on one, which leaves at most one
        // default; if no row has this id, none remains.
        values.put(context.getString(R.string.cl_cat_is_default), 0);
        dbHelper.getWritableDatabase().update(table, values, null, null);
        // Putting the same key again replaces the 0 in the reused values.
        values.put(context.getString(R.string.cl_cat_is_default), 1);
        dbHelper.updateRow(table, id, values);
    }
}
