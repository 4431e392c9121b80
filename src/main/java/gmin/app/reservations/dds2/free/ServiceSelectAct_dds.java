/*
 * Lets the user tick services for one reservation, adjust each service's quantity and unit price,
 * see the running total, and return the choice to the caller. onCreate reads the reservation
 * duration, adult and child counts and any earlier selection string from the Intent into static
 * fields, and onStart rebuilds one row per stored service. Ticking, quantity edits and price edits
 * all update the shared selections list and then call refreshTotals. Rows are found again by
 * walking the ssal container, whose children each hold the checkbox at index 0 and a
 * ServiceRowLayout at index 1. The OK button packs the ticked services into an "id:X:price" list
 * and returns it under the same "svi" key that onCreate reads.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.format.DateUtils;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.absence.AppointmentQuery;
import app.absence.ServiceRepository;
import app.absence.DatabaseHelper;
import app.absence.AbsenceEntry;
import app.absence.AdBanner;
import app.absence.ClosingRecord;
import app.absence.ClosingCommentLoader;
import app.absence.DateFormatter;
import app.absence.StorageManager;
import app.absence.ThemeHelper;
import app.model.ServiceSelection;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Holds no per-row state of its own: each row's values live in the selections list and are found
 * again by service id through the tagged view subclasses below.
 */
public class ServiceSelectAct_dds extends Activity
{
    // Cost types stored with each service
    private static final int PRICINGTYPE_ONEDAY   = -9999;
    private static final int PRICINGTYPE_CUSTOM   = -9998;
    private static final int PRICINGTYPE_ALLDAY   = -9997;
    private static final int PRICINGTYPE_QUANTITY = -9996;
    /**
     * Compared with the services table's per-pax column rather than the cost-type column; when
     * they are equal, the pricing label gets a per-person suffix.
     */
    private static final int PER_PAX              = -9994;

    Activity activity = this;

    /**
     * Created in onCreate from the application context; onDestroy closes the database helper.
     */
    private StorageManager storage;
    private DatabaseHelper sqlite;
    private AdBanner adBanner;

    /**
     * Stays a single space until onCreate fills it from the stored currency setting; every row's
     * currency label copies it.
     */
    String currencySymbol = " ";
    /**
     * Static, so the value is shared by every instance of this activity and outlives it. onCreate
     * overwrites it from the "dr" extra on each launch. A value of zero or less turns off all
     * duration-based quantity calculation.
     */
    private static long reservationDuration = -1;

    /**
     * Raw list of ServiceSelection entries, also static. It is replaced in onCreate and changed in
     * place by the checkbox, quantity and price listeners.
     */
    private static ArrayList selections;
    private static int adultCount = 0;
    private static int childCount = 0;

    /**
     * Produces the comma-separated result returned to the caller. Only ticked rows are read, in
     * on-screen order, and each row's quantity and price come from the first matching entry in
     * selections.
     */
    private String buildSelectionString()
    {
        long serviceId;
        double price = 0;
        String selectionString = "";
        int pricingType = -1;
        int quantity;

        // The LinearLayout containing the rows (one for each service)
        for ( int rowIndex = 0; rowIndex < ((LinearLayout) findViewById(R.id.ssal)).getChildCount(); rowIndex++ )
        {
            // Every child that rebuildServiceList adds to ssal is a LinearLayout holding the
            // checkbox directly, so the checkbox is found one level down.
            if ( ((LinearLayout) findViewById(R.id.ssal)).getChildAt(rowIndex) instanceof LinearLayout )
            {
                // Only services whose checkbox is checked are included; selections may also hold inactive, unchecked ones.

                LinearLayout rowLayout = (LinearLayout) ((LinearLayout) findViewById(R.id.ssal)).getChildAt(rowIndex);
                for ( int childIndex = 0; childIndex < rowLayout.getChildCount(); childIndex++ )
                {
                    if ( rowLayout.getChildAt(childIndex) instanceof ServiceCheckBox && ((ServiceCheckBox) rowLayout.getChildAt(childIndex)).isChecked() )
                    {
                        serviceId = ((ServiceCheckBox) rowLayout.getChildAt(childIndex)).getServiceId();
                        if ( !selectionString.isEmpty() ) selectionString = selectionString + ",";
                        quantity = 0;
                        for ( Iterator si = selections.iterator(); si.hasNext(); )
                        {
                            ServiceSelection sel = (ServiceSelection) si.next();
                            // An entry with no match leaves quantity at the 0 set above.
                            if ( sel.getServiceId() == serviceId ) { price = sel.getPrice(); quantity = sel.getQuantity(); break; }
                        }

                        // Looks the type up in the repository on every ticked row; -1 means the
                        // service id was not found there.
                        pricingType = getPricingType(serviceId);
                        if ( pricingType != -1 )
                        {
                            // Each entry is "id:X:price". With a positive reservationDuration and a
                            // non-quantity pricing type, X is the negative pricing-type constant
                            // rather than a count; otherwise X is the stored quantity. Example: a
                            // custom-hours service 12 at 45 gives "12:-9998:45.0", and a quantity
                            // service with 3 units gives "12:3:45.0".
                            selectionString = selectionString + serviceId + ":" + ( reservationDuration > 0 && pricingType != PRICINGTYPE_QUANTITY ? pricingType : quantity ) + ":" + price;
                        }
                    }
                }
            }
        }
        return selectionString;
    }

