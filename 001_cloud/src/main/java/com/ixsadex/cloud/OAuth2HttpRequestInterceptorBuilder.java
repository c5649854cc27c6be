package com.ixsadex.cloud;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.solr.client.solrj.impl.HttpClientUtil;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.util.SolrjNamedThreadFactory;

/**
 * Use this class to prepare an {@link OAuth2HttpRequestInterceptor} for a Ixsadex Cloud
 * search service.
 * <p>
 * Example use:
 * <pre>
 *   OAuth2HttpRequestInterceptor interceptor =
 *    new OAuth2HttpRequestInterceptorBuilder()
 *     .withOAuth2ClientId(CLIENT_ID)
 *     .withOAuth2ClientSecret(CLIENT_SECRET)
 *     .build();
 * </pre>
 */
public class OAuth2HttpRequestInterceptorBuilder {

  public static final String THREAD_NAME_PREFIX = "lw-oauth2-";
  public static final String OAUTH2_URL =
      "https://auth.example/oauth2/default/v1/token";
  public static final int DEFAULT_OAUTH2_CONNECTION_TIMEOUT_MILLIS = 2000;
  public static final int DEFAULT_OAUTH2_READ_TIMEOUT_MILLIS = 5000;
  /**
   * 50 minutes is 3000 seconds. If the server issues tokens lasting 3600 seconds, each one is
   * replaced 10 minutes before it expires. An interval longer than the token lifetime leaves gaps
   * in which process() rejects requests.
   */
  public static final long DEFAULT_TOKEN_REFRESH_DELAY_SECONDS =
      TimeUnit.MINUTES.toSeconds(50);
  public static final int DEFAULT_MAX_TOTAL_CONNECTIONS = 4;
  public static final int DEFAULT_MAX_PER_ROUTE_CONNECTIONS = 4;

  /**
   * These fields are public and can be set directly instead of through the with* methods. build()
   * reads whatever they hold when it is called.
   */
  public String oauth2ClientId;
  public String oauth2ClientSecret;

  public String oauth2Url = OAUTH2_URL;
  public int oauth2ConnectionTimeoutMillis = DEFAULT_OAUTH2_CONNECTION_TIMEOUT_MILLIS;
  public int oauth2ReadTimeoutMillis = DEFAULT_OAUTH2_READ_TIMEOUT_MILLIS;
  public Duration tokenRefreshInterval =
      Duration.ofSeconds(DEFAULT_TOKEN_REFRESH_DELAY_SECONDS);
  public int maxTotalConnections = DEFAULT_MAX_TOTAL_CONNECTIONS;
  public int maxPerRouteConnections = DEFAULT_MAX_PER_ROUTE_CONNECTIONS;

  public ScheduledExecutorService scheduledExecutorService;
  public CloseableHttpClient oauth2HttpClient;

  public OAuth2HttpRequestInterceptorBuilder() {}

  public OAuth2HttpRequestInterceptorBuilder(String oauth2ClientId, String oauth2ClientSecret) {
    this.oauth2ClientId = oauth2ClientId;
    this.oauth2ClientSecret = oauth2ClientSecret;
  }

  /**
   * @param oauth2ClientId The client id to use in the client credentials flow
   */
  public OAuth2HttpRequestInterceptorBuilder withOAuth2ClientId(String oauth2ClientId) {
    this.oauth2ClientId = oauth2ClientId;
    return this;
  }

  /**
   * @param oauth2ClientSecret The client secret to use in the client credentials flow
   */
  public OAuth2HttpRequestInterceptorBuilder withOAuth2ClientSecret(String oauth2ClientSecret) {
    this.oauth2ClientSecret = oauth2ClientSecret;
    return this;
  }

  /**
   * @param oauth2Url The full URL (including scheme) to the OAuth2 provider that
   *                  handles the client credentials flow and provides access tokens.
   */
  public OAuth2HttpRequestInterceptorBuilder withOAuth2Url(String oauth2Url) {
    this.oauth2Url = oauth2Url;
    return this;
  }

  /**
   * Sets the connection timeout for calls to the OAuth2 provider to fetch access tokens.
   * The default value is 2 seconds.
   *
   */
  public OAuth2HttpRequestInterceptorBuilder withConnectionTimeout(Duration connectionTimeout) {
    // The cast keeps only the low 32 bits, so the duration must stay under Integer.MAX_VALUE
    // milliseconds, about 24.8 days.
    this.oauth2ConnectionTimeoutMillis = (int) connectionTimeout.toMillis();
    return this;
  }

