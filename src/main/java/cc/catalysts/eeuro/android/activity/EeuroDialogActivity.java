/*
 * Binds the generic DialogActivity to EeuroApplication by passing its class to the base
 * constructor.
 */
package cc.catalysts.eeuro.android.activity;

import cc.catalysts.cp.android.activity.DialogActivity;
import cc.catalysts.eeuro.android.EeuroApplication;

public class EeuroDialogActivity extends DialogActivity<EeuroApplication> {

    public EeuroDialogActivity() {
        super(EeuroApplication.class);
    }

}
