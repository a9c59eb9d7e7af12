/*
 * Web-view screen that shows the general information page from the app's assets. If the issuer
 * data isn't loaded yet, it starts loading instead of setting the title.
 */
package cc.catalysts.eeuro.android.activity;

import android.os.Bundle;

import cc.catalysts.eeuro.android.R;

public class GeneralActivity extends EeuroWebviewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.create(savedInstanceState, -1);

        // With no issuer yet, loading is started from here and the title is not set.
        if (app.getIssuer() == null) {
            app.startLoading(this);
        } else {
            title.setTitleText(R.string.textOverall);
        }
    }

    @Override
    protected String getUrl() {
        return app.getAssetUrl("export/general.html");
    }
}
