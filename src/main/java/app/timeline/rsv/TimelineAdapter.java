/*
 * Shows reservation records as RecyclerView rows, one per TimelineItem, and reads each record from
 * the database by its row id on every bind. bind fills a compact header with an icon, a time, and
 * either topic and place or a note. For rows flagged expanded it then calls bindDetails, which
 * fills a detail panel whose layout depends on the item's detailed flag. Tapping a row's second
 * line flips that item's expanded flag, stores its position in expandedPosition and rebinds the
 * whole list, and only the row at that position plays the fade. bindDetails also writes resolved
 * place and journal text back into the record.
 */
package app.timeline.rsv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gmin.app.reservations.dds2.free.R;
import gmin.app.reservations.dds2.free.history.ActEditHistoryEntry;
import gmin.app.reservations.dds2.free.timeline.ActTimeLine;

import app.absence.AbsenceQuery;
import app.absence.AppointmentNotifier;
import app.absence.DatabaseHelper;
import app.absence.DateFormatter;
import app.absence.PriceTableBinder;
import app.absence.RsvRecords;
import app.absence.ThemeHelper;

import java.util.ArrayList;
import java.util.Calendar;

public class TimelineAdapter extends RecyclerView.Adapter {

    /**
     * Serves as the Context for strings, theme attributes and database calls, and also launches
     * the edit screen.
     */
    private Activity activity;
    private DatabaseHelper dbHelper;
    /**
     * Kept as the caller's list object, not a copy, so the expanded flags flipped here are visible
     * to whoever else holds the list.
     */
    private ArrayList<TimelineItem> items;

    private boolean selectionActive = false;

    /**
     * Each animation is a single instance shared by all rows; animatePanel starts it on whichever
     * details panel is being shown or hidden.
     */
    Animation fadeInAnimation;
    Animation fadeOutAnimation;
    /**
     * Position of the row tapped last; -1 matches no adapter position, so no panel animates before
     * the first tap.
     */
    private int expandedPosition = -1;