    /**
     * Maps a cost-type constant to its localized label; any other value gives "?". Example:
     * PRICINGTYPE_ALLDAY with isPerPax true gives the all-day label, then " / ", then the
     * lowercased "list" string.
     */
    private String priceTypeLabel( int pricingType, boolean isPerPax )
    {
        String priceType = "?";
        switch ( pricingType )
        {
            case PRICINGTYPE_ONEDAY:    priceType = activity.getString(R.string.ct_oneday);    break;
            case PRICINGTYPE_CUSTOM:    priceType = activity.getString(R.string.ct_custom);    break;
            case PRICINGTYPE_ALLDAY:    priceType = activity.getString(R.string.ct_allday);    break;
            case PRICINGTYPE_QUANTITY:  priceType = activity.getString(R.string.ct_quantity);  break;
        }
        return isPerPax ? priceType + " / " + activity.getString(R.string.list).toLowerCase()
                        : priceType;
    }

    /**
     * Scans every stored service on each call and returns the first matching id's cost-type
     * column, or -1 when no service has that id.
     */
    private int getPricingType( long serviceId )
    {
        ArrayList<AbsenceEntry> svcs = ServiceRepository.getAllServices(activity, sqlite);
        for ( Iterator si = svcs.iterator(); si.hasNext(); )
        {
            AbsenceEntry svc = (AbsenceEntry) si.next();
            if ( svc.getId() == serviceId ) return svc.getValues().getAsInteger(activity.getString(R.string.tbl_services_cnm_cost_type_hm));
        }
        return -1;
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);

        ThemeHelper.applyTheme(activity);
        // Android requires window features to be requested before setContentView, so this call and
        // the theme call must stay ahead of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.ser_sel_act_dds);

        sqlite = new DatabaseHelper( getApplicationContext() );
        storage = new StorageManager( getApplicationContext() );

        // Missing extras default to 0, which means no duration-based quantities and no adult or
        // child part in the subtitle.
        reservationDuration = getIntent().getLongExtra("dr",0);
        // Builds the subtitle as the date label with its colons removed, a slash, and the
        // formatted duration. The adult and child parts below are added only for counts above
        // zero, e.g. 2 adults and 0 children adds just " / 2 " plus the lowercased adult label.
        String selectionSubTitle = activity.getString(R.string.dats).replace(":","")+" / " + DateFormatter.formatDuration(activity,reservationDuration);
        adultCount = getIntent().getIntExtra("adc",0);
        childCount = getIntent().getIntExtra("chc",0);
        if ( adultCount > 0 ) selectionSubTitle += " / " + adultCount + " " + getString(R.string.adul).replace(":","").toLowerCase();
        if ( childCount > 0 ) selectionSubTitle += " / " + childCount + " " + getString(R.string.child).replace(":","").toLowerCase();
        ((TextView) findViewById(R.id.ss_subtitle)).setText(selectionSubTitle);
        ((TextView) findViewById(R.id.ss_subtitle)).setSingleLine();

        // Both a missing and an empty "svi" extra start from an empty list, so the static list
        // from an earlier launch is never reused.
        if ( getIntent().hasExtra("svi") && !getIntent().getStringExtra("svi").isEmpty() )
        {
            selections = AppointmentQuery.parseServiceSelection(getIntent().getStringExtra("svi"));
            for ( int si = 0; si < selections.size(); si++ )
            {
                ServiceSelection ss = (ServiceSelection) selections.get(si);
                // A parsed price of -1 is filled from the service's stored cost. If that lookup
                // throws, the exception is swallowed and -1 stays; rebuildServiceList then also
                // falls back to the stored cost for display.
                if ( ss.getPrice() == -1 )
                    try { ((ServiceSelection) selections.get(si)).setPrice(ServiceRepository.getService(ss.getServiceId(),activity,sqlite).getAsDouble(getString(R.string.tbl_services_cnm_cost_hm))); }
                    catch (Exception ignored) { }
            }
        }
        else selections = new ArrayList();

