/*
 * Shows a PDF file whose path comes in the intent extra EXTRA_FILENAME, using the layout's
 * PDFView.
 */
package cc.catalysts.cp.android.activity;

import android.os.Bundle;

import cc.catalysts.cp.android.CpApplication;
import cc.catalysts.cp.android.R;
import cc.catalysts.cp.android.view.PDFView;

import java.io.File;

public class PDFViewActivity<APP extends CpApplication> extends CpActivity<APP> {
    public static final String EXTRA_FILENAME = "filename";

    public PDFViewActivity(Class<APP> appClass) {
        super(appClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf);
        PDFView pdfView = (PDFView) findViewById(R.id.pdfview);
        pdfView.init(this);
        String fName = getIntent().getStringExtra(EXTRA_FILENAME);
        // With no extra, or a path to a file that does not exist, the view is initialised but
        // nothing is loaded.
        if(fName != null){
            File f = new File(fName);
            if(f.exists()){
                pdfView.loadPDF(f);
            }
        }
    }


}
