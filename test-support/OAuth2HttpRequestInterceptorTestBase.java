package com.ixsadex.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicHttpRequest;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.HttpClientUtil;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.junit.After;
import org.junit.Test;
import stubs.OAuth2SolrStandIn;

/**
 * The tests that both parts pass alike, each against its own interceptor and builder, and what
 * the tests of both parts share.
 */
public abstract class OAuth2HttpRequestInterceptorTestBase {

  protected static final String CLIENT_ID = "client";
  protected static final String CLIENT_SECRET = "secret";

  /**
   * Everything opened during one test, closed in the order it was added once that test ends.
   */
  private final List<AutoCloseable> toClose = new ArrayList<>();

  /**
   * @return The part's builder, with the client id and secret, pointed at the token URL
   */
  protected abstract OAuth2HttpRequestInterceptorBuilder builder(String tokenUrl);

  @After
  public void closeAll() throws Exception {
    for (AutoCloseable closeable : toClose) {
      closeable.close();
    }
  }

  @Test
  public void registeredInterceptorAuthorizesSolrRequests() throws Exception {
    OAuth2SolrStandIn standIn = standIn(3600);
    OAuth2HttpRequestInterceptor interceptor = start(builder(tokenUrl(standIn)).build());
    // HttpClientUtil keeps its interceptors in a static list used by Solr clients built
    // afterwards, so removal in finally stops this interceptor from reaching later tests.
    HttpClientUtil.addRequestInterceptor(interceptor);
    try (HttpSolrClient client =
        new HttpSolrClient.Builder("http://localhost:" + standIn.getPort() + "/solr/demo").build()) {
      assertEquals(0, client.query(new SolrQuery("*:*")).getStatus());
    } finally {
      HttpClientUtil.removeRequestInterceptor(interceptor);
    }
  }

  @Test
  public void closeActsOnlyOnce() {
    OAuth2SolrStandIn standIn = standIn(3600);
    CapturingScheduler scheduler = new CapturingScheduler();
    OAuth2HttpRequestInterceptorBuilder builder =
        builder(tokenUrl(standIn)).withScheduledExecutorService(scheduler);
    OAuth2HttpRequestInterceptor interceptor = start(builder.build());

    // Closing twice must be harmless: the refresh is cancelled and the scheduler shut down only on
    // the first call.
    interceptor.close();
    interceptor.close();

    assertTrue(scheduler.future.isCancelled());
    assertEquals(1, scheduler.shutdowns);
    // The builder's token HTTP client is closed as well, so another request through it fails with
    // IllegalStateException.
    assertThrows(
        IllegalStateException.class,
        () -> builder.oauth2HttpClient.execute(new HttpGet(tokenUrl(standIn))));
  }

  /**
   * Bounds the test if a fetch waits forever for a pooled connection that was never given back.
   */
  @Test(timeout = 30000)
  public void failedFetchesLeaveNoTokenUntilTheNextIntervalSucceeds() throws Exception {
    // the status and body of the token server's answer
    String[] answer = {"401", "{\"error\":\"invalid_client\"}"};
    // A bare server that answers every request with whatever answer holds at that moment, so the
    // test can change the reply between refreshes.
    HttpServer tokenServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    tokenServer.createContext("/", exchange -> {
      byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    tokenServer.start();
    toClose.add(() -> tokenServer.stop(0));
    CapturingScheduler scheduler = new CapturingScheduler();
    OAuth2HttpRequestInterceptor interceptor =
        start(builder("http://localhost:" + tokenServer.getAddress().getPort() + "/")
            .withScheduledExecutorService(scheduler)
            .build());
    // more refused fetches than the token client's pool of connections
    for (int refused = 0;
        refused < OAuth2HttpRequestInterceptorBuilder.DEFAULT_MAX_TOTAL_CONNECTIONS; refused++) {
      // After a failed fetch there is no token at all, so process throws instead of sending an
      // unauthorized request.
      assertThrows(OAuth2Exception.class, () -> bearer(interceptor));
      scheduler.task.run();
    }

    answer[0] = "200";
    // A 200 answer that lacks either access_token or expires_in counts as a failed fetch too and
    // leaves no token.
    for (String partial : new String[] {"{\"expires_in\":60}", "{\"access_token\":\"t\"}"}) {
      answer[1] = partial;
      scheduler.task.run();
      assertThrows(OAuth2Exception.class, () -> bearer(interceptor));
    }

    // Only a complete answer makes the next refresh store a token, which process then sends as
    // "Bearer t".
    answer[1] = "{\"access_token\":\"t\",\"expires_in\":3600}";
    scheduler.task.run();
    assertEquals("Bearer t", bearer(interceptor));
  }

  @Test
  public void expiredTokenMakesProcessThrow() {
    // With a lifetime of 0 the token has expired by the time process runs, so process throws
    // rather than sending it.
    OAuth2HttpRequestInterceptor interceptor = start(builder(tokenUrl(standIn(0))).build());
    assertThrows(OAuth2Exception.class, () -> bearer(interceptor));
  }

  /**
   * Port 0 lets the system pick a free port; the IOException is wrapped so that test methods need
   * not declare it.
   */
  protected OAuth2SolrStandIn standIn(long tokenLifetimeSeconds) {
    try {
      OAuth2SolrStandIn standIn =
          new OAuth2SolrStandIn(0, CLIENT_ID, CLIENT_SECRET, tokenLifetimeSeconds);
      toClose.add(standIn);
      return standIn;
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  protected static String tokenUrl(OAuth2SolrStandIn standIn) {
    return "http://localhost:" + standIn.getPort() + "/oauth2/default/v1/token";
  }

  /**
   * The interceptor is added to toClose before start, so it is still closed if start throws.
   */
  protected OAuth2HttpRequestInterceptor start(OAuth2HttpRequestInterceptor interceptor) {
    toClose.add(interceptor);
    interceptor.start();
    return interceptor;
  }

  /**
   * @return The Authorization header that the interceptor gives a request
   */
  protected static String bearer(OAuth2HttpRequestInterceptor interceptor) {
    HttpRequest request = new BasicHttpRequest("GET", "/solr/demo/select");
    // A null context is passed; these tests rely on process needing only the request.
    interceptor.process(request, null);
    return request.getFirstHeader("Authorization").getValue();
  }

  /** Keeps the interceptor's own task, so that a test can run the next interval at once. */
  protected static class CapturingScheduler extends ScheduledThreadPoolExecutor {
    Runnable task;
    long delay;
    TimeUnit unit;
    ScheduledFuture<?> future;
    int shutdowns;

    CapturingScheduler() {
      // One core thread, as the interceptor only schedules its single refresh task here.
      super(1);
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(
        Runnable command, long initialDelay, long delay, TimeUnit unit) {
      this.task = command;
      this.delay = delay;
      this.unit = unit;
      // The task is still scheduled for real, so the returned future is one that close can
      // actually cancel and the test can inspect.
      return future = super.scheduleWithFixedDelay(command, initialDelay, delay, unit);
    }

    @Override
    public void shutdown() {
      // Counts calls so that a test can check that repeated close calls shut the scheduler down
      // only once.
      shutdowns++;
      super.shutdown();
    }
  }
}
