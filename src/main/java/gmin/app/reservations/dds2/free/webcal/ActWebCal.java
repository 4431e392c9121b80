/*
 * Binds one checkbox to the web calendar flag that SrvcWebCal stores, gated by
 * NetworkChecker.isAdFree. OK writes the flag and returns RESULT_OK only when the box could be
 * changed; otherwise the screen just finishes and the caller gets RESULT_CANCELED.
 */
package gmin.app.reservations.dds2.free.webcal;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;

import androidx.activity.ComponentActivity;

import app.absence.NetworkChecker;
import app.absence.ThemeHelper;
import gmin.app.reservations.dds2.free.R;

/**
 * Turns the web calendar on or off (settings screen, request 31045). It comes with the ad-free
 * purchase: without it the switch stays off and cannot be changed.
 */
public class ActWebCal extends ComponentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.applyTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_webcal);
        ThemeHelper.styleToolbar(this, R.id.webcal_toolbar);

        final CheckBox enabled = (CheckBox) findViewById(R.id.webcal_enabled);
        boolean paid = NetworkChecker.isAdFree(this);
        // Without the purchase the box shows unchecked even when the stored flag is on.
        enabled.setChecked(paid && SrvcWebCal.isWebCalEnabled(this));
        enabled.setEnabled(paid);
        findViewById(R.id.webcal_purchase_notice).setVisibility(paid ? View.GONE : View.VISIBLE);

        findViewById(R.id.webcal_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The box's enabled state stands for the purchase check made in onCreate, so
                // without it nothing is written.
                if (enabled.isEnabled()) {
                    SrvcWebCal.setWebCalEnabled(ActWebCal.this, enabled.isChecked());
                    setResult(RESULT_OK);
                }
                finish();
            }
        });
    }
}
