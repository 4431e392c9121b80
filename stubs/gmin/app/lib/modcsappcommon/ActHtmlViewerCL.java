/*
 * Stand-in for the HTML report viewer of the maker's shared library module (modcsappcommon), which
 * is not in this repository and no registry serves. A working replacement: it shows the report
 * file given as "fp" (a Uri string) in a WebView. The extra "thx" (the app's theme index) picks a
 * theme of that library; this stand-in has none and keeps the app theme.
 */
package gmin.app.lib.modcsappcommon;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows an HTML file in a WebView.
 */
public class ActHtmlViewerCL extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setAllowFileAccess(true);
        setContentView(webView);
        String fileUri = getIntent().getStringExtra("fp");
        if (fileUri != null)
            webView.loadUrl(fileUri);
    }
}
