/*
 * Shows a popup stopwatch tied to one appointment row and keeps its state in two columns of that
 * row. The G0509 value holds the start time in milliseconds, or 0 while paused, and G0508 holds
 * the time built up before that start. show() builds the popup and wires the play/stop and reset
 * buttons; each click writes the new state through AppointmentQuery and then redraws. A
 * TimerThread running TimerRunnable reads the row about once a second while running and posts
 * UiUpdate to the caller's Handler, so view changes run on that Handler's thread. Dismissing the
 * popup ends the loop and notifies the caller's callback.
 */
package app.absence;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import popup.PopupBuilder;
import gmin.app.reservations.dds2.free.R;

public
class CallTimer 
{
    /**
     * Set by show(); the polling loop exits once popupWindow is null or contentView is not
     * visible.
     */
    PopupWindow popupWindow;
    View   contentView;
    /**
     * Created once per show() call and started at most once; pausing only clears its running flag,
     * so the thread stays alive and idles.
     */
    TimerThread timerThread;

    /**
     * Thread with two flags read by TimerRunnable: stopped ends the loop for good, while running
     * decides whether each pass reads the row and refreshes the text.
     */
    class
    TimerThread extends Thread
    {
        boolean stopped = false;
        private boolean running = false;

        TimerThread(Runnable r) { super(r); };

        public boolean 
        isRunning() { return this.running; }

        public void 
        setRunning(boolean val) 
        { 
        	this.running = val; 
        }
    }


    /**
     * Shows the play icon when stopped and the stop icon when running, resolving each drawable
     * from the current theme's attributes.
     */
    final void updateIcon(View contentView, boolean running)
    {
        if (!running) {
            ImageView imageView = contentView.findViewById(R.id.image);
            imageView.setImageResource(
            	ThemeHelper.resolveResourceId(
            		contentView.getContext(), R.attr.image_src_play));
        } else {
            ImageView imageView = contentView.findViewById(R.id.image);
            imageView.setImageResource(
            	ThemeHelper.resolveResourceId(
            		contentView.getContext(), R.attr.image_src_stop));
        }
    }

