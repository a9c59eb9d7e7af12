/*
 * A frame layout hosting a PagesView that displays a PDF. Construction only chooses the page box,
 * which is ArtBox unless an XML attribute picks another. init(Activity) must then be called once
 * to create and add the PagesView, and only after that can a document be loaded. Each loadPDF
 * variant builds a PDF with the box type's number, wraps it in a PDFPagesProvider and hands that
 * to the pages view.
 */
package cc.catalysts.cp.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import cc.catalysts.cp.android.R;

import cx.hell.android.lib.pagesview.PagesView;
import cx.hell.android.lib.pdf.PDF;
import cx.hell.android.pdfview.PDFPagesProvider;

import java.io.File;

public class PDFView extends FrameLayout
{
	/**
	 * Each constant's value equals its declaration position, which get relies on.
	 */
	enum PDFBoxType
	{
        ArtBox(0),
        BleedBox(1),
        CropBox(2),
        MediaBox(3),
        TrimBox(4);

        private int value;
        private static PDFBoxType[] values;

        private PDFBoxType(int value)
        {
            this.value = value;
        }

		/**
		 * Maps a number to the constant at that position; for example, 3 gives MediaBox, and
		 * values outside 0 to 4 give null. The values array is cached on first use.
		 */
		public static PDFBoxType get(int value)
		{
            if(values == null)
                values = PDFBoxType.values();

            return 0 <= value && value < values.length ? values[value] : null;
		}
	}

	private PagesView pagesView = null;
	private PDF pdf;
	private PDFPagesProvider provider;
    private Activity activity;

    private PDFBoxType boxType;

    public PDFView(Context context)
    {
        super(context);
        init(context);
    }

    public PDFView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
        getAttrs(attrs);
    }

    public PDFView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
        getAttrs(attrs);
    }

    private void getAttrs(AttributeSet attrs)
    {
        TypedArray arr = getContext().obtainStyledAttributes(attrs, R.styleable.PDFView);

        // The default 0 selects ArtBox.
        setBoxType(PDFBoxType.get(arr.getInteger(0, 0)));
        arr.recycle();
    }

    private void init(Context context)
    {
        this.boxType = PDFBoxType.ArtBox;
    }

    /**
     * Initializes the PDF view. Can be initialized only once!
     * @param activity activity
     */
	public void init(Activity activity)
	{
		// checkState throws when its first argument is true, so this fails on a second call and on
		// a null activity.
		checkState(initialized(), "already initialized");
        checkState(activity == null, "activity can't be null");

		this.activity = activity;
		pagesView = new PagesView(activity);
        addView(pagesView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

    public void loadPDF(File file)
    {
        checkState(!initialized(), "not initialized yet");

        // The box type in effect at load time is used; changing it later does not affect a loaded
        // document.
        PDF pdf = new PDF(file, boxType.value);
        loadPDF(pdf);
    }

    public void loadPDF(ParcelFileDescriptor file)
    {
        checkState(!initialized(), "not initialized yet");
        assert initialized();

        PDF pdf = new PDF(file, boxType.value);
        loadPDF(pdf);
    }

	public void loadPDF(PDF pdf)
	{
        checkState(!initialized(), "not initialized yet");
		this.pdf = pdf;
		
		// The provider uses the activity stored by init, so init must come before every load.
		provider = new PDFPagesProvider(activity, pdf, false, true);
		
		pagesView.setPagesProvider(provider);
	}
	
	private void checkState(boolean error, String msg)
	{
		if(error)
		{
			throw new IllegalStateException(msg);
		}
	}

    private boolean initialized()
	{
		return pagesView != null;
	}

    public PDFBoxType getBoxType()
    {
        return boxType;
    }

    public void setBoxType(PDFBoxType boxType)
    {
        this.boxType = boxType;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig)
    {
        // Orientation is compared before super runs, and only a real change resets the pages view
        // zoom.
        boolean orientationChanged = newConfig.orientation != getResources().getConfiguration().orientation;

        super.onConfigurationChanged(newConfig);

        if(orientationChanged)
            pagesView.setZoomLevel(1000);
    }
}
