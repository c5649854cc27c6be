/*
 * Attaches an OAuth2 bearer token to outgoing HTTP requests and keeps that token fresh on a
 * background schedule. start() schedules a task that fetches client-credentials tokens through
 * fetchCredentials and stores them in an atomic reference, then blocks up to ten seconds for the
 * first one. process() runs on request threads, reads that reference and adds the Authorization
 * header, and it throws if no usable token is held. The reference, a one-shot latch and a closed
 * flag are the state shared between the scheduler thread and callers. start() must run before
 * requests are sent, and close() ends the schedule and releases the client and executor.
 */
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

public class
OAuth2HttpRequestInterceptor implements HttpRequestInterceptor, Closeable {

    public static final String USER_AGENT = "lw-solrj-oauth2.v8.4.1d";
    public static final String AUTHORIZATION = "Authorization";
    private static final Logger log = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private final String oauth2ApiUrl;
    private final String oauth2ClientId;
    private final String oauth2ClientSecret;
    private final CloseableHttpClient oauth2HttpClient;
    private final ScheduledExecutorService scheduledExecutorService;
    /**
     * Written only by the scheduled task and read by process() on any request thread; it stays
     * null until the first successful fetch.
     */
    private final AtomicReference<OAuth2Credentials> oauth2CredentialsRef = new AtomicReference<>();
    /**
     * Guards close() so its cleanup runs at most once, even when it is called repeatedly or
     * concurrently.
     */
    private final AtomicBoolean isClosed = new AtomicBoolean(false);
    /**
     * Released only by a successful fetch; a failed first fetch leaves it closed, so
     * awaitFirstRefresh waits out its full timeout.
     */
    private final CountDownLatch firstRefreshLatch = new CountDownLatch(1);
    /**
     * Both the schedule delay and the refresh margin derive from this value: checks run every 2
     * minutes, and a token is replaced once fewer than 10 minutes (5 intervals) remain.
     */
    private final Duration tokenCheckInterval = Duration.ofMinutes(2);
    /**
     * Volatile because start() assigns it and close() reads it, possibly from another thread.
     */
    private volatile ScheduledFuture<?> scheduledFuture;

    public
    OAuth2HttpRequestInterceptor(CloseableHttpClient httpClient,
                                 ScheduledExecutorService scheduledExecutorService,
                                 String oauth2ApiUrl,
                                 String oauth2ClientId,
                                 String oauth2ClientSecret) {
        this.oauth2ApiUrl = oauth2ApiUrl;
        this.oauth2ClientId = oauth2ClientId;
        this.oauth2HttpClient = httpClient;
        this.oauth2ClientSecret = oauth2ClientSecret;
        this.scheduledExecutorService = scheduledExecutorService;
    }

    public void
    start() {
        // Fixed delay with zero initial delay, so the first check runs at once and each later one
        // starts 2 minutes after the previous one finishes. The whole body sits in a try because
        // an exception escaping a scheduleWithFixedDelay task cancels all of its later runs.
        scheduledFuture = scheduledExecutorService.scheduleWithFixedDelay(
            () -> {
                try {
                    log.trace("Checking if token is still valid");
                    final OAuth2Credentials existing = oauth2CredentialsRef.get();
                    final long nanoTime = System.nanoTime();
                    // check if token is either unavailable OR if it will expire in the next 5 check intervals.
                    if (existing == null || (existing.getExpiryTime() < (nanoTime + (tokenCheckInterval.toNanos() * 5)))) {
                        if (existing == null) {
                            log.trace("Token is not cached yet, so we must fetch one");
                        } else {
                            if (log.isTraceEnabled()) {
                                // Takes the absolute difference so the trace shows a positive
                                // count whether or not the token has already lapsed.
                                final long timeToExpiry = (existing.getExpiryTime() < nanoTime)
                                    ? (nanoTime - existing.getExpiryTime())
                                    : (existing.getExpiryTime() - nanoTime);
                                log.trace("The token expiry time after {} seconds which is within the next {} seconds so we must refresh token",
                                    TimeUnit.NANOSECONDS.toSeconds(timeToExpiry),
                                    TimeUnit.NANOSECONDS.toSeconds(tokenCheckInterval.toNanos() * 5));
                            }
                        }
                        // Fetches on the scheduler thread. For example, with expires_in of 3600 a
                        // token is kept while more than 600 seconds remain, so it is replaced at
                        // the first check after about 50 minutes, well before it lapses.
                        OAuth2Credentials oauth2Credentials = fetchCredentials();
                        oauth2CredentialsRef.set(oauth2Credentials);
                        // Counting down on every refresh is harmless, because the latch stays at
                        // zero after the first one.
                        firstRefreshLatch.countDown();
                        log.debug("Fetched new token which is valid for the next {} seconds",
                            TimeUnit.NANOSECONDS.toSeconds(oauth2Credentials.getExpiryTime() - nanoTime));
                    } else {
                        log.trace("Token is found to be valid for the next {} seconds",
                            TimeUnit.NANOSECONDS.toSeconds(existing.getExpiryTime() - nanoTime));
                    }
                } catch (Exception e) {
                    // Failures are only logged; the previous token, if any, stays in place and the
                    // next check retries 2 minutes later.
                    log.error("Exception fetching access token from oauth2 token server", e);
                }
            },
            0,
            tokenCheckInterval.toMinutes(),
            TimeUnit.MINUTES);

        // Before returning, wait for the first initial token to become available.
        try {
            // Errors are logged rather than thrown here.
            awaitFirstRefresh(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            log.error("Interrupted while waiting for oauth2 credentials to be fetched", e);
        }
    }

    public void
    awaitFirstRefresh(long timeout, TimeUnit unit) throws InterruptedException {
        // The boolean result of await is discarded, so a timeout looks the same as success to
        // callers; a missing token surfaces later in process().
        firstRefreshLatch.await(timeout, unit);
    }

    @Override
    public void
    close() {
        if (isClosed.compareAndSet(false, true)) {
            // we only want to close if it's not already closed.
            if (scheduledFuture != null) {
                // Passing true interrupts a fetch that is in progress on the scheduler thread.
                scheduledFuture.cancel(true);
            }
            IOUtils.closeQuietly(oauth2HttpClient);
            // Closes the client and executor even when they were supplied from outside, so neither
            // may be shared with users that outlive this interceptor.
            ExecutorUtil.shutdownAndAwaitTermination(scheduledExecutorService);
        }
    }

    private OAuth2Credentials
    fetchCredentials() {
        log.debug("Refreshing oauth2 token");
        // The client id and secret go into an HTTP Basic header as the Base64 of id:secret in
        // UTF-8, and the grant itself is sent as form fields.
        final String basicAuth = oauth2ClientId + ":" + oauth2ClientSecret;
        final String encodedIdSecret = Base64.getEncoder().encodeToString(basicAuth.getBytes(StandardCharsets.UTF_8));
        final HttpPost httpPost = new HttpPost(oauth2ApiUrl);
        // The user agent is set explicitly on the token request.
        httpPost.addHeader("User-agent", USER_AGENT);
        httpPost.setHeader("Accept", "application/json");
        httpPost.setHeader(AUTHORIZATION, "Basic " + encodedIdSecret);
        httpPost.setHeader("Cache-control", "no-cache");
        httpPost.setHeader("Content-type", "application/x-www-form-urlencoded");

        final List<NameValuePair> form = new ArrayList<>();
        form.add(new BasicNameValuePair("grant_type", "client_credentials"));
        form.add(new BasicNameValuePair("scope", "com.ixsadex.cloud.search.solr.customer"));
        final UrlEncodedFormEntity entity = new UrlEncodedFormEntity(form, Consts.UTF_8);
        httpPost.setEntity(entity);
        final HttpClientContext httpClientRequestContext = HttpClientUtil.createNewHttpClientRequestContext();
        // Taken before the request so the computed expiry errs early: time spent waiting on the
        // server shortens the lifetime assumed for the token and never lengthens it.
        long startTime = System.nanoTime();
        // try-with-resources releases the response, and with it the pooled connection, on every
        // path, including the checks below that throw.
        try (CloseableHttpResponse response = oauth2HttpClient.execute(httpPost, httpClientRequestContext)) {
            final StatusLine statusLine = response.getStatusLine();
            if (statusLine == null) {
                throw new OAuth2Exception("No response status returned from OAuth2 server");
            }
            final int httpStatus = statusLine.getStatusCode();
            if (httpStatus != HttpStatus.SC_OK) {
                throw new OAuth2Exception("OAuth2 server returned http status: " + httpStatus);
            }

            final Object json = Utils.fromJSON(response.getEntity().getContent());
            // Both values are read from the top level of the JSON body, and the check below
            // rejects a response that lacks either one.
            final String accessToken = (String) Utils.getObjectByPath(json, true, "access_token");
            final Long expiresInSeconds = (Long) Utils.getObjectByPath(json, true, "expires_in");
            if (accessToken == null || expiresInSeconds == null) {
                throw new OAuth2Exception("Access token or expiry time was not returned by OAuth2 server");
            }
            // The expiry is a System.nanoTime value, so it can be compared only with other
            // nanoTime readings in this JVM; expires_in of 3600 gives startTime plus
            // 3,600,000,000,000 ns.
            return new OAuth2Credentials(accessToken, startTime + TimeUnit.SECONDS.toNanos(expiresInSeconds));
        } catch (IOException e) {
            // OAuth2Exception must be unchecked, since this method declares no checked exceptions,
            // so it propagates to the catch in the scheduled task.
            throw new OAuth2Exception("Exception trying to fetch access token from oauth2 server", e);
        }
    }

    public void
    process(HttpRequest request, HttpContext context) {
        final OAuth2Credentials oauth2Credentials = oauth2CredentialsRef.get();
        // Throwing from the interceptor aborts the outgoing request instead of sending it without
        // credentials.
        if (oauth2Credentials == null || !oauth2Credentials.isValid()) {
            throw new OAuth2Exception("OAuth2 credentials not available or expired");
        }
        // Leaves a header the caller already set as it is, so only requests without one receive
        // the bearer token.
        if (request.getFirstHeader(AUTHORIZATION) == null) {
            request.addHeader(AUTHORIZATION, "Bearer " + oauth2Credentials.getAccessToken());
        }
    }
}
