/*
 * Runs the shared interceptor tests against a builder given the client id, secret and token URL,
 * and adds two tests of its own. The first builds with explicit timeouts, connection limits and
 * refresh delay, then checks that a Bearer header is produced and that the builder's scheduler
 * threads are named with the "lw-oauth2-" prefix. The second checks that start() schedules a
 * refresh every 50 minutes and that each refresh replaces the token.
 */
package com.ixsadex.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class OAuth2HttpRequestInterceptorTest extends OAuth2HttpRequestInterceptorTestBase {

  @Override
  protected OAuth2HttpRequestInterceptorBuilder builder(String tokenUrl) {
    return new OAuth2HttpRequestInterceptorBuilder()
        .withOAuth2ClientId(CLIENT_ID)
        .withOAuth2ClientSecret(CLIENT_SECRET)
        .withOAuth2Url(tokenUrl);
  }

  @Test
  public void buildMakesPooledTokenClientAndNamedScheduler() throws Exception {
    OAuth2HttpRequestInterceptorBuilder builder =
        new OAuth2HttpRequestInterceptorBuilder(CLIENT_ID, CLIENT_SECRET)
            .withOAuth2Url(tokenUrl(standIn(3600)))
            .withConnectionTimeout(Duration.ofSeconds(1))
            .withReadTimeout(Duration.ofSeconds(1))
            .withMaxTotalConnections(2)
            .withMaxPerRouteConnections(2)
            .withTokenRefreshDelay(Duration.ofMinutes(1));
    OAuth2HttpRequestInterceptor interceptor = start(builder.build());

    assertTrue(bearer(interceptor).startsWith("Bearer "));
    // Running a task on the builder's own scheduler is how the test sees the thread name that
    // scheduler's threads get.
    String threadName =
        builder.scheduledExecutorService.submit(() -> Thread.currentThread().getName()).get();
    assertTrue(threadName, threadName.startsWith("lw-oauth2-"));
  }

  @Test
  public void startFetchesTokenAndReplacesItAtEachRefresh() {
    CapturingScheduler scheduler = new CapturingScheduler();
    OAuth2HttpRequestInterceptor interceptor =
        start(builder(tokenUrl(standIn(3600))).withScheduledExecutorService(scheduler).build());
    // No refresh delay is set in builder(), so this 50-minute interval is the builder's default.
    assertEquals(50, scheduler.delay);
    assertEquals(TimeUnit.MINUTES, scheduler.unit);

    String first = bearer(interceptor);
    scheduler.task.run();
    assertNotEquals(first, bearer(interceptor));
  }
}
