/*
 * Shows task entries in a RecyclerView. Each list item is a ScheduleEntry holding a task id, an
 * appointment id (-1 when there is none) and a start time. On each bind, buildRow reads the task
 * and, if it is linked, the appointment with its service and employee from the database into a
 * TaskRow, counts how many days the entry lies from today, and drops entries outside the range
 * mode. bindTaskRow fills the views, wires the done checkbox, the expand toggle and the edit
 * button, then calls applyRowStyle to colour the row by day offset and done state. Checking a row
 * saves the done state, writes a history record through openClosingComment and offers to delete
 * the entry.
 */
package app.tasks.list;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gmin.app.reservations.dds2.free.AddReservationActivity;
import gmin.app.reservations.dds2.free.history.DlgAddHistClosingComment;
import gmin.app.reservations.dds2.free.tdl.CreateTaskActivity;
import gmin.app.reservations.dds2.free.tdl.ToDoTasksActivity;

import app.absence.ClosingRecord;
import app.absence.ClosingCommentLoader;
import app.absence.ColorMapLoader;
import app.absence.DatabaseHelper;
import app.absence.AppointmentQuery;
import app.absence.HistoryAssigneesTable;
import app.absence.HistoryAttachmentsTable;
import app.absence.RsvRecords;
import app.absence.AppointmentNotifier;
import app.absence.StorageManager;
import app.absence.ConfirmDialog;
import app.absence.ServiceQuery;
import app.absence.AbsenceQuery;
import app.absence.TaskChangeNotifier;
import app.absence.TaskDao;
import app.absence.ThemeHelper;
import app.absence.DateFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Raw-typed adapter: items holds ScheduleEntry objects and is cast at each access, and the two
 * HashMaps are unboxed through casts, so wrong element types fail only when a row is read.
 */
public class TaskListAdapter extends RecyclerView.Adapter {
    private ToDoTasksActivity activity;
    private DatabaseHelper dataSource;
    /**
     * Same list object the caller passed in and that getItems returns. Removals made here, in the
     * constructor and after a confirmed delete, are therefore visible to the caller.
     */
    private ArrayList items;

    /**
     * Static, so every adapter instance uses the values of the adapter built last; buildRow reads
     * rangeMode to filter rows.
     */
    private static int rangeMode, listType;

    private boolean expanded = false;

    // Animation
    Animation fadeIn, fadeOut;

    /**
     * Both maps are keyed by category id and are loaded once in the constructor. Category colours
     * or names changed later are not picked up until a new adapter is built.
     */
    private HashMap colorByCategory = null;
    private HashMap nameByCategory = null;

    /**
     * Colours for the day-offset label: past days, today, the next day, and two or more days
     * ahead. They are resolved once from the activity theme.
     */
    int colorNeutral,colorToday,colorMinus,colorPlus;

    /**
     * Position of the row whose expand toggle was pressed last, or -1 before any toggle. Only that
     * row animates when it is rebound; other rows change visibility at once.
     */
    private int selectedPosition = -1;

    /**
     * Holds just the inflated root; child views are found by id on each bind rather than cached.
     */
    public static class TaskRowHolder extends RecyclerView.ViewHolder {
        public LinearLayout rowView;
        public TaskRowHolder(LinearLayout itemView) {
            super(itemView);
            rowView = itemView;
        }
    }

    /**
     * Snapshot of one entry built by buildRow on each bind. Only checked is changed afterwards, by
     * the checkbox listener, so the style can be reapplied without reloading.
     */
    private class TaskRow {
        String timeText;
        String serviceName;
        String employeeName;
        String title;
        String firstNote;
        String secondNote;
        long taskId;
        long startTime;
        long appointmentId;
        long categoryId;
        long iconRes;
        int dayDiff;
        boolean isAppointment;
        boolean showAction;
        boolean checked;
        boolean twoLine;
        public TaskRow(String timeText,String serviceName,String employeeName,String title, String firstNote, String secondNote,long taskId,long startTime,long appointmentId,long categoryId,int iconRes, int dayDiff, boolean isAppointment, boolean showAction, boolean checked,boolean twoLine ){
            this.timeText = timeText;
            this.serviceName = serviceName;
            this.employeeName = employeeName;
            this.title = title;
            this.firstNote = firstNote;
            this.secondNote = secondNote;
            this.taskId = taskId;
            this.startTime = startTime;
            this.appointmentId = appointmentId;
            this.categoryId = categoryId;
            this.iconRes = iconRes;
            this.dayDiff = dayDiff;
            this.isAppointment = isAppointment;
            this.showAction = showAction;
            this.checked = checked;
            this.twoLine = twoLine;
        }
    }

