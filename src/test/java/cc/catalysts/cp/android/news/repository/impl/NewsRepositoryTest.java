/*
 * Checks that a news refresh blocked on the server is seen as loading by other threads and refuses
 * a second refresh. The client proxy signals through one latch that the server was asked, then
 * waits on a second latch before answering with an empty update. The refresh runs on its own
 * thread, and the test releases the answer in finally so that thread ends even when an assertion
 * fails.
 */
package cc.catalysts.cp.android.news.repository.impl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import cc.catalysts.cp.android.CpApplication;
import cc.catalysts.cp.shared.client.android.news.INewsClient;
import cc.catalysts.cp.shared.entities.NewsContainerDto;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class NewsRepositoryTest {

    @Test
    public void whileARefreshWaitsForTheServerOthersSeeItLoadingAndStartNoSecond() throws Exception {
        final CountDownLatch asked = new CountDownLatch(1);
        final CountDownLatch answer = new CountDownLatch(1);
        // the server answers getNews once the test lets it
        INewsClient client = (INewsClient) Proxy.newProxyInstance(INewsClient.class.getClassLoader(), new Class<?>[]{INewsClient.class},
                (proxy, method, args) -> {
                    asked.countDown();
                    // Holds the refresh inside the server call until the test counts answer down.
                    answer.await();
                    NewsContainerDto update = new NewsContainerDto();
                    update.setNews(new ArrayList<>());
                    update.setValidNewsIds(new ArrayList<>());
                    return update;
                });
        final NewsRepository repository = new NewsRepository((CpApplication) RuntimeEnvironment.getApplication(), client, "/news-test");
        Thread refresh = new Thread(() -> {
            try {
                repository.getNewsFromServer();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        refresh.start();
        try {
            assertTrue(asked.await(5, TimeUnit.SECONDS));
            // Asked from a fresh thread with a timeout, so a loading check that blocked behind the
            // running refresh fails the test after 2 seconds instead of hanging it.
            FutureTask<Boolean> loading = new FutureTask<>(repository::isNewsListLoading);
            new Thread(loading).start();
            assertTrue(loading.get(2, TimeUnit.SECONDS));
            try {
                // A second refresh while the first is pending is expected to throw
                // IllegalStateException.
                repository.getNewsFromServer();
                fail("a second refresh started");
            } catch (IllegalStateException expected) {
            }
        } finally {
            answer.countDown();
            // Waits up to 5 seconds for the refresh to finish before the final check that loading
            // has ended.
            refresh.join(5000);
        }
        assertFalse(repository.isNewsListLoading());
    }
}
