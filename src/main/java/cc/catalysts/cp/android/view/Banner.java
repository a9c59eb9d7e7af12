package cc.catalysts.cp.android.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import cc.catalysts.cp.android.R;

/**
 * Draws a background image and resizes its height to fit the width (as default).<br>
 *
 * If not horizontal, it resizes its width to fit the height instead.
 */
public class Banner extends View
{
    private static final String LOG_TAG = "Banner";

    private Drawable logo;
    private boolean horizontal = true;
    private int src;

    public Banner(Context context)
    {
        super(context);
    }

    public Banner(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initAttrs(context, attrs);
    }

    public Banner(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        initAttrs(context, attrs);
    }

    private void initAttrs(Context context, AttributeSet attrs)
    {
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.Banner);
        // Index 0 is the drawable and index 1 the horizontal flag, following the Banner styleable
        // order.
        Drawable drawable = arr.getDrawable(0);
        setLogo(drawable);

        // Defaults to true, so views without the attribute scale by width.
        horizontal = arr.getBoolean(1, true);

        arr.recycle();
    }

    /**
     * @return Drawable The drawable image, used as background.
     */
    public Drawable getLogo()
    {
        return logo;
    }

    /**
     * @return boolean Status of horizontal-alignment attribute.
     */
    public boolean isHorizontal()
    {
        return horizontal;
    }

    /**
     * @param horizontal If true, fit the image to the width to adjust its height.<br>
     *                  If false, fit the image to the height to adjust its width.
     */
    public void setHorizontal(boolean horizontal)
    {
        this.horizontal = horizontal;
    }

    /**
     * @param logo Sets new drawable as background.
     */
    public void setLogo(Drawable logo)
    {
        this.logo = logo;
        // The logo is also the background, so it is stretched to whatever size onMeasure gives.
        this.setBackgroundDrawable(logo);
    }

    /**
     * Do not use directly. Used to adjust view size to image size.
     * @param widthMeasureSpec Horizontal space requirements as imposed by the parent.
     * @param heightMeasureSpec Vertical space requirements as imposed by the parent.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The parent's MeasureSpec mode is ignored; only the size of one axis is used and the
        // other follows from the image.
        if(this.logo != null)
        {
            if(horizontal)
            {
                int width = MeasureSpec.getSize(widthMeasureSpec);
                // Keeps the image aspect ratio: a 200x50 logo in 400 px of width gives 100 px of
                // height. A logo with no intrinsic width (-1) or zero width breaks this.
                int height = logo.getIntrinsicHeight() * width / logo.getIntrinsicWidth();
                setMeasuredDimension(width, height);
            }
            else
            {
                int height = MeasureSpec.getSize(heightMeasureSpec);
                // Same ratio on the other axis: a 200x50 logo at 100 px of height gives 400 px of
                // width.
                int width = logo.getIntrinsicWidth() * height / logo.getIntrinsicHeight();
                setMeasuredDimension(width, height);
            }
        }
        else
        {
            // With no logo the view takes no space.
            setMeasuredDimension(0,0);
        }
    }

    /**
     * @return Current source resource id for background, if used so.
     */
    public int getSrc()
    {
        return src;
    }

    /**
     * Setter for using resource ids to set background, if used so.
     * @param src The new resource id. If this does not point to an resource, do nothing.
     */
    public void setSrc(int src)
    {
        // src is stored even if no resource is found, so getSrc can return an id that was never
        // applied.
        this.src = src;
        try
        {
            setLogo(getResources().getDrawable(src));
        }
        catch(Resources.NotFoundException e)
        {
            Log.d(LOG_TAG, "Banner.setSrc(): resource not found: " + src);
        }
    }
}
