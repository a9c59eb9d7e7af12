/*
 * Binds cached news items to list rows and sorts them newest first. Each row gets a title, an
 * optional preview, a date, a "new" marker and a logo. The logo is read from the news repository
 * as a stream and decoded for either an ImageView or a Banner, depending on the view the layout
 * holds. When the row contains a Banner, the row height is taken from the banner measured against
 * the screen width read at construction.
 */
package cc.catalysts.cp.android.news;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cc.catalysts.cp.android.R;
import cc.catalysts.cp.android.news.repository.INewsRepository;
import cc.catalysts.cp.android.news.repository.impl.CachedNewsDto;
import cc.catalysts.cp.android.util.DtoListAdapter;
import cc.catalysts.cp.android.util.MiscUtils;
import cc.catalysts.cp.android.view.Banner;
import cc.catalysts.cp.shared.entities.NewsExportDto;

import java.io.InputStream;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * The adapter displays news items based on {@link CachedNewsDto} objects.
 * Sorting is provided based on the {@link CachedNewsDto#getDate()} date of the news item.
 */
public class NewsAdapter extends DtoListAdapter<CachedNewsDto> implements Comparator<CachedNewsDto>
{
    private final INewsRepository newsRepository;
    /**
     * Read once in the constructor, so later display size changes do not reach the banner
     * measurement.
     */
    private int screenWidth;

    public NewsAdapter(Context c, INewsRepository newsRepository, List<CachedNewsDto> news)
    {
        super(c, news, R.layout.listitem_news);
        Validate.notNull(newsRepository);
        this.newsRepository = newsRepository;
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        screenWidth = display.getWidth();
    }

    @Override
    public void setViewData(View view, CachedNewsDto item)
    {
        NewsExportDto news = item.getNews();

        final TextView headline = (TextView) view.findViewById(R.id.newsitem_title);
        headline.setText(news.getTitle());
        final TextView title = (TextView) view.findViewById(R.id.newsitem_detail_title);
        // A blank detail title falls back to the news name, so this view always gets one of the
        // two.
        title.setText(StringUtils.isBlank(news.getDetailTitle()) ? news.getName() : news.getDetailTitle());

        final TextView contentPreview = (TextView) view.findViewById(R.id.newsitem_content_preview);
        // The preview view is optional in the row layout; it is filled only when it exists and is
        // visible.
        if (contentPreview != null && contentPreview.getVisibility() == View.VISIBLE)
            contentPreview.setText(news.getContentPreview());

        final TextView tv = (TextView) view.findViewById(R.id.newsitem_date);
        // The date is written only when the item has one and its view is visible; otherwise the
        // else branch clears any text the view already holds.
        if (item.getDate() != null && tv.getVisibility() == View.VISIBLE)
            tv.setText(MiscUtils.formatDate(item.getDate()));
        else
         tv.setText(null);

        refreshNewsIcon(view, item);

        View imgNew = view.findViewById(R.id.newsitem_new);
        // Items not yet marked seen show the "new" marker; seen ones hide it without keeping its
        // space.
        imgNew.setVisibility(item.isSeen() ? View.GONE : View.VISIBLE);

        // The row view is tagged with the news ID.
        view.setTag(news.getId());

        View bgBanner = view.findViewById(R.id.newsitem_bg_banner);
        if (bgBanner instanceof Banner)
        {
            bgBanner.measure(screenWidth, bgBanner.getLayoutParams().height);
            view.getLayoutParams().height = bgBanner.getMeasuredHeight();
        }
    }

    /**
     * Loads the item's logo from the repository and converts it to fit the icon view's type. An
     * ImageView gets a decoded bitmap and a Banner gets a BitmapDrawable. The stream is closed
     * quietly after use in both branches, and any other view type leaves the icon untouched.
     */
    public void refreshNewsIcon(View listItem, CachedNewsDto news)
    {
        View iconView = listItem.findViewById(R.id.newsitem_image);
        if (iconView instanceof ImageView)
        {
            ImageView icon = (ImageView) iconView;
            InputStream logo = newsRepository.getNewsImage(news.getNews().getId());
            icon.setImageBitmap(BitmapFactory.decodeStream(logo));
            IOUtils.closeQuietly(logo);
        }
        else if (iconView instanceof Banner)
        {
            Banner icon = (Banner) iconView;
            InputStream logo = newsRepository.getNewsImage(news.getNews().getId());
            icon.setLogo(new BitmapDrawable(getContext().getResources(), logo));
            IOUtils.closeQuietly(logo);
        }
    }

    @Override
    protected List<CachedNewsDto> filterItems(CharSequence text)
    {
        // filtering not implemented
        return null;
    }

    /**
     * Sorts the adapter's items with this adapter's own compare method.
     */
    public void sortNews()
    {
        sort(this);
    }

    /**
     * Orders by date descending: when lhs is older than rhs, rhs.compareTo(lhs) is positive, so
     * lhs moves after rhs. Both items need a non-null date.
     */
    @Override
    public int compare(CachedNewsDto lhs, CachedNewsDto rhs)
    {
        return rhs.getDate().compareTo(lhs.getDate());
    }
}