  /**
   * Sets the read timeout for calls to the OAuth2 provider to fetch access tokens. The default
   * value is 5 seconds.
   *
   * @param readTimeout The time to wait for a response to requests to the Oauth2 provider
   */
  public OAuth2HttpRequestInterceptorBuilder withReadTimeout(Duration readTimeout) {
    // The same int range applies as for the connection timeout.
    this.oauth2ReadTimeoutMillis = (int) readTimeout.toMillis();
    return this;
  }

  /**
   * @param maxTotalConnections Sets maximum total connections in the connection pool for calls
   *                            to the Oauth2 provider to fetch the access tokens.
   */
  public OAuth2HttpRequestInterceptorBuilder withMaxTotalConnections(int maxTotalConnections) {
    this.maxTotalConnections = maxTotalConnections;
    return this;
  }

  /**
   * @param maxPerRouteConnections Sets maximum connections per host in the connection pool for
   *                               calls to the Oauth2 provider to fetch the access tokens.
   */
  public OAuth2HttpRequestInterceptorBuilder withMaxPerRouteConnections(int maxPerRouteConnections) {
    this.maxPerRouteConnections = maxPerRouteConnections;
    return this;
  }

  /**
   * @param oauth2HttpClient Sets CloseableHttpClient to call to OAuth2 provider to fetch access
   *                         tokens. If this is set, the following configurations are also not used.
   *                         {@link #withConnectionTimeout(Duration)},
   *                         {@link #withReadTimeout(Duration)},
   *                         {@link #withMaxTotalConnections(int)} and
   *                         {@link #withMaxPerRouteConnections(int)}
   */
  public OAuth2HttpRequestInterceptorBuilder withHttpClient(CloseableHttpClient oauth2HttpClient) {
    this.oauth2HttpClient = oauth2HttpClient;
    return this;
  }

  /**
   * @param scheduledExecutorService Sets the the scheduler that handles the repeated token
   *                                 refresh task
   */
  public OAuth2HttpRequestInterceptorBuilder withScheduledExecutorService(ScheduledExecutorService scheduledExecutorService) {
    this.scheduledExecutorService = scheduledExecutorService;
    return this;
  }

  /**
   * @param tokenRefreshDelay The time between requests for an new access token from the
   *                          OAuth2 provider. The request for a new access token is made
   *                          repeatedly at this interval--once made the new token
   *                          will replace any existing one and it will be added as a bearer
   *                          token to subsequent requests made by the SolrJ client for which
   *                          this interceptor is registered. The default is 50 minutes.
   */
  public OAuth2HttpRequestInterceptorBuilder withTokenRefreshDelay(Duration tokenRefreshDelay) {
    // The interceptor schedules this in whole minutes and drops any remainder, so 90 seconds
    // becomes 1 minute.
    this.tokenRefreshInterval = tokenRefreshDelay;
    return this;
  }

  /**
   * @return The configured {@link OAuth2HttpRequestInterceptor} ready for use with a Solr
   * client
   */
  public OAuth2HttpRequestInterceptor build() {
    // The pool size, timeouts and connection limits take effect only when no client was supplied.
    if (oauth2HttpClient == null) {
      PoolingHttpClientConnectionManager clientConnectionManager =
          new PoolingHttpClientConnectionManager();
      clientConnectionManager.setMaxTotal(maxTotalConnections);
      clientConnectionManager.setDefaultMaxPerRoute(maxPerRouteConnections);

      ModifiableSolrParams clientParams = new ModifiableSolrParams();
      // PROP_SO_TIMEOUT is the socket read timeout.
      clientParams.set(HttpClientUtil.PROP_SO_TIMEOUT, oauth2ReadTimeoutMillis);
      clientParams.set(HttpClientUtil.PROP_CONNECTION_TIMEOUT, oauth2ConnectionTimeoutMillis);

      // Created defaults are stored back into this builder. A second build() therefore hands the
      // same client and executor to another interceptor, and closing either interceptor closes
      // them for both.
      oauth2HttpClient =
          HttpClientUtil.createClient(clientParams, clientConnectionManager, false, null);
    }

    if (scheduledExecutorService == null) {
      // A single thread means refreshes never overlap. Its threads are named with the lw-oauth2-
      // prefix.
      scheduledExecutorService =
          Executors.newSingleThreadScheduledExecutor(
              new SolrjNamedThreadFactory(THREAD_NAME_PREFIX));
    }

    return new OAuth2HttpRequestInterceptor(
        oauth2HttpClient,
        scheduledExecutorService,
        oauth2Url,
        oauth2ClientId,
        oauth2ClientSecret,
        tokenRefreshInterval);
  }
}