    public TimelineAdapter(ActTimeLine act, DatabaseHelper db, ArrayList<TimelineItem> items) {
        this.activity = act;
        this.dbHelper = db;
        this.items = items;

        // Fade-in runs from transparent to opaque over 300 ms; fade-out runs the other way over
        // 120 ms, so hiding is quicker than showing.
        fadeInAnimation = new AlphaAnimation(0, 1);
        fadeInAnimation.setDuration(300L);
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override public void onAnimationRepeat(Animation animation) {}
        });
        fadeOutAnimation = new AlphaAnimation(1, 0);
        fadeOutAnimation.setDuration(120);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because onCreateViewHolder only ever creates EntryHolder instances; there
        // is a single view type.
        bind((EntryHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows instead of throwing.
        return (items == null) ? 0 : items.size();
    }

    public static class EntryHolder extends RecyclerView.ViewHolder {
        public LinearLayout root;

        public EntryHolder(LinearLayout itemView) {
            super(itemView);
            this.root = itemView;
        }
    }

    @Override
    public EntryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // The layout's root view must be a LinearLayout for this cast to succeed; attachToRoot is
        // false so the RecyclerView does the attaching itself.
        LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.holder_timeline_second, parent, false);
        return new EntryHolder(layout);
    }

    /**
     * On expand, fades in a panel the caller has already made visible. On collapse, the panel
     * stays visible during the fade-out and is set to GONE only in onAnimationEnd, because an
     * AlphaAnimation without fillAfter does not change visibility and the view would return to
     * full opacity once it ends.
     */
    public void animatePanel(final LinearLayout v, boolean expand) {
        if (expand && fadeInAnimation != null) v.startAnimation(fadeInAnimation);
        else if (fadeOutAnimation != null) {
            // The listener is replaced on every call so that the shared animation hides the panel
            // passed in this time, not one captured by an earlier call.
            fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) { v.setVisibility(android.view.View.GONE);
                }

                @Override public void onAnimationRepeat(Animation animation) {}
            });
            v.startAnimation(fadeOutAnimation);
        }
    }

    /**
     * Fetches the record again and fills the detail panel, returning early and leaving the panel
     * untouched if the record is missing. Nearly every optional field follows one pattern: set the
     * text and show it when non-null and non-empty, otherwise clear it and hide it. The
     * clear-and-hide half matters because a recycled holder may still carry another record's
     * values. Detailed items fill times, place, costs and text fields; other items fill the simple
     * section.
     */
    @SuppressLint("SetTextI18n")
    private void bindDetails(EntryHolder holder, int position){
        ContentValues cv = RsvRecords.getRecord(items.get(position).rowId, activity, dbHelper);
        if (cv == null) return;

        Calendar calStart = Calendar.getInstance();
        Calendar calEnd = Calendar.getInstance();

        calStart.setTimeInMillis(cv.getAsLong(activity.getString(R.string.coli_destime)));
        // Hour plus minute is zero only at exactly midnight, since neither can be negative, and
        // then only the date is shown. Example: 00:00 gives 0 and a bare date, 09:30 gives 39 and
        // a date with time. Seconds are not checked.
        if (calStart.get(Calendar.HOUR_OF_DAY) + calStart.get(Calendar.MINUTE) == 0) {
            ((TextView) holder.root.findViewById(R.id.txvStartDate)).setText(DateFormatter.formatDate(activity, calStart));
        } else {
            ((TextView) holder.root.findViewById(R.id.txvStartDate)).setText(DateFormatter.formatDateTime(activity, calStart));
        }
        holder.root.findViewById(R.id.txvStartDate).setVisibility(android.view.View.VISIBLE);

            //0. Notizen: Bemerkungen, optional
            String notice = cv.getAsString(activity.getString(R.string.coli_destmt));
            if (notice!=null && !notice.isEmpty()) {
                ((TextView) holder.root.findViewById(R.id.txvNotice)).setText(notice);
                holder.root.findViewById(R.id.txvNotice).setVisibility(android.view.View.VISIBLE);
            } else {
                ((TextView) holder.root.findViewById(R.id.txvNotice)).setText("");
                holder.root.findViewById(R.id.txvNotice).setVisibility(android.view.View.GONE);
            }

        // Detailed items show the full section with place, times, costs and text fields; the else
        // branch further down fills the shorter simple section.
        if (items.get(position).detailed) {
            String place = cv.getAsString(activity.getString(R.string.coli_destplace));
            // A value made only of digits and commas, with an optional leading minus, is taken as
            // a stored place id. It is resolved to a name and written back, so later binds read
            // text. A value with commas fails Long.parseLong, is caught, and is kept as it is.
            if (place.matches("-[0-9]+|-[0-9,]+|[0-9]+|[0-9,]+")) {
                try {
                    place = AbsenceQuery.getName(Long.parseLong(place), activity, dbHelper);
                } catch (Exception ex) {
                }
                ContentValues values = new ContentValues();
                values.put(activity.getString(R.string.coli_destplace), place);
                RsvRecords.updateRecord(items.get(position).rowId, values, activity, dbHelper);
            }
            if (place!=null && !place.isEmpty()) {
                ((TextView) holder.root.findViewById(R.id.txvLocation)).setText("* " + place + " *");
                holder.root.findViewById(R.id.txvLocation).setVisibility(android.view.View.VISIBLE);
            } else {
                ((TextView) holder.root.findViewById(R.id.txvLocation)).setText("");
                holder.root.findViewById(R.id.txvLocation).setVisibility(android.view.View.GONE);
            }

            //1. Startzeit, HH:MM
            calStart.setTimeInMillis(cv.getAsLong(activity.getString(R.string.coli_stime)));
            // An end time of 1000000 ms or less counts as unset: both times and both icons are
            // hidden, and the coli_sdetull text goes into the length field. Otherwise the length
            // is end minus start in milliseconds, e.g. 10:00 to 11:30 on one day gives 5,400,000
            // for formatDuration.
            if (cv.getAsLong(activity.getString(R.string.coli_etime)) > 1000000L) {
                ((TextView) holder.root.findViewById(R.id.txvStartTime)).setText(DateFormatter.formatDateTime(activity, calStart));
                holder.root.findViewById(R.id.txvStartTime).setVisibility(android.view.View.VISIBLE);

                //2. Endzeit, HH:MM
                calEnd.setTimeInMillis(cv.getAsLong(activity.getString(R.string.coli_etime)));
                ((TextView) holder.root.findViewById(R.id.txvEndTime)).setText(DateFormatter.formatDateTime(activity, calEnd));
                holder.root.findViewById(R.id.txvEndTime).setVisibility(android.view.View.VISIBLE);

                //3. Zeitlänge: HH:MM
                String length = DateFormatter.formatDuration(activity, cv.getAsLong(activity.getString(R.string.coli_etime)) - cv.getAsLong(activity.getString(R.string.coli_stime)));
                ((TextView) holder.root.findViewById(R.id.txvLengthTime)).setText(length);

                // The isoutcal flag picks which end is emphasised: 0 makes the start bold in the
                // first-part colour with the left icon, and any other value does the same for the
                // end with the right icon, greying and italicising the other time. bind uses the
                // same flag to pick stime or etime for the header time.
                if (cv.getAsInteger(activity.getString(R.string.coli_isoutcal)) == 0) {
                    holder.root.findViewById(R.id.imvLeftStart).setVisibility(android.view.View.VISIBLE);
                    holder.root.findViewById(R.id.imvRightEnd).setVisibility(android.view.View.GONE);

                    ((TextView) holder.root.findViewById(R.id.txvStartTime)).setTextColor(ThemeHelper.resolveColor(activity, R.attr.textColorRsvFirstPart));
                    ((TextView) holder.root.findViewById(R.id.txvStartTime)).setTypeface(null, Typeface.BOLD);
                    ((TextView) holder.root.findViewById(R.id.txvEndTime)).setTextColor(ThemeHelper.resolveColor(activity, R.attr.textGreyAccentColor));
                    ((TextView) holder.root.findViewById(R.id.txvEndTime)).setTypeface(null, Typeface.ITALIC);
                } else {
                    holder.root.findViewById(R.id.imvLeftStart).setVisibility(android.view.View.GONE);
                    holder.root.findViewById(R.id.imvRightEnd).setVisibility(android.view.View.VISIBLE);

                    ((TextView) holder.root.findViewById(R.id.txvStartTime)).setTextColor(ThemeHelper.resolveColor(activity, R.attr.textGreyAccentColor));
                    ((TextView) holder.root.findViewById(R.id.txvStartTime)).setTypeface(null, Typeface.ITALIC);
                    ((TextView) holder.root.findViewById(R.id.txvEndTime)).setTextColor(ThemeHelper.resolveColor(activity, R.attr.textColorRsvFirstPart));
                    ((TextView) holder.root.findViewById(R.id.txvEndTime)).setTypeface(null, Typeface.BOLD);
                }
            } else {
                // The length field is not hidden here; it stays visible and shows the fallback
                // text instead of a duration.
                holder.root.findViewById(R.id.txvStartTime).setVisibility(android.view.View.GONE);
                holder.root.findViewById(R.id.imvLeftStart).setVisibility(android.view.View.GONE);
                holder.root.findViewById(R.id.txvEndTime).setVisibility(android.view.View.GONE);
                holder.root.findViewById(R.id.imvRightEnd).setVisibility(android.view.View.GONE);
                ((TextView) holder.root.findViewById(R.id.txvLengthTime)).setText(cv.getAsString(activity.getString(R.string.coli_sdetull)));
            }
            // Set visible in both branches, so the length line is always present on detailed
            // items.
            holder.root.findViewById(R.id.txvLengthTime).setVisibility(View.VISIBLE);

            // The coli_desrcost column fills the author line here; the simple section and the
            // header in bind read the same column as a note.
            String author = cv.getAsString(activity.getString(R.string.coli_desrcost));
            if (author!=null && !author.isEmpty()) {
                ((TextView) holder.root.findViewById(R.id.txvAuthor)).setText(author);
                holder.root.findViewById(R.id.txvAuthor).setVisibility(android.view.View.VISIBLE);
            } else {
                ((TextView) holder.root.findViewById(R.id.txvAuthor)).setText("");
                holder.root.findViewById(R.id.txvAuthor).setVisibility(android.view.View.GONE);
            }
            // Document and folder are added only when their column reads as an integer above zero,
            // and they are joined by " / ". Example: file 12 and folder 3 give the document label,
            // two spaces, 12, then " / ", the folder label, two spaces, 3.
            String filePlusFolder = "";
            if (cv.getAsInteger(activity.getString(R.string.coli_desfile)) > 0) {
                filePlusFolder = activity.getString(R.string.fxt_document_with_spaces) + "  " + cv.getAsString(activity.getString(R.string.coli_desfile));
            }
            if (cv.getAsInteger(activity.getString(R.string.coli_desfolder)) > 0) {
                if (!filePlusFolder.isEmpty()) filePlusFolder += " / ";
                filePlusFolder += activity.getString(R.string.fxt_folder_with_spaces) + "  " + cv.getAsString(activity.getString(R.string.coli_desfolder));
            }
            if (!filePlusFolder.isEmpty()
            ) {
                ((TextView) holder.root.findViewById(R.id.txvFileAndFolder)).setText(filePlusFolder);
                holder.root.findViewById(R.id.txvFileAndFolder).setVisibility(android.view.View.VISIBLE);
            } else {
                ((TextView) holder.root.findViewById(R.id.txvFileAndFolder)).setText("");
                holder.root.findViewById(R.id.txvFileAndFolder).setVisibility(android.view.View.GONE);
            }

            // numerischer Wert wird in Text umgewandelt und zurückgeschrieben
            String journal = cv.getAsString(activity.getString(R.string.coli_destnr));
            // Same digits-and-commas test as the place, but the journal value goes through
            // AppointmentNotifier.resolveText and whatever that returns is stored back into the
            // record.
            if (journal.matches("-[0-9]+|-[0-9,]+|[0-9]+|[0-9,]+")) {
                journal = AppointmentNotifier.resolveText(activity, dbHelper, journal);
                ContentValues values = new ContentValues();
                values.put(activity.getString(R.string.coli_destnr), journal);
                RsvRecords.updateRecord(items.get(position).rowId, values, activity, dbHelper);
            }
            if (journal!=null && !journal.isEmpty()) {
                ((TextView) holder.root.findViewById(R.id.txvNotesPlus)).setText(journal);
                holder.root.findViewById(R.id.txvNotesPlus).setVisibility(android.view.View.VISIBLE);
            } else {
                ((TextView) holder.root.findViewById(R.id.txvNotesPlus)).setText("");
                holder.root.findViewById(R.id.txvNotesPlus).setVisibility(android.view.View.GONE);
            }

            String topic = cv.getAsString(activity.getString(R.string.coli_destopic));
            if (topic!=null && !topic.isEmpty()) {
                ((TextView) holder.root.findViewById(R.id.txvTopic)).setText(topic);
                holder.root.findViewById(R.id.txvTopic).setVisibility(android.view.View.VISIBLE);
            } else {
                ((TextView) holder.root.findViewById(R.id.txvTopic)).setText("");
                holder.root.findViewById(R.id.txvTopic).setVisibility(android.view.View.GONE);
            }

            String addInfo = cv.getAsString(activity.getString(R.string.coli_desaddinfo));
            if (addInfo!=null && !addInfo.isEmpty()) {
                ((TextView) holder.root.findViewById(R.id.txvAddInfo)).setText(addInfo);
                holder.root.findViewById(R.id.txvAddInfo).setVisibility(android.view.View.VISIBLE);
            } else {
                ((TextView) holder.root.findViewById(R.id.txvAddInfo)).setText("");
                holder.root.findViewById(R.id.txvAddInfo).setVisibility(android.view.View.GONE);
            }

            //7a. Kosten (optional)
            if ((cv.getAsDouble(activity.getString(R.string.coli_desw_1)) > 0)
                    || (cv.getAsDouble(activity.getString(R.string.coli_desw_2)) > 0)
                    || (cv.getAsDouble(activity.getString(R.string.coli_desw_3)) > 0)
                    || (cv.getAsDouble(activity.getString(R.string.coli_desw_4)) > 0)
            ) {
                // The price table appears only when at least one of the four weight columns is
                // above zero; the price string and all four weights go to PriceTableBinder to fill
                // the table.
                new PriceTableBinder().bind(
                        (TableLayout) holder.root.findViewById(R.id.tabPriceCfg),
                        cv.getAsString(activity.getString(R.string.coli_desPrice)),
                        cv.getAsDouble(activity.getString(R.string.coli_desw_1)),
                        cv.getAsDouble(activity.getString(R.string.coli_desw_2)),
                        cv.getAsDouble(activity.getString(R.string.coli_desw_3)),
                        cv.getAsDouble(activity.getString(R.string.coli_desw_4)));
                holder.root.findViewById(R.id.tabPriceCfg).setVisibility(android.view.View.VISIBLE);
            } else {
                holder.root.findViewById(R.id.tabPriceCfg).setVisibility(android.view.View.GONE);
            }

            //6. Beschreibung, optional
            String description = cv.getAsString(activity.getString(R.string.coli_destdes));
            if (description!=null && !description.isEmpty()) {
                ((TextView) holder.root.findViewById(R.id.txvDescription)).setText(description);
                holder.root.findViewById(R.id.txvDescription).setVisibility(android.view.View.VISIBLE);
            } else {
                ((TextView) holder.root.findViewById(R.id.txvDescription)).setText("");
                holder.root.findViewById(R.id.txvDescription).setVisibility(android.view.View.GONE);
            }

            //6. Fortsetzung: Ergebnis (optional)
            String result= cv.getAsString(activity.getString(R.string.coli_desresult));
            if (result!=null && !result.isEmpty()) {
                ((TextView) holder.root.findViewById(R.id.txvResult)).setText(result);
                holder.root.findViewById(R.id.txvResult).setVisibility(android.view.View.VISIBLE);
            } else {
                ((TextView) holder.root.findViewById(R.id.txvResult)).setText("");
                holder.root.findViewById(R.id.txvResult).setVisibility(android.view.View.GONE);
            }



            // Both sections are set on every bind because a recycled holder may last have shown
            // the other kind of item.
            holder.root.findViewById(R.id.llytSimpleInfo).setVisibility(android.view.View.GONE);
            holder.root.findViewById(R.id.llytCosts).setVisibility(View.VISIBLE);
        } else { //(not detailed)
            // -1 means no date, and the next-date line is then hidden.
            if (cv.getAsLong(activity.getString(R.string.coli_simTime)) != -1) {
                calStart.setTimeInMillis(cv.getAsLong(activity.getString(R.string.coli_simTime)));
                calEnd.setTimeInMillis(cv.getAsLong(activity.getString(R.string.coli_simTime)));
                String end = DateFormatter.formatDateTime(activity, calEnd);
                if (end!=null && !end.isEmpty()) {
                    ((TextView) holder.root.findViewById(R.id.txvNextAppDate)).setText(end);
                    holder.root.findViewById(R.id.txvNextAppDate).setVisibility(android.view.View.VISIBLE);
                } else {
                    ((TextView) holder.root.findViewById(R.id.txvNextAppDate)).setText("");
                    holder.root.findViewById(R.id.txvNextAppDate).setVisibility(android.view.View.GONE );
                }
            } else {
                ((TextView) holder.root.findViewById(R.id.txvNextAppDate)).setText("");
                holder.root.findViewById(R.id.txvNextAppDate).setVisibility(android.view.View.GONE);
            }
            // Reads the same coli_desrcost column that the detailed branch shows as author.
            String noticeSimp = cv.getAsString(activity.getString(R.string.coli_desrcost));
            if (noticeSimp!=null && !noticeSimp.isEmpty()) {
                ((TextView) holder.root.findViewById(R.id.txvNoticeSimp)).setText(noticeSimp);
                holder.root.findViewById(R.id.txvNoticeSimp).setVisibility(android.view.View.VISIBLE);
            } else {
                ((TextView) holder.root.findViewById(R.id.txvNoticeSimp)).setText("");
                holder.root.findViewById(R.id.txvNoticeSimp).setVisibility(android.view.View.GONE);
            }

            String descriptionSimp = cv.getAsString(activity.getString(R.string.coli_destdes));
            if (descriptionSimp!=null && !descriptionSimp.isEmpty()) {
                ((TextView) holder.root.findViewById(R.id.txvDescrSimp)).setText(descriptionSimp);
                holder.root.findViewById(R.id.txvDescrSimp).setVisibility(android.view.View.VISIBLE);
            } else {
                ((TextView) holder.root.findViewById(R.id.txvDescrSimp)).setText("");
                holder.root.findViewById(R.id.txvDescrSimp).setVisibility(android.view.View.GONE);
            }

            String resultSimp = cv.getAsString(activity.getString(R.string.coli_desresult));
            if (resultSimp!=null && !resultSimp.isEmpty()) {
                ((TextView) holder.root.findViewById(R.id.txvResultSimp)).setText(resultSimp);
                holder.root.findViewById(R.id.txvResultSimp).setVisibility(android.view.View.VISIBLE);
            } else {
                ((TextView) holder.root.findViewById(R.id.txvResultSimp)).setText("");
                holder.root.findViewById(R.id.txvResultSimp).setVisibility(android.view.View.GONE);
            }

            // Mirrors the detailed branch: the cost section is hidden and the simple one shown,
            // since holders are reused.
            holder.root.findViewById(R.id.llytCosts).setVisibility(android.view.View.GONE);
            holder.root.findViewById(R.id.llytSimpleInfo).setVisibility(android.view.View.VISIBLE);
        }
    }

    /**
     * Fills the header line, installs the toggle listener, and then either fills and shows the
     * details panel or hides it. It re-reads the record by rowId on every call, so edits saved
     * elsewhere appear on the next rebind.
     */
    @SuppressLint({"SetTextI18n", "UseCompatLoadingForDrawables"})
    public void bind(EntryHolder holder, final int position) {
        // These defaults are reset first because holders are reused; the branches below only
        // change what differs for each kind of item.
        holder.root.findViewById(R.id.txvTimeLeft).setVisibility(android.view.View.VISIBLE);
        holder.root.findViewById(R.id.txvInCenter).setVisibility(android.view.View.VISIBLE);
        holder.root.findViewById(R.id.txvHeaderNote).setVisibility(android.view.View.GONE);
        Calendar cal = Calendar.getInstance();
        // Detailed items get the appointment icon; others get the reminder icon and lose the topic
        // and place header fields.
        if (items.get(position).detailed)
            ((ImageView) holder.root.findViewById(R.id.imvDate)).setImageResource(ThemeHelper.resolveResourceId(activity, R.attr.iconAppointment));
        else {
            ((ImageView) holder.root.findViewById(R.id.imvDate)).setImageResource(ThemeHelper.resolveResourceId(activity, R.attr.iconReminder));
            holder.root.findViewById(R.id.txvHeaderTopic).setVisibility(android.view.View.GONE);
            holder.root.findViewById(R.id.txvInCenter).setVisibility(android.view.View.GONE);
        }
        ContentValues cv = RsvRecords.getRecord(items.get(position).rowId, activity, dbHelper);
        // When the record is missing or empty, the header text views are not written and keep
        // whatever they showed before.
        if (cv!=null && cv.size()>0) {
            if (items.get(position).detailed) {
                String topic = cv.getAsString(activity.getString(R.string.coli_destopic));
                if (topic!=null && !topic.isEmpty()) {
                     ((TextView) holder.root.findViewById(R.id.txvHeaderTopic)).setText(topic);
                     holder.root.findViewById(R.id.txvHeaderTopic).setVisibility(android.view.View.VISIBLE);
                } else {
                     ((TextView) holder.root.findViewById(R.id.txvHeaderTopic)).setText("");
                     holder.root.findViewById(R.id.txvHeaderTopic).setVisibility(android.view.View.GONE);
                }
                cv.getAsString(activity.getString(R.string.coli_destnr));
                String location = cv.getAsString(activity.getString(R.string.coli_destplace));
                // Here a numeric place is resolved for display only and is not written back. If
                // getName throws, e.g. for "1,2", where parseLong fails, the place becomes empty
                // and its view is hidden.
                if (location.matches("-[0-9]+|-[0-9,]+|[0-9]+|[0-9,]+")) {
                    try {
                        location = AbsenceQuery.getName(Long.parseLong(location), activity, dbHelper);
                    } catch (Exception ex) {
                        location = "";
                    }
                }
                if (location!=null && !location.isEmpty()) {
                     ((TextView) holder.root.findViewById(R.id.txvInCenter)).setText(location);
                     holder.root.findViewById(R.id.txvInCenter).setVisibility(android.view.View.VISIBLE);
                } else {
                     ((TextView) holder.root.findViewById(R.id.txvInCenter)).setText("");
                     holder.root.findViewById(R.id.txvInCenter).setVisibility(android.view.View.GONE);
                }
                // Picks the same time that bindDetails shows in bold: stime when isoutcal is 0,
                // etime otherwise.
                if (cv.getAsInteger(activity.getString(R.string.coli_isoutcal)) == 0) {
                    cal.setTimeInMillis(cv.getAsLong(activity.getString(R.string.coli_stime)));
                } else {
                    cal.setTimeInMillis(cv.getAsLong(activity.getString(R.string.coli_etime)));
                }
                ((TextView) holder.root.findViewById(R.id.txvTimeLeft)).setText(DateFormatter.formatDateTime(activity, cal));
            } else {
                // Simple items take the header time from the item's own timeMillis rather than
                // from the record.
                cal.setTimeInMillis(items.get(position).timeMillis);
                ((TextView) holder.root.findViewById(R.id.txvTimeLeft)).setText(DateFormatter.formatDateTime(activity, cal));

                ((TextView) holder.root.findViewById(R.id.txvHeaderNote)).setText(cv.getAsString(activity.getString(R.string.coli_desrcost)));
                holder.root.findViewById(R.id.txvHeaderNote).setVisibility(View.VISIBLE);
            }
        }

        // The listener captures this bind's position. notifyDataSetChanged rebinds every visible
        // row, so each listener is replaced and each row's expanded or collapsed state is applied
        // again with the new expandedPosition.
        holder.root.findViewById(R.id.llytSecondLine).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                items.get(position).expanded = !items.get(position).expanded;
                expandedPosition = position;
                notifyDataSetChanged();
            }
        });

        if (items.get(position).expanded) {
            holder.root.findViewById(R.id.imvEdit).setVisibility(View.VISIBLE);
            holder.root.findViewById(R.id.imvEdit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the edit screen with the row id under the "id" extra; its result
                    // returns to the activity with request code 9301.
                    Intent intent = new Intent(activity, ActEditHistoryEntry.class);
                    intent.putExtra("id", items.get(position).rowId);
                    activity.startActivityForResult(intent, 9301);
                }
            });
            // Details are read and filled only for expanded rows, so collapsed rows skip the
            // second record lookup.
            bindDetails(holder, position);

            holder.root.findViewById(R.id.llytDetails).setVisibility(View.VISIBLE);
            // Only the tapped row plays the fade-in; other expanded rows are just shown, so a
            // full-list rebind does not replay the animation on each of them.
            if (expandedPosition == position)
                animatePanel((LinearLayout) holder.root.findViewById(R.id.llytDetails), true);
        } else {
            holder.root.findViewById(R.id.imvEdit).setVisibility(View.GONE);

            // For the tapped row, the panel stays visible until the fade-out ends and animatePanel
            // hides it; other collapsed rows are hidden at once.
            if (expandedPosition == position)
                animatePanel((LinearLayout) holder.root.findViewById(R.id.llytDetails), false);
            else
                holder.root.findViewById(R.id.llytDetails).setVisibility(View.GONE);
        }
    }
}
