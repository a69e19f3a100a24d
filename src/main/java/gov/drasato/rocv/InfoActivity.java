/*
 * Loads the info page from a URL string resource into a WebView. The back key steps through the
 * page history before leaving the activity, and the WebView's own save and restore keep that
 * history when the activity is recreated.
 */
package gov.drasato.rocv;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

/** Shows the info page in a web view */
public class InfoActivity extends ROCVActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.info);
        WebView wv = (WebView) this.findViewById(R.id.info_webview);
        wv.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        wv.loadUrl(this.getString(R.string.info_url));
    }
    
    @Override
    public void onBackPressed() {
        WebView wv = (WebView) this.findViewById(R.id.info_webview);
        // Back steps through pages visited inside the view first and leaves the activity only from
        // the first page.
        if (wv.canGoBack()) {
            wv.goBack();
        }
        else {
            super.onBackPressed();
        }
    }

    /** Called when a button inside this activity is tapped */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        ((WebView) this.findViewById(R.id.info_webview)).restoreState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores the WebView's history in the activity's bundle so that onRestoreInstanceState can
     * hand it back to the same view.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        ((WebView) this.findViewById(R.id.info_webview)).saveState(outState);
        super.onSaveInstanceState(outState);
    }
}