    /**
     * Draws the elapsed time as offset plus, when startTime > 0, the time since startTime. Fields
     * are days, hours, minutes and seconds; days appear only when nonzero, and hours only when
     * nonzero or when days appear. Example: offset 90061000 ms gives days 1, hours 25 % 24 = 1,
     * minutes 1501 % 60 = 1 and seconds 90061 % 60 = 1, so the text is "1 : 1 :  1 : 01", with
     * minutes padded to width 2 by a space. 125000 ms gives " 2 : 05".
     */
    final void updateTimerText(View contentView, 
    							long startTime, long offset)
    {
        if (startTime > 0)
        {
            offset += (System.currentTimeMillis() - startTime);
        }
        int days = (int) (offset / (1000*60*60*24));
        String text = "";
        if (days > 0) text = days + " : ";

        // hours are shown only once there are days or hours
        int hours = (int) (offset / (1000*60*60));
        if (!text.isEmpty() || hours > 0)
            text += String.format("%d", hours % 24) + " : ";
        text += String.format("%2d", (int) (offset / (1000*60)) % 60);
        text += " : " + String.format("%02d", (int) (offset / 1000) % 60);

        TextView tv = contentView.findViewById(R.id.span);
        tv.setText(text);

        // The animation restarts on every refresh while running, which is about once a second from
        // the polling loop.
        if (startTime > 0)
        {
            // timer running, animate 
            Animation a = AnimationUtils.loadAnimation(contentView
                       .getContext(), R.anim.mini_in);
            contentView.findViewById(R.id.span)
                                    .startAnimation(a);
        }
        else
        {
            // timer stopped, stop animation
            contentView.findViewById(R.id.span)
                                    .clearAnimation();
        }

        // Without ad-free status, a running timer past 5 * 60000 ms (five minutes) hides the time,
        // shows the unlock message and disables the play/stop image. A stopped timer is shown
        // normally whatever its total.
        if (!NetworkChecker.isAdFree(contentView.getContext())
            && startTime > 0 && offset > 5 * 60000)
        {
            // disable, clear display
            contentView.findViewById(R.id.span).clearAnimation();
            contentView.findViewById(R.id.span).setVisibility(View.GONE);
            contentView.findViewById(R.id.timer_unlock).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.image).setAlpha(0.7f);
            contentView.findViewById(R.id.image).setEnabled(false);
        }
        else
        {
            contentView.findViewById(R.id.span).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.timer_unlock).setVisibility(View.GONE);
            contentView.findViewById(R.id.image).setAlpha(1.0f);
            contentView.findViewById(R.id.image).setEnabled(true);
        }
    }

    public
    void show(final Activity owner, View parent, 
        final DatabaseHelper listener, final Handler handler, 
        final Handler.Callback callback, final long START_CXN)
    {
        // Returns without a popup when the appointment row is missing or empty.
        ContentValues vals = AppointmentQuery
        	.getById(START_CXN, owner, listener);
        if (vals == null || vals.size() == 0) return;

        PopupBuilder builder = new PopupBuilder();
        builder.inflate(owner, R.layout.mini_sec);
        contentView = builder.getView();
        popupWindow = builder.getPopupWindow();
        builder.setTitle(owner.getString(R.string.S0206));
        contentView.findViewById(R.id.timer_unlock)
                        .setVisibility(View.GONE); // hide unlock msg

        // The runnable holds this CallTimer and reads its fields on every pass, so popupWindow and
        // contentView must be set before the thread starts.
        this.timerThread = new TimerThread(new TimerRunnable(this, START_CXN,
                                               owner, listener, handler));
        contentView.findViewById(R.id.image).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Rereads the row on each click, so the decision uses the stored state rather than
                // the values read when the popup opened.
                ContentValues values = new ContentValues();
                values = AppointmentQuery
                    .getById(START_CXN, owner, listener);
                long startTs = 0;
                long timerValue = 0;
                if (values != null) 
                {
                    startTs = values.getAsLong(
                        owner.getString(R.string.G0509));
                    timerValue = values.getAsLong(
                        owner.getString(R.string.G0508));
                }
                // currentValue is the elapsed total: the stored sum, plus the time since start
                // when running. Example: timerValue 60000 with a start 250000 ms ago gives 310000,
                // which is over the 300000 limit, so without ad-free status the click is ignored.
                long currentValue = timerValue;
                if (startTs > 0)
                    currentValue = System.currentTimeMillis() - startTs + timerValue;
                if (!NetworkChecker.isAdFree(owner) 
                    && startTs > 0 && currentValue > 5 * 60000) return;

                // Stopping folds the running interval into G0508 and zeroes G0509. Example:
                // timerValue 60000 plus 30000 since start stores 90000 with start 0.
                if (timerThread.isRunning())
                {
                    // stop and save
                    try{ timerThread.setRunning(false); }catch (Exception
                    e) {}
                    values.clear();
                    values.put(
                        owner.getString(R.string.G0509), 0);
                    values.put(
                        owner.getString(R.string.G0508), 
                            timerValue + 
                            (System.currentTimeMillis() - startTs) );
                }
                else
                {
                    // start
                    values.put(
                        owner.getString(R.string.G0509),
                            System.currentTimeMillis()
                    );
                    // Starting keeps G0508 and sets G0509 to now. The thread is started only if it
                    // is not alive yet, and any exception from start() is swallowed.
                    try{ timerThread.setRunning(true); }catch (Exception e) {}

                    try{ if (!timerThread.isAlive()) timerThread.start(); }
                    catch (Exception e) {}
                }

                // Saves first and then redraws from the values just written, so the text matches
                // the stored row.
                AppointmentQuery
                	.update(START_CXN, values, 
                		owner, listener);

                // UI
                updateIcon(contentView, timerThread.isRunning());
                updateTimerText(contentView, 
                	values.getAsLong(owner.getString(R.string.G0509)),
                	values.getAsLong(owner.getString(R.string.G0508)));
             }
        });
        contentView.findViewById(R.id.image_reset).setOnClickListener(
            new ResetClickListener(this, owner, START_CXN, listener));
        ((TextView) contentView.findViewById(R.id.span)).setText("0:00:00 s");

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
        {
            @Override
            public void onDismiss() {
                // Setting stopped makes TimerRunnable return at its next check, within about a
                // second.
                try{ if (timerThread != null) timerThread.stopped = true; }
                catch (Exception e) {}

                // An empty message tells the caller that the popup has closed. The Handler uses
                // the looper of the thread that runs the dismiss.
                Message m = new Message();
                Handler h = new Handler(callback);
                h.sendMessage(m);
            }
        });

        // Resumes polling when the stored row shows the timer was running when the popup opened.
        if (vals.getAsLong(owner.getString(R.string.G0509)) > 0)
        {
            try{ timerThread.setRunning(true); }catch (Exception e) {}
            try{ if (!timerThread.isAlive()) timerThread.start(); }
            catch (Exception e) {}
        }

        updateIcon(contentView, timerThread.isRunning());
        updateTimerText(contentView, 
        	vals.getAsLong(owner.getString(R.string.G0509)),
        	vals.getAsLong(owner.getString(R.string.G0508)));

        builder.show(owner, parent, ThemeHelper.getThemeIndex(owner));
    }

    /**
     * Handles the reset button by asking for confirmation through ConfirmDialog; ResetCallback
     * does the actual reset.
     */
    static class ResetClickListener implements View.OnClickListener
    {
        final CallTimer callTimer;
        final Activity owner;
        final long START_CXN;
        final DatabaseHelper listener;

        ResetClickListener(CallTimer callTimer, Activity owner, 
            long startCxn, DatabaseHelper listener)
        {
            this.callTimer = callTimer;
            this.owner = owner;
            this.START_CXN = startCxn;
            this.listener = listener;
        }

        @Override
        public void onClick(View view) {
            ConfirmDialog.showDialog(callTimer.contentView
                .findViewById(R.id.image_reset),
                "?", "", new ResetCallback(this), false);
        }

        static class ResetCallback implements Handler.Callback
        {
            ResetClickListener clickListener;

            public ResetCallback(ResetClickListener clickListener)
            {
                this.clickListener = clickListener;
            }

            @Override
            public boolean handleMessage(Message message) {
                // Only the confirm key resets, and any other reply leaves the timer untouched. The
                // method returns false either way.
                if (message.arg1 != R.id.confirm_default_key)
                    return false;

                // Pauses the thread, zeroes both stored values and redraws, so the display reads "
                // 0 : 00" with the play icon.
                try{ clickListener.callTimer.
                	timerThread.setRunning(false); }catch (Exception e) {}

                ContentValues values = new ContentValues();
                values.put(clickListener.owner.getString(R.string.G0509), 0);
                values.put(clickListener.owner.getString(R.string.G0508), 0);
                
                AppointmentQuery
                	.update(
                		clickListener.START_CXN, values, 
                		clickListener.owner, clickListener.listener);

                // UI
                clickListener.callTimer.updateIcon(
                	clickListener.callTimer.contentView,
                    clickListener.callTimer.timerThread.isRunning());
                clickListener.callTimer.updateTimerText(
                	clickListener.callTimer.contentView, 0, 0);

                return false;
            }
        }
    }

    /**
     * Polling loop run by TimerThread; it ends only through the checks at the top of each pass.
     */
    static class TimerRunnable implements Runnable {

        final CallTimer callTimer;
        final long CXN;
        final Activity owner;
        final DatabaseHelper listener;
        final Handler handler;

        TimerRunnable(CallTimer callTimer, long startCxn, Activity owner, 
                      final DatabaseHelper listener, final Handler handler)
        {
            this.callTimer = callTimer;
            this.CXN = startCxn;
            this.owner = owner;
            this.handler = handler;
            this.listener = listener;
        }

        @Override
        public void run() {
            while (true)
            {
                if (callTimer.timerThread == null
                    || callTimer.timerThread.stopped) return;
                // Ends the loop once the popup's view is no longer visible, even if stopped was
                // never set.
                if (callTimer.popupWindow == null
                    || !(callTimer.contentView.getVisibility() 
                            == View.VISIBLE)) return;
                // While paused, the loop still wakes each second but skips the database read.
                if (callTimer.timerThread.isRunning())
                {
                	// get values
                	ContentValues val = 
                		AppointmentQuery.getById(
                			this.CXN, owner, this.listener
                		);

                	// UI
                	if (val != null && val.size() != 0) 
                	{
                		// Posting keeps the view update on the Handler's thread rather than this
                		// background thread; the posted values are the snapshot just read.
                		handler.post(new UiUpdate(this, val));
                	}
                }
                try
                {
                	// Interruptions are ignored and the loop goes on.
                	Thread.sleep(1000);
                }
                catch (Exception e) {}
            }
        }

        /**
         * Carries one row snapshot to the Handler's thread and redraws from it; elapsed time is
         * worked out at draw time from the stored start.
         */
        static class UiUpdate implements Runnable
        {
        	final TimerRunnable timerRunnable;
        	final ContentValues vals;

        	UiUpdate(TimerRunnable timerRunnable, ContentValues vals)
        	{
        		this.timerRunnable = timerRunnable;
        		this.vals = vals;

        		return;
        	}

        	@Override
        	public void run()
        	{
        		timerRunnable.callTimer.updateTimerText(
        			timerRunnable.callTimer.contentView,
        			this.vals.getAsLong(
        				timerRunnable.owner.getString(R.string.G0509)), 
        			this.vals.getAsLong(
        				timerRunnable.owner.getString(R.string.G0508)));
        	}
        }
    }
}
