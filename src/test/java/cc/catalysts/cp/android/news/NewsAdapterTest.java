/*
 * Checks that binding a news row closes the logo stream it reads from the repository. The
 * repository is a proxy answering every call with a fresh empty stream that counts its close
 * calls, and one news item is bound twice with no view to reuse.
 */
package cc.catalysts.cp.android.news;

import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import cc.catalysts.cp.android.news.repository.INewsRepository;
import cc.catalysts.cp.android.news.repository.impl.CachedNewsDto;
import cc.catalysts.cp.shared.entities.NewsExportDto;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class NewsAdapterTest {

    @Test
    public void bindingARowClosesItsCachedLogo() {
        final AtomicInteger closed = new AtomicInteger();
        // a repository whose logo is cached: each getNewsImage opens the file anew
        INewsRepository repository = (INewsRepository) Proxy.newProxyInstance(INewsRepository.class.getClassLoader(),
                new Class<?>[]{INewsRepository.class}, (proxy, method, args) -> new ByteArrayInputStream(new byte[0]) {
                    @Override
                    public void close() {
                        closed.incrementAndGet();
                    }
                });
        NewsExportDto news = new NewsExportDto();
        news.setId(5);
        news.setTitle("Concert");
        List<CachedNewsDto> list = new ArrayList<>();
        list.add(new CachedNewsDto(news, false, new Date(), null));
        NewsAdapter adapter = new NewsAdapter(RuntimeEnvironment.getApplication(), repository, list);

        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // No view is passed for reuse either time, so each call binds the row again and reads the
        // logo anew.
        adapter.getView(0, null, parent);
        adapter.getView(0, null, parent);
        // One close per bind; a bind that skipped its close would leave the count below 2.
        assertEquals(2, closed.get());
    }
}
