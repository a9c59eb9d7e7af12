/*
 * Shows the welcome page in the web view supplied by EeuroWebviewActivity, sliding it up on entry
 * and down on back. Actions sent from the page either replace this screen with the partner list or
 * start the login flow.
 */
package cc.catalysts.eeuro.android.activity;

import android.content.Intent;
import android.os.Bundle;

import cc.catalysts.eeuro.android.R;
import cc.catalysts.eeuro.android.activity.advantages.AdvantagesActivity;

/**
 * An activity displaying the welcome page in a WebView.
 *
 * @see EeuroWebviewActivity
 * @see AdvantagesActivity
 */
public class AboutActivity extends EeuroWebviewActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate so the slide-up entry animation applies to this launch;
        // onBackPressed pairs it with the matching slide-down exit.
        overridePendingTransition(R.anim.slide_in_up, R.anim.no_anim);
        super.onCreate(savedInstanceState);
        // The title bar is only usable after super.onCreate has built the layout, so this must
        // follow that call.
        title.setTitleText(R.string.textInfo);
        
    }

    @Override
    public void doAction(String action, String... params) {
        // Action names come from the page; any name other than these two is ignored.
        if(action.equals("partnerList")){
            Intent i = new Intent(getApplicationContext(), AdvantagesActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
            startActivity(i);
            // Finishing here means back from the partner list does not return to this page.
            finish();
        }
        else if(action.equals("toLogin")){
            app.startLogin(this, 0);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed has finished the activity, so that the default exit
        // animation is replaced by the slide-down.
        overridePendingTransition(R.anim.no_anim, R.anim.slide_out_down);
    }
    

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getUrl() {
        return app.getWelcomePageUrl();
    }

}