    /**
     * Stores the context and shared list, copies the three modes into static fields, and loads the
     * category maps and theme colours that later binds reuse.
     */
    public TaskListAdapter(ToDoTasksActivity activity, DatabaseHelper dataSource, ArrayList items, int sourceType, int rangeMode, int listType) {
        super();
        this.activity = activity;
        this.dataSource = dataSource;

        this.items = items;

        this.sourceType = sourceType;
        this.rangeMode = rangeMode;
        this.listType = listType;

        colorByCategory = ColorMapLoader.getBackgroundMap(activity, dataSource);
        nameByCategory = ColorMapLoader.getNameMap(activity, dataSource);

        colorMinus = ThemeHelper.resolveColor(activity, 2130969091);
        colorToday = ThemeHelper.resolveColor(activity, 2130969092);
        colorPlus = ThemeHelper.resolveColor(activity, 2130969094);
        colorNeutral = ThemeHelper.resolveColor(activity, 2130969104);

        // Animation
        fadeIn = new AlphaAnimation(0, 1);
        // fadeIn runs for 350 ms with an empty listener. fadeOut runs for 120 ms and gets its
        // listener in animateRowVisibility.
        fadeIn.setDuration(350);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
            }
        });

        fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setDuration(120);

        // Rows that buildRow drops (outside rangeMode, or a missing record) leave the list, so
        // that they take no place in it.
        for (int i = items.size() - 1; i >= 0; i--)
            if (buildRow(i) == null)
                items.remove(i);
    }

    /**
     * Styles a row from its done flag and day offset. Done rows get one dimmed text colour at 75%
     * alpha, the action icon at 35%, and a neutral category strip. Open rows return to full alpha,
     * and the offset label is coloured by dayDiff: 0 is today, negative is past, 1 is the plus
     * colour, and 2 or more is neutral. For example, dayDiff 1 gives colorPlus and dayDiff 3 gives
     * colorNeutral.
     */
    private void applyRowStyle(TaskRowHolder holder, TaskRow row){
        if( row.checked ){
            int [] ids = {2131296619, 2131297249, 2131297036, 2131297259, 2131297058, 2131297059};
            for( int id : ids ){
                ((TextView)holder.rowView.findViewById(id)).setTextColor(ThemeHelper.resolveColor(activity, 2130969111));
                holder.rowView.findViewById(id).setAlpha(.75f);
            }
            holder.rowView.findViewById(2131296378).setAlpha( .35f );
            holder.rowView.findViewById(2131296735).setBackgroundResource(ThemeHelper.resolveResourceId(activity, 2130968810));
            // The category strip shows only for appointment rows that have a category; plain tasks
            // carry categoryId -1.
            if( row.isAppointment && row.categoryId != -1 ) {
                holder.rowView.findViewById(2131296735).setBackgroundResource(ThemeHelper.resolveResourceId(activity, 2130968810));
                holder.rowView.findViewById(2131296735).setVisibility(View.VISIBLE);
            } else
                holder.rowView.findViewById(2131296735).setVisibility(View.GONE);
        }else {
            // The open branch resets alpha on these views because a recycled holder may still
            // carry the dimming from a done row.
            int [] ids = {2131296619, 2131297249, 2131297036, 2131297259, 2131297058, 2131297059, 2131296378};
            for( int id : ids ){
                holder.rowView.findViewById(id).setAlpha(1);
            }
            int col;
            if( row.dayDiff == 0 ){
                col = colorToday;
                // Only the today case sets this content description.
                holder.rowView.findViewById(2131296619).setContentDescription("td0");
            }
            else
            if( row.dayDiff < 0 ){
                col = colorMinus;
            }
            else
            if( row.dayDiff < 2 )
                col = colorPlus;
            else
                col = colorNeutral;
            ((TextView)holder.rowView.findViewById(2131296619)).setTextColor(col);
            // Clears any animation left on the recycled row view before it is restyled.
            holder.rowView.setAnimation(null);

            // Today's rows get their own background resource; rows for any other day share the
            // second one.
            if( row.dayDiff == 0 )
                holder.rowView.setBackgroundResource(ThemeHelper.resolveResourceId(activity, 2130969153));
            else
                holder.rowView.setBackgroundResource(ThemeHelper.resolveResourceId(activity, 2130969152));

            ((TextView)holder.rowView.findViewById(2131297249)).setTextColor(
                    ThemeHelper.resolveColor(activity, 2130969099)
            );
            (( TextView ) holder.rowView.findViewById(2131297036)).setTextColor(ThemeHelper.resolveColor(activity, 2130969102));
            (( TextView ) holder.rowView.findViewById(2131297259)).setTextColor(
                    ThemeHelper.resolveColor(activity, 2130969124)
            );
            (( TextView ) holder.rowView.findViewById(2131297058)).setTextColor(
                    ThemeHelper.resolveColor(activity, 2130969110)
            );
            (( TextView ) holder.rowView.findViewById(2131297059)).setTextColor(
                    ThemeHelper.resolveColor(activity, 2130969098)
            );
            holder.rowView.findViewById(2131297059).setAlpha(.8f);
            if( row.isAppointment && row.categoryId != -1 ) {
                // The Integer cast unboxes the map value, so colorByCategory must hold an entry
                // for this categoryId.
                holder.rowView.findViewById(2131296735).setBackgroundResource((Integer) colorByCategory.get(row.categoryId));
                holder.rowView.findViewById(2131296735).setVisibility(View.VISIBLE);
            } else
                holder.rowView.findViewById(2131296735).setVisibility(View.GONE);
        }
        // Visibility is decided from the text already placed in the view, so this must run after
        // bindTaskRow has set the title and service name; an empty service name from a plain task
        // hides its line.
        if( ((TextView)holder.rowView.findViewById(2131297259)).getText().toString().isEmpty())
            holder.rowView.findViewById(2131297259).setVisibility(View.GONE);
        else
            holder.rowView.findViewById(2131297259).setVisibility(View.VISIBLE);
        if(((TextView)holder.rowView.findViewById(2131297036)).getText().toString().isEmpty()){
            holder.rowView.findViewById(2131297036).setVisibility(View.GONE);
        }else
            holder.rowView.findViewById(2131297036).setVisibility(View.VISIBLE);

    }

    boolean ignoreCheck = false;

    /**
     * The layout root must be a LinearLayout for the cast. attachToRoot is false because
     * RecyclerView attaches the view itself.
     */
    @Override
    public TaskRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout view = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(2131493045,parent, false);

        return new TaskRowHolder(view);
    }

    private static int sourceType;

    /**
     * Returns null, and so drops the row, when position is positive and not below items.size(),
     * when activity or dataSource is missing, when the task record is empty, or when a linked
     * appointment or its service cannot be loaded. It also returns null when the entry is more
     * than 5370 days away or falls outside rangeMode. The database is read again on every call.
     */
    private TaskRow buildRow(int position){
        if( position > 0 && position >= items.size() )
            return null;
        if( activity == null || dataSource == null )
            return null;
        // getTask yielding null or no columns means the task no longer exists, so the row is
        // dropped.
        ContentValues taskValues = TaskDao.getTask(((ScheduleEntry)items.get(position)).taskId, activity, dataSource);
        if( taskValues == null || taskValues.size() == 0 )
            return null;
        ContentValues appointmentValues = null;
        String employeeName = null;
        String serviceName = null;
        boolean dateTimeEdited = false;
        // An appointmentId of -1 marks a plain task; appointmentValues then stays null, and that
        // null is what marks the row as a plain task later.
        if( ((ScheduleEntry)items.get(position)).appointmentId != -1 ){
            appointmentValues = AppointmentQuery.getById(((ScheduleEntry)items.get(position)).appointmentId, activity, dataSource);
            if( appointmentValues == null || appointmentValues.size() == 0)
                return null;
            // dateTimeEdited later decides whether computeTimeMillis returns the appointment start
            // or its end. It is also stored as TaskRow.twoLine, which sets one or two detail
            // lines.
            dateTimeEdited = AppointmentQuery.isEndOfEntry(((ScheduleEntry)items.get(position)).appointmentId, taskValues.getAsLong(activity.getString(2131689942)),activity,dataSource);
            // The service record is reached through the appointment's service field, and the
            // employee name through its employee field.
            ContentValues serviceValues = ServiceQuery.getService(appointmentValues.getAsLong(activity.getString(2131689887)),activity,dataSource);
            if( serviceValues == null || serviceValues.size() == 0 )
                return null;
            serviceName = serviceValues.getAsString(activity.getString(2131689879));
            employeeName = AbsenceQuery.getName(appointmentValues.getAsLong(activity.getString(2131689903)),activity,dataSource);
        }
        long taskId = ((ScheduleEntry)items.get(position)).taskId;
        long startTime = ((ScheduleEntry)items.get(position)).startTime;
        long appointmentId = ((ScheduleEntry)items.get(position)).appointmentId;
        Calendar.getInstance();
        // Window of "today": from yesterday 23:59:59 to today 23:59:59
        Calendar refCal = Calendar.getInstance();
        refCal.add(Calendar.DAY_OF_MONTH, -1);
        refCal.set(Calendar.HOUR_OF_DAY, 23);
        refCal.set(Calendar.MINUTE, 59);
        refCal.set(Calendar.SECOND,59);
        // Calendar.getInstance keeps the current milliseconds, and only hour, minute and second
        // are set. If it is 14:00 on day D, low is D-1 at 23:59:59 and high is D at 23:59:59.
        long low = refCal.getTimeInMillis();
        refCal.add(Calendar.DAY_OF_MONTH, 1);
        long high = refCal.getTimeInMillis();
        int diff=0;
        // When the first task field is set and the second is -1, the shown time comes from an
        // appointment, using the first field's value as the appointment id. A -1 returned by
        // computeTimeMillis places the time near 1970, so the backward count passes -5370 and the
        // row is dropped.
        if( taskValues.getAsLong(activity.getString(2131689945)) != -1 &&
                taskValues.getAsLong(activity.getString(2131689946)) == -1 ){
            refCal.setTimeInMillis( computeTimeMillis( dateTimeEdited, taskValues.getAsLong(activity.getString(2131689945)), activity,dataSource));
        }
        else
            refCal.setTimeInMillis(taskValues.getAsLong(activity.getString(2131689942)));
        // The time text is taken here, before the loops below shift refCal by whole days.
        String timeStr = DateFormatter.formatHourMinute(activity, refCal.get(Calendar.HOUR_OF_DAY), refCal.get(Calendar.MINUTE));
        // diff counts the day steps needed to bring the time into the window after low and up to
        // high. A time of 10:00 on D+2 takes two steps back, giving diff 2. A time of 09:00 on D-1
        // lies before low, and one step forward reaches D at 09:00, giving diff -1.
        if( refCal.getTimeInMillis() > high ) {
            while (refCal.getTimeInMillis() > high) {
                refCal.add(Calendar.DAY_OF_MONTH, -1);
                diff++;
                if( diff > 5370 )
                    break;
            }
            // The 5370-step cap bounds the loop; entries farther away are dropped instead of
            // shown.
            if( diff > 5370 )
                return null;
        }
        else {
            if (refCal.getTimeInMillis() < low) {
                while (refCal.getTimeInMillis() < low) {
                    refCal.add(Calendar.DAY_OF_MONTH, 1);
                    diff--;
                    if( diff < -5370 )
                        break;
                }
                if( diff < -5370 )
                    return null;
            }
        }
        // Mode 1 keeps only today, 2 keeps ±1 day, 3 keeps ±7 days and 4 keeps ±31 days. Any other
        // mode keeps every row that passed the cap.
        if( rangeMode == 1 ){
            if( diff != 0)
                return null;
        }else if( rangeMode == 2 ){
            if( diff < -1 || diff > 1)
                return null;
        }
        else if( rangeMode == 3 ){
            if( diff < -7 || diff > 7)
                return null;
        }else if( rangeMode == 4 ){
            if( diff < -31 || diff > 31)
                return null;
        }
        String diffText = "";
        if( diff > 0 )
            diffText += "+";
        int colorId;
        long categoryId;
        String taskTitleStr;
        String firstNoteStr;
        String secondNoteStr;

        // Appointment rows take their category, colour, title and notes from the appointment, with
        // the title built by buildAssigneeLabel. Plain tasks use their own title and notes, with
        // colour and category both -1.
        if( appointmentValues != null ) {
            categoryId = appointmentValues.getAsLong(activity.getString(2131689904));
            colorId = (Integer) colorByCategory.get(categoryId);
            taskTitleStr = buildAssigneeLabel(activity, dataSource, (String) nameByCategory.get(categoryId), appointmentValues.getAsString(activity.getString(2131689889)),appointmentValues.getAsString(activity.getString(2131689910)));
            firstNoteStr = appointmentValues.getAsString(activity.getString(2131689886));
            secondNoteStr = appointmentValues.getAsString(activity.getString(2131689912));
        } else {
            taskTitleStr = taskValues.getAsString(activity.getString(2131689948));
            firstNoteStr = taskValues.getAsString(activity.getString(2131689939));
            secondNoteStr = taskValues.getAsString(activity.getString(2131689943));
            colorId = -1;
            categoryId = -1;
        }
        // The length test uses the trimmed title but the cut is made on the untrimmed one. A
        // 50-character title becomes its first 40 characters followed by " ...".
        if( taskTitleStr.trim().length() > 40 ) {
            taskTitleStr = taskTitleStr.substring(0,40) + " ...";
        }
        // Three task fields decide whether the action icon shows: the first and third must be -1
        // and the second must not be.
        boolean isAction = taskValues.getAsLong(activity.getString(2131689945)) == -1 &&
                taskValues.getAsInteger(activity.getString(2131689944)) != -1 &&
                taskValues.getAsLong(activity.getString(2131689941)) == -1;
        // getAsInteger returns an Integer that is unboxed for the comparison; only the value 1
        // counts as done.
        boolean isDone = taskValues.getAsInteger(activity.getString(2131689940)) == 1;
        // iconRes receives the category color and twoLine the end-edit flag.
        return new TaskRow(timeStr, serviceName, employeeName, taskTitleStr, firstNoteStr, secondNoteStr,
                taskId, startTime, appointmentId, categoryId, colorId, diff, appointmentValues != null, isAction, isDone, dateTimeEdited);
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList getItems(){
        return items;
    }

    /**
     * Rebuilds the row from the database. When buildRow returns null, the holder's views are left
     * as they were.
     */
    public void bindTaskRow(final TaskRowHolder holder, final int position) {
        final TaskRow row = buildRow(position);
        if( row == null )
            return;
        // Visibility is reset first because a recycled holder may keep views hidden by the row it
        // showed before.
        holder.rowView.findViewById(2131296619).setVisibility(View.VISIBLE);
        holder.rowView.findViewById(2131297249).setVisibility(View.VISIBLE);

        holder.rowView.findViewById(2131296735).setVisibility(View.VISIBLE);
        holder.rowView.findViewById(2131296378).setVisibility(View.VISIBLE);
        holder.rowView.findViewById(2131297259).setVisibility(View.VISIBLE);
        holder.rowView.findViewById(2131297036).setVisibility(View.VISIBLE);
        if( !row.showAction )
            holder.rowView.findViewById(2131296378).setVisibility(View.GONE);
        // Below, the checkbox listener is cleared before setChecked so that restoring a recycled
        // row's state does not fire the database update; a fresh listener for this row is then
        // attached.
        ignoreCheck = false;

        (( CheckBox )holder.rowView.findViewById(2131297062)).setOnCheckedChangeListener(null);
        (( CheckBox )holder.rowView.findViewById(2131297062)).setChecked(row.checked);
        (( CheckBox )holder.rowView.findViewById(2131297062)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Flipping row.checked, rather than copying isChecked, stays in step because the
                // listener only fires on a real change. The row is restyled before the database
                // write.
                row.checked = !row.checked;
                applyRowStyle(holder, row);
                ContentValues taskUpdate = new ContentValues();
                // Checking stores done as 1 with the current time in the completion field;
                // unchecking stores 0 and -1. The change is then written and other listeners are
                // notified.
                if( buttonView.isChecked() ){
                    taskUpdate.put(activity.getString(2131689940), 1);
                    taskUpdate.put(activity.getString(2131689941), System.currentTimeMillis());
                } else {
                    taskUpdate.put(activity.getString(2131689940), 0);
                    taskUpdate.put(activity.getString(2131689941), -1L);
                }
                TaskDao.updateTask(((ScheduleEntry)items.get(position)).taskId, taskUpdate,activity,dataSource);
                TaskChangeNotifier.notifyChanged(activity, dataSource);
                // After a check, openClosingComment writes the history record and opens the
                // comment screen. A confirm dialog whose question depends on whether an
                // appointment is linked is shown over it.
                if( buttonView.isChecked() ){
                    String questionStr;
                    if( ((ScheduleEntry)items.get(position)).appointmentId != -1 ) {
                        openClosingComment(((ScheduleEntry)items.get(position)).appointmentId, ((ScheduleEntry)items.get(position)).taskId);
                        questionStr = activity.getString(2131690171);
                    } else {
                        openClosingComment(-1, ((ScheduleEntry)items.get(position)).taskId);
                        questionStr = activity.getString(2131690172);
                    }
                    ConfirmDialog.showDialog(holder.rowView.findViewById(2131297062), "?", questionStr, new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            // Only this button id proceeds; any other reply leaves the entry
                            // untouched. The entry is found through the position captured when
                            // this row was bound.
                            if( msg.arg1 != 2131296924 )
                                return false;
                            if( ((ScheduleEntry)items.get(position)).appointmentId != -1 )
                                // ... daca exista o programare asociata, se sterge
                                AppointmentQuery.deleteAppointment(((ScheduleEntry)items.get(position)).appointmentId,activity,dataSource);
                            // ... se sterge sarcina associata
                            TaskDao.deleteTask(((ScheduleEntry)items.get(position)).taskId,activity,dataSource);
                            // ... se sterge din lista
                            items.remove(position);
                            // ... actualizez
                            activity.findViewById(2131297016).performClick();
                            return false;
                        }
                    }, false);
                }
            }
        });

        // Flips the entry's expanded flag and records it as selected so that only this row
        // animates. It then rebinds every row through notifyDataSetChanged.
        holder.rowView.findViewById(2131297068).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ScheduleEntry)items.get(position)).setExpanded( !((ScheduleEntry)items.get(position)).isExpanded() );
                selectedPosition = position;
                notifyDataSetChanged();
            }
        });
        // Positive offsets get a plus sign: 2 shows as "+2", -1 as "-1" and 0 as "0".
        String diffText = "";
        if( row.dayDiff > 0 )
            diffText += "+";
        diffText += row.dayDiff;
        (( TextView )holder.rowView.findViewById(2131296619)).setText(diffText);
        if( row.isAppointment){
            (( TextView )holder.rowView.findViewById(2131297249)).setText(row.timeText);
        } else {
            holder.rowView.findViewById(2131297249).setVisibility(View.VISIBLE);
            (( TextView )holder.rowView.findViewById(2131297249)).setText(row.timeText);
        }
        ((TextView)holder.rowView.findViewById(2131297036)).setText(row.serviceName);
        ((TextView)holder.rowView.findViewById(2131296644)).setText(row.employeeName);
        ((TextView)holder.rowView.findViewById(2131297259)).setText(row.title);
        // Expanded appointment rows fill the detail container through AppointmentHelper with one
        // or two lines. Expanded plain tasks show their notes, hiding each note that is null or
        // empty.
        if( ((ScheduleEntry)items.get(position)).isExpanded()){

            if( ((ScheduleEntry)items.get(position)).appointmentId != -1 ){
                int lineCount = 1;
                if( row.twoLine )
                    lineCount = 2;
                new app.schedule.ui.AppointmentHelper().bindDetails(activity,dataSource,(LinearLayout)holder.rowView.findViewById(2131296835), ((ScheduleEntry)items.get(position)).appointmentId, "", lineCount);
                holder.rowView.findViewById(2131296708).setVisibility(View.GONE);
                holder.rowView.findViewById(2131296707).setVisibility(View.VISIBLE);
            } else {
                // ... sunt sarcini simple
                holder.rowView.findViewById(2131296708).setVisibility(View.VISIBLE);
                holder.rowView.findViewById(2131296707).setVisibility(View.GONE);
                if( row.firstNote == null || row.firstNote.isEmpty() )
                    holder.rowView.findViewById(2131297058).setVisibility(View.GONE);
                else {
                    ((TextView) holder.rowView.findViewById(2131297058)).setText(row.firstNote);
                    holder.rowView.findViewById(2131297058).setVisibility(View.VISIBLE);
                }
                if( row.secondNote == null || row.secondNote.isEmpty() )
                    holder.rowView.findViewById(2131297059).setVisibility(View.GONE);
                else {
                    ((TextView) holder.rowView.findViewById(2131297059)).setText(row.secondNote);
                    holder.rowView.findViewById(2131297059).setVisibility(View.VISIBLE);
                }
            }
            // The edit button and the detail container appear only while the entry is expanded.
            holder.rowView.findViewById(2131297065).setVisibility(View.VISIBLE);
            holder.rowView.findViewById(2131296835).setVisibility(View.VISIBLE);

            // Appointment rows open the reservation editor with the appointment id; plain tasks
            // open the task editor with the task id, appointment id and start time. The two
            // request codes let the activity tell the results apart.
            holder.rowView.findViewById(2131297065).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if( row.isAppointment ) {
                        Intent intent = new Intent(activity, AddReservationActivity.class);
                        intent.putExtra("appointment_db_id", ((ScheduleEntry)items.get(position)).appointmentId);
                        activity.startActivityForResult(intent, 23047);
                        return;
                    } else {
                        Intent intent = new Intent(activity, CreateTaskActivity.class);
                        intent.putExtra("td", ((ScheduleEntry)items.get(position)).taskId);
                        intent.putExtra("rd", ((ScheduleEntry)items.get(position)).appointmentId);
                        intent.putExtra("sd", ((ScheduleEntry)items.get(position)).startTime);
                        activity.startActivityForResult(intent,23042);
                        return;
                    }
                }
            });

            // The fade-in plays only for the row just toggled; other expanded rows appear without
            // animation.
            if( selectedPosition == position )
                animateRowVisibility((LinearLayout) holder.rowView.findViewById(2131296835), true);

        } else {
            ((TextView)holder.rowView.findViewById(2131297058)).setText("");
            ((TextView)holder.rowView.findViewById(2131297059)).setText("");
            // When collapsed, the notes are cleared and the edit button hidden. The just-toggled
            // row fades out and is hidden when the animation ends, while other rows hide at once.
            holder.rowView.findViewById(2131297065).setVisibility(View.GONE);
            if( selectedPosition != position )
                holder.rowView.findViewById(2131296835).setVisibility(View.GONE);

            if( selectedPosition == position )
                animateRowVisibility((LinearLayout) holder.rowView.findViewById(2131296835), false);
            else
                holder.rowView.findViewById(2131296835).setVisibility(View.GONE);
        }
        // Styling runs last because applyRowStyle reads the texts set above to decide visibility.
        applyRowStyle(holder, row);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder creates only TaskRowHolder.
        bindTaskRow((TaskRowHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // A null list is reported as zero rows.
        return items == null ? 0 : items.size();
    }

    /**
     * Showing starts fadeIn and leaves visibility as bindTaskRow set it. Hiding relies on one
     * shared fadeOut, so each call replaces its listener, and the view passed in the latest call
     * is set to GONE when the animation ends.
     */
    public void animateRowVisibility(LinearLayout view, boolean show) {
        if (show && fadeIn != null) {
            view.startAnimation(fadeIn);
            return;
        }
        if(fadeOut!=null){
            fadeOut.setAnimationListener(new Animation.AnimationListener() {

                public void onAnimationStart(Animation animation) {

                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(View.GONE);
                }
            });
            view.startAnimation(fadeOut);
        }
    }

    /**
     * Builds the label for an appointment row. A stored setting, parsed with Integer.parseInt,
     * picks the title (falling back to the assignee list when the title is empty), the assignee
     * list, or the category name. Customers that are not found are skipped. Names of "X" "Y" and
     * "" "Z" give "( X Y, Z )".
     */
    public static String buildAssigneeLabel( Activity a, DatabaseHelper dataConn, String entryCategory, String appointmentTitle, String appointmentAssignees ){
        String r = "";
        r = appointmentTitle;
        String assignees = "";
        int mode;
        mode = Integer.parseInt(StorageManager.lookupValue( a, a.getString(2131689644)));
        if( appointmentAssignees != null && appointmentAssignees.isEmpty() == false ){
            ArrayList<Long> assigneeIds = AppointmentQuery.parseIds(appointmentAssignees);
            for( long assigneeId : assigneeIds ){
                ContentValues cv = AppointmentNotifier.getCustomer(assigneeId,a,dataConn);
                if( cv == null )
                    continue;
                String personName = cv.getAsString(a.getString(2131689958));
                if( personName.isEmpty() == false )
                    personName += " ";
                personName += cv.getAsString( a.getString(2131689955));
                if( assignees.isEmpty() == false )
                    assignees += ", ";
                else
                    assignees += "( ";
                assignees += personName;
                // Truncation happens before the closing " )" is added, so a long list can end as
                // 100 characters, then "...", then " )".
                if( assignees.length()>100 ){
                    assignees = assignees.substring(0,100) + "...";
                    break;
                }
            }
            if( assignees.isEmpty() == false )
                assignees += " )";
        }
        if( mode == a.getResources().getInteger(2131361816) ) {
            if( r.length() != 0) {
                return r;
            } else
                return assignees;
        } else if( mode == a.getResources().getInteger(2131361815) )
            return assignees;
        else
            return entryCategory;
    }

    /**
     * Loads the appointment and returns its start, or its start plus duration when endEdit is
     * true; it returns -1 when the appointment is missing. For a start S and a duration of
     * 3600000, an end edit gives S+3600000.
     */
    private long computeTimeMillis( boolean endEdit, long appointmentId, Activity a, DatabaseHelper dataConn ){
        ContentValues appointmentValues = AppointmentQuery.getById(appointmentId, a, dataConn );
        if( appointmentValues == null )
            return -1;
        Calendar cal = Calendar.getInstance();
        if( endEdit == false ){
            cal.setTimeInMillis(appointmentValues.getAsLong(a.getString(2131689882)));
        } else {
            cal.setTimeInMillis(appointmentValues.getAsLong(a.getString(2131689882)) +
                    appointmentValues.getAsLong(a.getString(2131689881)));
        }
        return cal.getTimeInMillis();
    }

    /**
     * Writes a history record for a finished entry and opens the closing comment screen with the
     * new record's id and mode 1. An appointmentId above 0 copies appointment details plus linked
     * attachment and assignee rows; otherwise only the task's time, title and notes are copied. A
     * missing task or appointment returns early, so no record is written and no screen opens.
     */
    private void openClosingComment( long appointmentId, long taskId ){
        ContentValues cvHistEntry = new ContentValues();

        long histEntryId;

        if( appointmentId > 0 ) {
            ContentValues taskValues = TaskDao.getTask(taskId, activity, dataSource);
            if (taskValues == null)
                return;
            ContentValues appointmentValues = AppointmentQuery.getById(appointmentId, activity, dataSource);
            if (appointmentValues == null)
                return;
            if (appointmentValues.size() == 0)
                return;
            String assigneeStr = "";
            String assignees = appointmentValues.getAsString(activity.getString(2131689910));
            ArrayList<Long> assigneeIds = AppointmentQuery.parseIds(assignees);
            boolean first = true;
            for (long id : assigneeIds) {
                String assigneeName = AppointmentNotifier.getField(activity, dataSource, id, 2);
                if (assigneeName == null || assigneeName.isEmpty())
                    continue;
                if (first == false)
                    assigneeStr += ", ";
                assigneeStr += assigneeName;
                first = false;
            }
            cvHistEntry.put(activity.getString(2131689838), System.currentTimeMillis());
            cvHistEntry.put(activity.getString(2131689861), appointmentValues.getAsString(activity.getString(2131689889)));
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(appointmentValues.getAsLong(activity.getString(2131689882)));
            cvHistEntry.put(activity.getString(2131689846), cal.getTimeInMillis());
            boolean sameStart;
            // The flag is stored as 0 when the appointment start equals the task's time and as 1
            // otherwise.
            sameStart = appointmentValues.getAsLong(activity.getString(2131689882)).longValue() == taskValues.getAsLong(activity.getString(2131689942)).longValue();
            // The end time is start plus duration, the same sum computeTimeMillis uses for an end
            // edit.
            long endMillis = appointmentValues.getAsLong(activity.getString(2131689882)) +
                    appointmentValues.getAsLong(activity.getString(2131689881));
            cal.setTimeInMillis(endMillis);
            cvHistEntry.put(activity.getString(2131689859), endMillis);
            if (sameStart)
                cvHistEntry.put(activity.getString(2131689845), 0);
            else
                cvHistEntry.put(activity.getString(2131689845), 1);
            cvHistEntry.put(activity.getString(2131689843), DateFormatter.formatDuration(activity, appointmentValues.getAsLong(activity.getString(2131689881)).longValue()));
            cvHistEntry.put(activity.getString(2131689839), appointmentValues.getAsString(activity.getString(2131689886)));
            cvHistEntry.put(activity.getString(2131689840), appointmentValues.getAsString(activity.getString(2131689912)));
            cvHistEntry.put(activity.getString(2131689851), AppointmentNotifier.resolveText(activity, dataSource, appointmentValues.getAsString(activity.getString(2131689910))));
            String registeredBy = AppointmentQuery.getAgentNames(appointmentId, appointmentValues.getAsString(activity.getString(2131689916)), activity, dataSource);
            cvHistEntry.put(activity.getString(2131689858), registeredBy);
            cvHistEntry.put(activity.getString(2131689855), appointmentValues.getAsDouble(activity.getString(2131689908)));
            cvHistEntry.put(activity.getString(2131689854), appointmentValues.getAsDouble(activity.getString(2131689907)));
            cvHistEntry.put(activity.getString(2131689852), appointmentValues.getAsDouble(activity.getString(2131689905)));
            cvHistEntry.put(activity.getString(2131689853), appointmentValues.getAsDouble(activity.getString(2131689906)));
            cvHistEntry.put(activity.getString(2131689856), appointmentValues.getAsString(activity.getString(2131689909)));
            cvHistEntry.put(activity.getString(2131689844), AbsenceQuery.getName(appointmentValues.getAsLong(activity.getString(2131689903)).longValue(), activity, dataSource));
            ContentValues serviceValues = ServiceQuery.getService(appointmentValues.getAsLong(activity.getString(2131689887)), activity, dataSource);
            if (serviceValues != null && serviceValues.size() > 0)
                cvHistEntry.put(activity.getString(2131689857), serviceValues.getAsString(activity.getString(2131689879)));
            cvHistEntry.put(activity.getString(2131689841), appointmentValues.getAsInteger(activity.getString(2131689901)));
            cvHistEntry.put(activity.getString(2131689842), appointmentValues.getAsInteger(activity.getString(2131689902)));
            cvHistEntry.put(activity.getString(2131689848), appointmentId);
            histEntryId = RsvRecords.insert(cvHistEntry, activity, dataSource);
            // cvLinked keeps the history id while each attachment overwrites the same four keys,
            // so every insert carries the history id plus the current attachment.
            ContentValues cvLinked = new ContentValues();
            cvLinked.put(activity.getString(2131689862), histEntryId);
            // ... tratez si cazul atasamentelor, adica le mut pe cele ce corespund
            ClosingCommentLoader closingLoader = new ClosingCommentLoader();
            ArrayList<ClosingRecord> attachedFiles = closingLoader.computeClosingSums(activity, dataSource, appointmentValues.getAsString(activity.getString(2131689916)), appointmentValues.getAsLong(activity.getString(2131689881)), appointmentValues.getAsInteger(activity.getString(2131689901)), appointmentValues.getAsInteger(activity.getString(2131689902)));
            for( ClosingRecord attachment : attachedFiles ){
                // Attachments whose label equals that fixed marker are not copied into
                // history.
                if( attachment.getLabel().equals("S00R00U00N") )
                    continue;
                cvLinked.put(activity.getString(2131689865), attachment.getId());
                cvLinked.put(activity.getString(2131689866), attachment.getLabel());
                cvLinked.put(activity.getString(2131689863), attachment.getQuantity());
                cvLinked.put(activity.getString(2131689864), attachment.getAmount());
                HistoryAttachmentsTable.insert(cvLinked, activity, dataSource);
            }

            // The values are cleared and reused for assignee rows, which need the history id under
            // a different key.
            cvLinked.clear();
            cvLinked.put(activity.getString(2131689836), histEntryId);
            // Assignee ids are parsed again, and only assignees with a non-empty name get a
            // history row.
            assigneeIds = AppointmentQuery.parseIds(appointmentValues.getAsString(activity.getString(2131689910)));
            for (long id : assigneeIds) {
                String assigneeName = AppointmentNotifier.getField(activity, dataSource, id, 2);
                if (assigneeName == null || assigneeName.isEmpty())
                    continue;
                cvLinked.put(activity.getString(2131689834), id);
                cvLinked.put(activity.getString(2131689835), assigneeName);
                HistoryAssigneesTable.insert(cvLinked, activity, dataSource);
            }
        } else {
            ContentValues taskValues = TaskDao.getTask(taskId, activity, dataSource);
            if (taskValues == null)
                return;
            if (taskValues.size() == 0)
                return;
            cvHistEntry.put(activity.getString(2131689838), System.currentTimeMillis());
            cvHistEntry.put(activity.getString(2131689860), taskValues.getAsLong(activity.getString(2131689942)));
            cvHistEntry.put(activity.getString(2131689861), taskValues.getAsString(activity.getString(2131689948)));
            cvHistEntry.put(activity.getString(2131689839), taskValues.getAsString(activity.getString(2131689939)));
            cvHistEntry.put(activity.getString(2131689840), taskValues.getAsString(activity.getString(2131689943)));
            histEntryId = RsvRecords.insert(cvHistEntry, activity, dataSource);
        }

        // Both branches reach this point with histEntryId set by their insert; the screen receives
        // that id and mode 1.
        Intent intent = new Intent(activity,
                DlgAddHistClosingComment.class);

        intent.putExtra("id", histEntryId);
        intent.putExtra("md", 1);

        activity.startActivity(intent);

    }
}
