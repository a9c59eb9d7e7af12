package cc.catalysts.cp.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import cc.catalysts.cp.android.CpApplication;

/**
 * makes simple ok/cancel dialogbox.
 * Displays a title, a text and an ok button with an optional cancel button, start the Activity using EXTRA_* extras.
 * You can provide a callAfter Intent, which will be started after the dialog has been closed with ok.
 *
 */
public class DialogActivity<APP extends CpApplication> extends CpActivity implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    public final static String ACTION = ".DIALOG_ACTIVITY";

    public final static String EXTRA_TEXT = "text";
    public final static String EXTRA_TITLE = "title";
    public final static String EXTRA_CALL_AFTER = "callAfter";
    public final static String EXTRA_CANCEL_BUTTON = "cancelButton";
    public final static String EXTRA_OK_TEXT = "okText";
    public final static String EXTRA_CANCEL_TEXT = "cancelText";

    private boolean shown;

    public DialogActivity(Class appClass) {
        super(appClass);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // the dialog stays up while the screen is stopped, so a return does not show it again
        if (shown) {
            return;
        }
        shown = true;
        Intent i = getIntent();
        String text = i.getStringExtra(EXTRA_TEXT);
        String buttonText = i.getStringExtra(EXTRA_OK_TEXT);
        String cancelText = i.getStringExtra(EXTRA_CANCEL_TEXT);
        String title = i.getStringExtra(EXTRA_TITLE);


        AlertDialog.Builder b = new AlertDialog.Builder(this);
        //prepare
       b.setMessage(text).
               setCancelable(true).
               setPositiveButton(buttonText, this).
               setOnCancelListener(this).
               setTitle(title).create();

        if (i.getBooleanExtra(EXTRA_CANCEL_BUTTON, false)) {
            b.setNegativeButton(cancelText, this);
        }

        //go!

        b.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
        if (which == DialogInterface.BUTTON_POSITIVE) {
            Intent i = getIntent().getParcelableExtra(EXTRA_CALL_AFTER);
            if (i != null) {
                startActivity(i);
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
        finish();
    }

    @Override
    public void finish() {
        super.finish();
    }

}