        // Keeps only the first token of the stored currency setting, split on commas or spaces,
        // with a leading space. For example, a stored "USD,$" shows as " USD".
        currencySymbol = " " + StorageManager.lookupValue(activity,getString(R.string.label_appointment_currency)).trim().split("[,\\ ]")[0];

        findViewById(R.id.ss_add_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent ii = new Intent(activity,ServiceEditAct_dds.class);
                // An id of -1 opens the editor for a new service. The editor uses the same request
                // code as row taps, and onActivityResult rebuilds on any RESULT_OK without
                // checking the code.
                ii.putExtra("id",new Long(-1));
                startActivityForResult(ii, 20392);
            }
        });

        findViewById(R.id.ss_ok_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                saveAndFinish();
            }
        });

        adBanner = new AdBanner();
        adBanner.attach(activity);
    }

    private void saveAndFinish()
    {
        ContentValues results = new ContentValues();
        results.put(activity.getString(R.string.tbl_appointments_cnm_service_hm),buildSelectionString());
        Intent intent = new Intent();
        // Returned under "svi", the same key onCreate parses, so passing this string back into a
        // later launch restores the same ticks, prices and quantities.
        intent.putExtra("svi",buildSelectionString());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed edit leaves the list as it is; a successful one reloads every row
        // from the repository.
        if ( resultCode != RESULT_OK ) return;
        rebuildServiceList();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // The helper is closed before the superclass teardown; the null check covers a destroy
        // that happens before onCreate assigned it.
        if ( sqlite != null ) sqlite.close();
        super.onDestroy();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Rebuilding here means every start, including a return from the editor, redraws rows from
        // the current repository contents and the current selections.
        rebuildServiceList();
    }

    // HERE STARTS THE BLOCK OF CODE WITH FUNCTIONS DEDICATED TO THE LIST OF SERVICES

    private int rowPadding = 48;

    /**
     * Tags a row with its service id so onServiceChecked can find the row for a given service
     * without keeping view references.
     */
    private class ServiceRowLayout extends LinearLayout
    {
        private long serviceId;

        public ServiceRowLayout( Context context, long sId )
        {
            super(context);
            serviceId = sId;
        }

        public long getServiceId() {
            return serviceId;
        }
    }

    /**
     * Tags the checkbox with its service id. buildSelectionString and refreshTotals rely on this
     * type to tell the selection checkbox apart from the plain spacer CheckBox in each row.
     */
    class ServiceCheckBox extends CheckBox
    {
        private long serviceId;

        public ServiceCheckBox( Context context, long sId )
        {
            super(context);
            serviceId = sId;
        }

        public long getServiceId() {
            return serviceId;
        }
    }

    /**
     * Read-only quantity display for non-quantity pricing types. It has no id getter, so it is
     * found only by its type inside a row that is already matched by id.
     */
    class PriceTextView extends TextView
    {
        private long serviceId;

        public PriceTextView( Context context, long sId )
        {
            super(context);
            serviceId = sId;
        }
    }

    /**
     * Editable quantity field, used only for PRICINGTYPE_QUANTITY rows. Its id tells the row's
     * listeners which selections entry to update.
     */
    class QuantityEditText extends EditText
    {
        private long serviceId;

        public QuantityEditText( Context context, long sId )
        {
            super(context);
            serviceId = sId;
            setTextAppearance(R.style.txt_appearance);
            setTextColor(ThemeHelper.resolveColor(context,R.attr.colorPrimary));
            setBackgroundResource(ThemeHelper.resolveResourceId(context,R.attr.editFrame));
        }

        public long getServiceId() {
            return serviceId;
        }
    }

    /**
     * Clears both containers and builds one row per stored service. Each row holds the select
     * checkbox plus a framed ServiceRowLayout with quantity, name, price, currency, pricing label
     * and spacer. Totals are refreshed at the end.
     */
    private void rebuildServiceList()
    {
        // These LayoutParams objects are passed to addView for every row, and the row widgets are
        // laid out with them.
        LinearLayout.LayoutParams configLP_FW_C    = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        configLP_FW_C.setMargins(0,0,0,0);
        configLP_FW_C.gravity = Gravity.CENTER_VERTICAL;

        LinearLayout.LayoutParams configLP_WC_WC_CV= new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        configLP_WC_WC_CV.setMargins(activity.getResources().getDimensionPixelSize(R.dimen._def2Margin),activity.getResources().getDimensionPixelSize(R.dimen._defMargin)*2,activity.getResources().getDimensionPixelSize(R.dimen._def2Margin),activity.getResources().getDimensionPixelSize(R.dimen._defMargin)*2);
        configLP_WC_WC_CV.gravity = Gravity.CENTER_VERTICAL;

        LinearLayout.LayoutParams configLP_WC_WC_CVXL= new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        configLP_WC_WC_CVXL.gravity = Gravity.CENTER_VERTICAL;
        // Gives the select checkbox a horizontal margin of 1.3 times the big margin on each side;
        // the cast truncates to whole pixels.
        configLP_WC_WC_CVXL.setMargins((int) ( getResources().getDimensionPixelSize(R.dimen._bigMargin) * 1.3F ),0,(int) ( getResources().getDimensionPixelSize(R.dimen._bigMargin) * 1.3F ),0);

        LinearLayout.LayoutParams configLP_1_WC_CV = new LinearLayout.LayoutParams(1,ViewGroup.LayoutParams.WRAP_CONTENT);
        configLP_1_WC_CV.setMargins(0,0,0,0);
        configLP_1_WC_CV.gravity = Gravity.CENTER_VERTICAL;

        ((LinearLayout) findViewById(R.id.catll)).removeAllViews();
        ((LinearLayout) findViewById(R.id.ssal)).removeAllViews();

        // Row order on screen follows the order returned by the repository.
        ArrayList<AbsenceEntry> svcs = ServiceRepository.getAllServices(activity,sqlite);
        int checkboxDrawable = ThemeHelper.resolveResourceId(activity,R.attr.checkCategory);

        for ( Iterator si = svcs.iterator(); si.hasNext(); )
        {
            AbsenceEntry svc = (AbsenceEntry) si.next();
            int serviceCostPricingType = svc.getValues().getAsInteger(activity.getString(R.string.tbl_services_cnm_cost_type_hm));
            // Per-pax is true only when the stored column equals PER_PAX.
            boolean perPax = PER_PAX == svc.getValues().getAsInteger(getString(R.string.tbl_services_cnm_per_pax_hm)).intValue();

            ServiceCheckBox selectBox = new ServiceCheckBox(activity,svc.getId());
            selectBox.setButtonDrawable(checkboxDrawable);
            selectBox.setPadding(0,0,0,0);

            // The checked state comes only from membership in selections. Unticking a service
            // removes it from selections, so a rebuild leaves it unticked.
            for ( Iterator sli = selections.iterator(); sli.hasNext(); )
            {
                ServiceSelection ss = (ServiceSelection) sli.next();
                if ( ss.getServiceId() == svc.getId() )
                {
                    selectBox.setChecked(true);
                    break;
                }
            }
            // The checked state is set before the listener is attached below, so neither the
            // membership tick nor this forced untick calls onServiceChecked. As a result an
            // inactive service keeps its entry in selections.
            if ( svc.getValues().getAsInteger(activity.getString(R.string.tbl_services_cnm_active_hm)) == 0 )
            { selectBox.setChecked(false); selectBox.setEnabled(false); } // inactive services can't be selected

            selectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
                {
                    onServiceChecked(selectBox.getServiceId(),isChecked);
                }
            });

            // One pixel wide checkbox placed at the end of the row
            CheckBox spacerBox = new CheckBox(activity);
            spacerBox.setButtonDrawable(checkboxDrawable);
            spacerBox.setMaxWidth(1);
            spacerBox.setPadding(0,0,0,0);

            double unitCount = 0;

            // With no positive duration, unitCount stays 0 for every pricing type, including
            // quantity services.
            if ( reservationDuration > 0 )
            {
                switch ( serviceCostPricingType )
                {
                    case PRICINGTYPE_ONEDAY: unitCount = 1; break;
                    case PRICINGTYPE_QUANTITY:
                    {
                        for (Iterator sli = selections.iterator(); sli.hasNext(); )
                        {
                            ServiceSelection ss = (ServiceSelection) sli.next();
                            if ( ss.getServiceId() == svc.getId())
                            {
                                unitCount = ss.getQuantity();
                                break;
                            }
                        }
                    }
                    break;
                    case PRICINGTYPE_ALLDAY:
                    {

                        // reservationDuration is used as a duration in milliseconds. Whole days are
                        // counted and the fraction is dropped: 36 hours (129,600,000 ms) gives
                        // 1.5, truncated to 1.
                        unitCount = (int) ( (double) reservationDuration / DateUtils.DAY_IN_MILLIS );
                    }
                    break;
                    case PRICINGTYPE_CUSTOM:
                    {
                        // started hours are rounded up
                        unitCount = (double) reservationDuration / DateUtils.HOUR_IN_MILLIS;
                        // Rounds any fractional hour up: 90 minutes gives 1.5, then 1.5 - 0.5 + 1
                        // = 2, while exactly 2 hours stays 2.
                        unitCount = unitCount % 1 > 0 ? unitCount - ( unitCount % 1 ) + 1 : unitCount;
                    }
                    break;
                }
            }
            // Shows one decimal only when a fraction remains; e.g. 3.0 prints "3".
            String quantityText = String.format( unitCount % 1 > 0 ? "%.1f" : "%.0f",unitCount);
            final PriceTextView quantityView = new PriceTextView(activity,svc.getId());
            ThemeHelper.applyTextStyle(activity,quantityView,R.style.txt_appearance);
            quantityView.setTextColor(ThemeHelper.resolveColor(activity,R.attr.colorPrimary));
            quantityView.setBackgroundResource(R.drawable.service_price_frame);
            quantityView.setSingleLine();
            quantityView.setEms(3);
            quantityView.setGravity(Gravity.CENTER);
            quantityView.setPadding(activity.getResources().getDimensionPixelSize(R.dimen._textHind_HHPadding),activity.getResources().getDimensionPixelSize(R.dimen._textHindPadding),activity.getResources().getDimensionPixelSize(R.dimen._textHind_HHPadding),activity.getResources().getDimensionPixelSize(R.dimen._textHindPadding));
            // Only ticked rows show a count, and quantity-type rows show theirs in the editable
            // field below instead of this view.
            if ( selectBox.isChecked() && serviceCostPricingType != PRICINGTYPE_QUANTITY )
                quantityView.setText("" + quantityText);
            else
                quantityView.setText("");

            final QuantityEditText quantityInput = new QuantityEditText(activity,svc.getId());
            quantityInput.setSingleLine();
            quantityInput.setEms(3);
            quantityInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            quantityInput.setGravity(Gravity.CENTER);
            // This setText runs before the TextWatcher is added, so filling the field during the
            // rebuild does not write back into selections.
            if ( selectBox.isChecked() && serviceCostPricingType == PRICINGTYPE_QUANTITY )
                quantityInput.setText("" + quantityText);
            else
                quantityInput.setText("");

            quantityInput.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {

                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    // Clearing the field returns early, so the entry keeps its last quantity and
                    // the totals are not recomputed.
                    if ( s.toString() == null || s.toString().isEmpty() ) { return; }
                    int quantity = 0;
                    // Text that fails to parse, such as a number too large for an int, stores 0 as
                    // the quantity.
                    try { quantity = Integer.parseInt(s.toString()); } catch (Exception ignored) { }
                    // Only the first entry for this service is updated. An unticked service has no
                    // entry, so its typed quantity is not kept.
                    for ( int si = 0; si < selections.size(); si++ )
                    {
                        ServiceSelection ss = (ServiceSelection) selections.get(si);
                        if ( ss.getServiceId() == quantityInput.getServiceId() )
                        {
                            ((ServiceSelection) selections.get(si)).setQuantity(quantity);
                            break;
                        }
                    }
                    refreshTotals();
                }
            });

            // Created and styled but never added to any row in this method.
            EditText hiddenInput = new EditText(activity);
            ThemeHelper.applyTextStyle(activity,hiddenInput,R.style.txt_appearance);
            hiddenInput.setTextColor(ThemeHelper.resolveColor(activity,R.attr.colorPrimary));
            hiddenInput.setSingleLine();
            hiddenInput.setBackgroundResource(R.drawable.categories_essential_frame);
            hiddenInput.setText("");
            hiddenInput.setVisibility(View.INVISIBLE);

            TextView nameView = new TextView(activity);
            ThemeHelper.applyTextStyle(activity,nameView,R.style.txt_appearance);
            nameView.setTextColor(ThemeHelper.resolveColor(activity,R.attr.colorPrimary));
            if ( svc.getValues().getAsInteger(activity.getString(R.string.tbl_services_cnm_active_hm)) == 0 )
            {
                nameView.setTextColor(ThemeHelper.resolveColor(activity,R.attr.colorNoData));
            }
            nameView.setSingleLine();
            nameView.setText(svc.getValues().getAsString(activity.getString(R.string.tbl_services_cnm_label_hm))+"  ");


            // A price already in selections takes priority over the stored cost. -1, whether found
            // or left after the loop, means use the stored cost.
            double cost = -1;
            for (Iterator sli = selections.iterator(); sli.hasNext(); )
            {
                ServiceSelection ss = (ServiceSelection) sli.next();
                if ( ss.getServiceId() == svc.getId() )
                {
                    cost = ss.getPrice();
                    break;
                }
            }
            if ( cost == -1 )
                cost = svc.getValues().getAsDouble(activity.getString(R.string.tbl_services_cnm_cost_hm));

            // Shows two decimals only for a fractional price: 12.5 gives "12.50" and 12.0 gives
            // "12".
            String format = cost % 1 != 0 ? "%.2f" : "%.0f";

            final EditText etPrice = new EditText(activity);
            etPrice.setBackgroundResource(ThemeHelper.resolveResourceId(activity,R.attr.editFrame));
            ThemeHelper.applyTextStyle(activity,etPrice,R.style.txt_appearance);
            etPrice.setTextColor(ThemeHelper.resolveColor(activity,R.attr.textColor));
            etPrice.setSingleLine();
            etPrice.setText("  "+String.format(format,cost));

            try
            {
                // Colours the price with the title colour when it differs from the stored cost, so
                // edited prices stand out. A failed lookup is ignored and the colour set just
                // above remains.
                if ( cost != svc.getValues().getAsDouble(activity.getString(R.string.tbl_services_cnm_cost_hm)) )
                    etPrice.setTextColor(ThemeHelper.resolveColor(activity,R.attr.colorTitle));
                else
                    etPrice.setTextColor(ThemeHelper.resolveColor(activity,R.attr.textColor));
            } catch (Exception ignored) { }

            etPrice.setMinEms(3);
            etPrice.setGravity(Gravity.CENTER);
            etPrice.setInputType(InputType.TYPE_CLASS_NUMBER+InputType.TYPE_NUMBER_FLAG_DECIMAL);
            // The watcher is attached after the initial setText, so filling the field during the
            // rebuild does not change selections.
            etPrice.addTextChangedListener(new TextWatcher()
                {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                        try
                        {
                            // Recolours on every keystroke, treating a comma as the decimal point.
                            // Text that fails to parse, such as an empty field, leaves the colour
                            // as it was.
                            if ( Double.parseDouble(s.toString().replace(",",".")) != svc.getValues().getAsDouble(activity.getString(R.string.tbl_services_cnm_cost_hm)) )
                                etPrice.setTextColor(ThemeHelper.resolveColor(activity,R.attr.colorTitle));
                            else
                                etPrice.setTextColor(ThemeHelper.resolveColor(activity,R.attr.textColor));
                        } catch (Exception ignored) { }

                    }

                    @Override
                    public void afterTextChanged(Editable s)
                    {
                        try
                        {
                            // Accepts either "12,5" or "12.5". Text that fails to parse, such as
                            // an empty field, skips both the update and the totals refresh.
                            double cost = Double.parseDouble(s.toString().replace(",","."));
                            for ( int si = 0; si < selections.size(); si++ )
                            {
                                ServiceSelection ss = (ServiceSelection) selections.get(si);
                                // Matches through quantityInput's id, which is the same service id
                                // as this row, so only a ticked service's entry takes the new
                                // price.
                                if ( ss.getServiceId() == quantityInput.getServiceId() )
                                {
                                    ((ServiceSelection) selections.get(si)).setPrice(cost);
                                    break;
                                }
                            }
                            refreshTotals();
                        } catch (Exception ignored) { }
                    }
                }
            );
            etPrice.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange( View view, boolean hasFocus )
                {
                    // On losing focus, dots are shown as commas. The setText runs the watchers
                    // again, and their comma-to-dot conversion stores the same value.
                    if ( !hasFocus ) etPrice.setText(etPrice.getText().toString().replace(".",","));
                }
            });

            TextView currencyView = new TextView(activity);
            ThemeHelper.applyTextStyle(activity,currencyView,R.style.txt_appearance);
            currencyView.setTextColor(ThemeHelper.resolveColor(activity,R.attr.textColor));
            currencyView.setSingleLine();
            currencyView.setText(currencySymbol);

            TextView pricingTypeView = new TextView(activity);
            ThemeHelper.applyTextStyle(activity,pricingTypeView,R.style.txt_appearance);
            pricingTypeView.setTextColor(ThemeHelper.resolveColor(activity,R.attr.soft_textColor));
            pricingTypeView.setSingleLine();

            pricingTypeView.setText("  "+priceTypeLabel(serviceCostPricingType,perPax));

            final ServiceRowLayout rowInner = new ServiceRowLayout(activity,svc.getId());
            rowInner.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams hrlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            rowInner.setLayoutParams(hrlp);
            rowInner.setPadding(0,0,0,0);

            final ServiceRowLayout rowDivision = new ServiceRowLayout(activity,svc.getId());
            rowDivision.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams hdlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            rowDivision.setLayoutParams(hdlp);
            rowDivision.setPadding(activity.getResources().getDimensionPixelSize(R.dimen._def2Margin),0,activity.getResources().getDimensionPixelSize(R.dimen._def2Margin),0);
            rowDivision.setBackgroundResource(R.drawable.service_frame);

            // Exactly one of the two quantity views goes into a row, so onServiceChecked finds
            // either a PriceTextView or a QuantityEditText by type.
            if ( serviceCostPricingType == PRICINGTYPE_QUANTITY )
                rowDivision.addView(quantityInput,    configLP_WC_WC_CV);
            else
                rowDivision.addView(quantityView,    configLP_WC_WC_CV);
            rowDivision.addView(nameView, configLP_WC_WC_CV);
            rowDivision.addView(etPrice,       configLP_WC_WC_CV);
            rowDivision.addView(currencyView,     configLP_WC_WC_CV);
            rowDivision.addView(pricingTypeView, configLP_WC_WC_CV);
            rowDivision.addView(spacerBox,      configLP_1_WC_CV);

            LinearLayout rowOuter = new LinearLayout(activity);
            rowOuter.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            rowOuter.setLayoutParams(hlp);
            // The checkbox must be child 0 and rowDivision child 1 of rowOuter, because
            // onServiceChecked reads child 1 to find the row for a service id.
            rowOuter.addView(selectBox,      configLP_WC_WC_CVXL);
            rowOuter.addView(rowDivision,   configLP_FW_C);

            ((LinearLayout) findViewById(R.id.ssal)).addView(rowOuter,configLP_FW_C);

            // Tapping the framed part of a row opens the editor for that service. A RESULT_OK
            // return rebuilds the list, so edits show up at once.
            rowDivision.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent editIntent = new Intent(activity,ServiceEditAct_dds.class);
                    editIntent.putExtra("id",svc.getId());
                    startActivityForResult(editIntent, 20392);
                }
            });
        }

        // Called once after all rows exist, so the total reflects the ticked rows just built.
        refreshTotals();
    }

    /**
     * Rebuilds an "id:quantity:price" list from the ticked rows and passes it to the loader. The
     * label and detail of the record labelled "S00R00U00N" become the displayed total, which is
     * left blank when nothing is ticked.
     */
    private void refreshTotals()
    {
        ClosingCommentLoader loader = new ClosingCommentLoader();
        String totals = "";
        ArrayList<ClosingRecord> closingSums;
        String selectionString = "";
        long svcId = -1;
        int quantity = 0;
        double price = 0.0;

        for ( int rc = 0; rc < ((LinearLayout) findViewById(R.id.ssal)).getChildCount(); rc++ )
        {
            if ( ((LinearLayout) findViewById(R.id.ssal)).getChildAt(rc) instanceof LinearLayout )
            {
                // Only services whose checkbox is checked are included; selections may also hold inactive, unchecked ones.
                LinearLayout rowLayout = (LinearLayout) ((LinearLayout) findViewById(R.id.ssal)).getChildAt(rc);
                for ( int sc = 0; sc < rowLayout.getChildCount(); sc++ )
                {
                    if ( rowLayout.getChildAt(sc) instanceof ServiceCheckBox && ((ServiceCheckBox) rowLayout.getChildAt(sc)).isChecked() )
                    {
                        svcId = ((ServiceCheckBox) rowLayout.getChildAt(sc)).getServiceId();
                        quantity = 0; price = 0.0;
                        for ( Iterator si = selections.iterator(); si.hasNext(); )
                        {
                            ServiceSelection ss = (ServiceSelection) si.next();
                            if ( ss.getServiceId() == svcId )
                            {
                                quantity = ss.getQuantity();
                                price = ss.getPrice();
                                break;
                            }
                        }

                        if ( !selectionString.isEmpty() )
                            selectionString += ",";
                        // Unlike buildSelectionString, the middle field here is always the stored
                        // quantity, never a pricing-type constant. Duration and head counts are
                        // passed to the loader separately instead.
                        selectionString += svcId + ":" + quantity + ":" + price;
                    }
                }
            }
        }

        if ( !selectionString.isEmpty() )
        {
            // If several records carry the matching label, the loop keeps the detail of the last
            // one.
            closingSums = loader.computeClosingSums(activity,sqlite,selectionString,reservationDuration,adultCount,childCount);
            for ( Iterator cri = closingSums.iterator(); cri.hasNext(); )
            {
                ClosingRecord cr = (ClosingRecord) cri.next();
                if ( cr.getLabel().equals("S00R00U00N") )
                    totals = cr.getDetail();
            }
        }

        ((TextView) findViewById(R.id.ss_currency_label)).setText(activity.getString(R.string.label_appointment_price));
        ((TextView) findViewById(R.id.ss_currency)).setText(totals.trim());
    }

    /**
     * On check, adds a selection entry for a service that has none and works out the quantity text
     * for its pricing type. On uncheck, the quantity text is cleared and the entry is removed from
     * selections.
     */
    private void onServiceChecked( long serviceId, boolean isChecked )
    {
        String quantity = "";
        if ( isChecked )
        {
            ContentValues cv = ServiceRepository.getService(serviceId,activity,sqlite);
            boolean inSelection = false;
            for ( Iterator si = selections.iterator(); si.hasNext(); )
            {
                if ( ((ServiceSelection) si.next()).getServiceId() == serviceId ) { inSelection = true; break; }
            }

            if (!inSelection)
            {
                // Created with the literal values 0 and -1, then its price is set from the stored
                // service cost. If that lookup throws, the constructor's values remain.
                ServiceSelection ss = new ServiceSelection(serviceId,0,-1);
                try { ss.setPrice(ServiceRepository.getService(serviceId,activity,sqlite).getAsDouble(getString(R.string.tbl_services_cnm_cost_hm)));
                } catch (Exception ignored) { }
                selections.add(ss);
            }

            cv.getAsInteger(activity.getString(R.string.tbl_services_cnm_per_pax_hm)).intValue();
            // The pricing type comes from a fresh repository scan; an unknown id leaves the
            // quantity text empty. Unlike rebuildServiceList, these counts do not check whether
            // the duration is positive.
            switch (getPricingType(serviceId))
            {
                case PRICINGTYPE_QUANTITY:
                {
                    for ( Iterator si = selections.iterator(); si.hasNext(); )
                    {
                        ServiceSelection ss = (ServiceSelection) si.next();
                        if ( ss.getServiceId() == serviceId ) { quantity = "" + ss.getQuantity(); break; }
                    }
                }
                break;
                case PRICINGTYPE_ALLDAY:
                {
                    // Counts whole days and drops the fraction: a 36-hour duration gives 1.5 days,
                    // shown as "1".
                    quantity = String.format("%.0f", (double) (int) ( (double) reservationDuration / DateUtils.DAY_IN_MILLIS ));
                }
                break;
                case PRICINGTYPE_ONEDAY: quantity = "1"; break;
                case PRICINGTYPE_CUSTOM:
                {
                    double unitCount = (double) reservationDuration / DateUtils.HOUR_IN_MILLIS ;
                    unitCount = unitCount % 1 > 0 ? unitCount - ( unitCount % 1 ) + 1 : unitCount;
                    quantity = String.format("%.0f",unitCount);
                }
                break;
            }
        }
        else
            for ( Iterator si = selections.iterator(); si.hasNext(); )
                if ( ((ServiceSelection) si.next()).getServiceId() == serviceId ) si.remove();
        // Updates price and quantity when the service is selected and when it's deselected.
        for ( int rc = 0; rc < ((LinearLayout) findViewById(R.id.ssal)).getChildCount(); rc++ )
        {
            // Assumes every child of ssal is a LinearLayout with the row body at index 1, as
            // rebuildServiceList builds it.
            if ( ((LinearLayout) ((LinearLayout) findViewById(R.id.ssal)).getChildAt(rc)).getChildAt(1) instanceof ServiceRowLayout )
            {
                ServiceRowLayout rowLayout = (ServiceRowLayout) ((LinearLayout) ((LinearLayout) findViewById(R.id.ssal)).getChildAt(rc)).getChildAt(1);
                if ( rowLayout.getServiceId() != serviceId ) continue;
                for ( int sc = 0; sc < rowLayout.getChildCount(); sc++ )
                {
                    // Setting a QuantityEditText's text fires its watcher. On tick it writes the
                    // same stored quantity back; on untick the empty text makes the watcher return
                    // early.
                    if ( rowLayout.getChildAt(sc) instanceof PriceTextView) ((PriceTextView) rowLayout.getChildAt(sc)).setText(quantity);
                    else
                    if ( rowLayout.getChildAt(sc) instanceof QuantityEditText) ((QuantityEditText) rowLayout.getChildAt(sc)).setText(quantity);
                }
            }
        }

        // Runs after selections and the row text are updated, so the total reflects the new
        // checked state.
        refreshTotals();
    }
}
