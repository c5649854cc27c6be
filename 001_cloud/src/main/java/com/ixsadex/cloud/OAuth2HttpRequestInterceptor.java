package com.ixsadex.cloud;

import java.io.Closeable;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.Consts;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.solr.client.solrj.impl.HttpClientUtil;
import org.apache.solr.common.util.ExecutorUtil;
import org.apache.solr.common.util.IOUtils;
import org.apache.solr.common.util.Utils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * A {@link HttpRequestInterceptor} that handles the client credentials flow with an OAuth2 server to ensure
 * the intercepted request is authorized. When the interceptor is started it will call the OAuth2 endpoint
 * with the configured client id and (shared) client secret.This call may be made at a predefined interval to ensure
 * a valid access token is maintained and in the event of a call failure will retry at the next interval.
 * </p>
 */
public class OAuth2HttpRequestInterceptor implements HttpRequestInterceptor, Closeable {

  private static final Logger log = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  private final String oauth2ApiUrl;
  private final String oauth2ClientId;
  private final String oauth2ClientSecret;
  private final CloseableHttpClient oauth2HttpClient;
  /**
   * Holds the latest fetched token and stays null until the first fetch succeeds. A failed fetch
   * never overwrites it, so the previous token stays in use until it expires.
   */
  private final AtomicReference<OAuth2Credentials> oauth2CredentialsRef = new AtomicReference<>();
  private final ScheduledExecutorService scheduledExecutorService;
  private final Duration tokenRefreshInterval;
  private final AtomicBoolean isClosed = new AtomicBoolean(false);
  /**
   * Released by the first successful fetch. Later successes count down a latch already at zero,
   * which has no effect.
   */
  private final CountDownLatch firstRefreshLatch = new CountDownLatch(1);
  private volatile ScheduledFuture<?> scheduledFuture;

  /**
   * @param httpClient The HttpClient to use to call the OAuth2 API to fetch new access tokens
   * @param scheduledExecutorService The scheduler that handles the repeated token refresh task
   * @param oauth2ApiUrl The full OAuth2 access token endpoint URL
   * @param oauth2ClientId The OAuth2 client id for the client credentials flow
   * @param oauth2ClientSecret The OAuth2 client secret for the client credentials flow
   * @param tokenRefreshInterval The interval in minutes between requests for new OAuth2 access tokens
   */
  public OAuth2HttpRequestInterceptor(
      CloseableHttpClient httpClient,
      ScheduledExecutorService scheduledExecutorService,
      String oauth2ApiUrl,
      String oauth2ClientId,
      String oauth2ClientSecret,
      Duration tokenRefreshInterval) {
    this.oauth2ApiUrl = oauth2ApiUrl;
    this.oauth2ClientId = oauth2ClientId;
    this.oauth2HttpClient = httpClient;
    this.oauth2ClientSecret = oauth2ClientSecret;
    this.scheduledExecutorService = scheduledExecutorService;
    this.tokenRefreshInterval = tokenRefreshInterval;
  }

