/*
 * Binds news rows through the base NewsAdapter, then tints each row with the issuer colour taken
 * from the application object.
 */
package cc.catalysts.eeuro.android.news;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cc.catalysts.cp.android.news.NewsAdapter;
import cc.catalysts.cp.android.news.repository.INewsRepository;
import cc.catalysts.cp.android.news.repository.impl.CachedNewsDto;
import cc.catalysts.eeuro.android.EeuroApplication;
import cc.catalysts.eeuro.android.R;

import java.util.List;

public class EeuroNewsAdapter extends NewsAdapter {

	private EeuroApplication app;

	public EeuroNewsAdapter(Context c, INewsRepository newsRepository, List<CachedNewsDto> news) {
		super(c, newsRepository, news);
		// The application context is cast to EeuroApplication, so this adapter works only inside
		// that application class.
		app = (EeuroApplication) c.getApplicationContext();
	}

	@Override
	public void setViewData(View view, CachedNewsDto item) {
		// The base binding runs first, so the colours set below are applied on top of it.
		super.setViewData(view, item);
		// The background is coloured only for issuers not marked without currency; the title gets
		// the colour in every case.
		boolean setBackgroundColor = !app.getIssuer().getWithoutCurrency();
		int color = app.getIssuerColor();
		if (setBackgroundColor) {
			view.setBackgroundColor(color);
		}

		TextView title = (TextView) view.findViewById(R.id.newsitem_title);
		title.setTextColor(color);
	}
}