  /**
   * Initialize the interceptor ready for use once its intercepted HttpClient starts being used for requests.
   */
  public void start() {
    // An initial delay of 0 runs the first fetch at once. Each later delay runs from the end of
    // one fetch to the start of the next. The interval is truncated to whole minutes, so 90
    // seconds becomes 1 minute.
    scheduledFuture =
        scheduledExecutorService.scheduleWithFixedDelay(
            () -> {
              // Every exception is caught because a scheduled task that throws has all its later
              // runs suppressed. Catching here keeps the refresh retrying at the next interval.
              try {
                OAuth2Credentials oauth2Credentials = fetchCredentials();
                oauth2CredentialsRef.set(oauth2Credentials);
                firstRefreshLatch.countDown();
              } catch (Exception e) {
                log.error("Exception fetching access token from oauth2 token server", e);
              }
            },
            0,
            tokenRefreshInterval.toMinutes(),
            TimeUnit.MINUTES);
    // Waits at most 10 seconds. If the first fetch fails or is slow, start() still returns and
    // process() throws until a later fetch succeeds.
    try {
      awaitFirstRefresh(10, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      log.error("Interrupted while waiting for oauth2 credentials to be fetched", e);
    }
  }

  /**
   * Block up to a specified timeout waiting for the first auth token refresh to complete.
   *
   * @param timeout the maximum time to wait
   * @param unit the time unit of the {@code timeout} argument
   * @throws InterruptedException If the current thread is interrupted while waiting
   */
  public void awaitFirstRefresh(long timeout, TimeUnit unit) throws InterruptedException {
    firstRefreshLatch.await(timeout, unit);
  }

  /**
   * Cancels the token refresh task, closes the HttpClient used to fetch access tokens and
   * shuts down the scheduler. Only the first call has any effect.
   */
  @Override
  public void close() {
    // The interceptor owns the HTTP client and the executor, including ones passed in through the
    // builder, and closes both here.
    if (isClosed.compareAndSet(false, true)) {
      if (scheduledFuture != null) {
        // true interrupts a fetch that is in progress.
        scheduledFuture.cancel(true);
      }
      IOUtils.closeQuietly(oauth2HttpClient);
      ExecutorUtil.shutdownAndAwaitTermination(scheduledExecutorService);
    }
  }

  private OAuth2Credentials fetchCredentials() {
    String basicAuth = oauth2ClientId + ":" + oauth2ClientSecret;
    String encodedIdSecret =
        Base64.getEncoder().encodeToString(basicAuth.getBytes(StandardCharsets.UTF_8));
    HttpPost httpPost = new HttpPost(oauth2ApiUrl);
    httpPost.addHeader("User-agent", "lw-solrj-oauth2.v8.1.1");
    httpPost.setHeader("Accept", "application/json");
    httpPost.setHeader("Authorization", "Basic " + encodedIdSecret);
    httpPost.setHeader("Cache-control", "no-cache");
    httpPost.setHeader("Content-type", "application/x-www-form-urlencoded");

    List<NameValuePair> form = new ArrayList<>();
    form.add(new BasicNameValuePair("grant_type", "client_credentials"));
    form.add(new BasicNameValuePair("scope", "com.ixsadex.cloud.search.solr.customer"));

    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(form, Consts.UTF_8);
    httpPost.setEntity(entity);
    HttpClientContext httpClientRequestContext = HttpClientUtil.createNewHttpClientRequestContext();
    // Taken before the request is sent, so the expiry counts from the earliest moment the token
    // could have been issued. For example, expires_in 3600 gives startTime + 3,600,000,000,000 ns.
    long startTime = System.nanoTime();
    try (CloseableHttpResponse response =
        oauth2HttpClient.execute(httpPost, httpClientRequestContext)) {
      StatusLine statusLine = response.getStatusLine();
      if (statusLine == null) {
        throw new OAuth2Exception("No response status returned from OAuth2 server");
      }
      int httpStatus = statusLine.getStatusCode();
      if (httpStatus != HttpStatus.SC_OK) {
        throw new OAuth2Exception("OAuth2 server returned http status: " + httpStatus);
      }
      Object json = Utils.fromJSON(response.getEntity().getContent());
      String accessToken = (String) Utils.getObjectByPath(json, true, "access_token");
      // expires_in must arrive as an integer. Any other type fails this cast with a
      // ClassCastException, which is not wrapped below and reaches the scheduled task's catch.
      Long expiresInSeconds = (Long) Utils.getObjectByPath(json, true, "expires_in");
      if (accessToken == null || expiresInSeconds == null) {
        throw new OAuth2Exception("Access token or expiry time was not returned by OAuth2 server");
      }
      return new OAuth2Credentials(
          accessToken, startTime + TimeUnit.SECONDS.toNanos(expiresInSeconds));
    } catch (IOException e) {
      // Only IOException is wrapped. An OAuth2Exception thrown inside the try passes through
      // unchanged.
      throw new OAuth2Exception("Exception trying to fetch access token from oauth2 server", e);
    }
  }

  /**
   * Adds the stored OAuth2 access token as a Bearer Authorization header, or throws an
   * {@link OAuth2Exception} if no valid token is available.
   */
  @Override
  public void process(HttpRequest request, HttpContext context) {
    // Read once, so the null check, the expiry check and the header all use the same credentials
    // even if a refresh replaces them meanwhile.
    OAuth2Credentials oauth2Credentials = oauth2CredentialsRef.get();

    if (oauth2Credentials == null || !oauth2Credentials.isValid()) {
      // The intercepted request fails here rather than going out without a bearer token.
      throw new OAuth2Exception("OAuth2 credentials not available or expired");
    }
    request.addHeader("Authorization", "Bearer " + oauth2Credentials.getAccessToken());
  }
}
