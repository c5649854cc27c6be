/*
 * Assembles an OAuth2HttpRequestInterceptor from a customer id, client credentials and optional
 * overrides, which can be set through chained with* calls or the public fields. The token URL is
 * derived from the customer id unless it is replaced. build() fills any missing HTTP client or
 * scheduler with defaults before it constructs the interceptor. The default client is a small
 * pooled Apache HttpClient with short timeouts, built by createClient and setupBuilder from a
 * SolrParams map plus two JVM system properties.
 */
package com.ixsadex.cloud;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestExecutor;
import org.apache.solr.client.solrj.impl.HttpClientUtil;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.SolrjNamedThreadFactory;

public class
OAuth2HttpRequestInterceptorBuilder {

    /**
     * Fallbacks that setupBuilder uses only when the params carry no timeout; build() always sets
     * both timeouts, so the default client never uses these two.
     */
    public static final int DEFAULT_CONNECT_TIMEOUT = 60000;
    public static final int DEFAULT_SO_TIMEOUT = 600000;
    public static final String THREAD_NAME_PREFIX = "lw-oauth2-";
    /**
     * Template whose {customerId} placeholder setCustomerId fills in.
     */
    public static final String OAUTH2_URL = "https://auth.service.example/oauth2/default/{customerId}/v1/token";
    public static final int DEFAULT_OAUTH2_CONNECTION_TIMEOUT_MILLIS = 2000; // 2 secs
    public static final int DEFAULT_OAUTH2_READ_TIMEOUT_MILLIS = 6000; // 6 secs
    public static final int DEFAULT_MAX_TOTAL_CONNECTIONS = 4;
    public static final int DEFAULT_MAX_PER_ROUTE_CONNECTIONS = 4;
    private static final int VALIDATE_AFTER_INACTIVITY_DEFAULT = 3000;
    private static final int EVICT_IDLE_CONNECTIONS_DEFAULT = 50000;
    /**
     * Names of JVM system properties that createClient reads with Integer.getInteger; their values
     * are milliseconds and default to 3 and 50 seconds.
     */
    private static final String VALIDATE_AFTER_INACTIVITY = "validateAfterInactivity";
    private static final String EVICT_IDLE_CONNECTIONS = "evictIdleConnections";

    /**
     * These timeouts and the pool limits below apply only to the client that build() creates and
     * are ignored when withHttpClient supplies one.
     */
    public int oauth2ConnectionTimeoutMillis = DEFAULT_OAUTH2_CONNECTION_TIMEOUT_MILLIS; // 2 secs
    public int oauth2ReadTimeoutMillis = DEFAULT_OAUTH2_READ_TIMEOUT_MILLIS; // 6 secs
    public int maxTotalConnections = DEFAULT_MAX_TOTAL_CONNECTIONS;
    public int maxPerRouteConnections = DEFAULT_MAX_PER_ROUTE_CONNECTIONS;

    /**
     * When this or oauth2HttpClient is left null, build() creates a default and stores it back
     * here. A second build() on the same builder therefore reuses the same client and executor,
     * and closing either interceptor shuts both down.
     */
    public ScheduledExecutorService scheduledExecutorService;
    public CloseableHttpClient oauth2HttpClient;
    public String oauth2ClientId;
    public String oauth2ClientSecret;
    public String customerId;

    /**
     * Kept in step with customerId by setCustomerId; withOAuth2Url overrides it, but a later
     * withCustomerId call recomputes it and discards the override.
     */
    private String oauth2Url;

    public
    OAuth2HttpRequestInterceptorBuilder(String customerId, String oauth2ClientId, String oauth2ClientSecret) {
        this.oauth2ClientId = oauth2ClientId;
        this.oauth2ClientSecret = oauth2ClientSecret;
        setCustomerId(customerId);
    }

    private static HttpClientBuilder
    setupBuilder(HttpClientBuilder builder, SolrParams config) {
        // Redirects stay off unless the params enable them. Decompression is disabled here, and
        // content compression is disabled on the builder below, so responses are read as they were
        // sent.
        RequestConfig.Builder requestConfigBuilder = RequestConfig.custom()
            .setRedirectsEnabled(config.getBool(HttpClientUtil.PROP_FOLLOW_REDIRECTS, false))
            .setDecompressionEnabled(false)
            .setConnectTimeout(config.getInt(HttpClientUtil.PROP_CONNECTION_TIMEOUT, DEFAULT_CONNECT_TIMEOUT))
            .setSocketTimeout(config.getInt(HttpClientUtil.PROP_SO_TIMEOUT, DEFAULT_SO_TIMEOUT));

        RequestConfig requestConfig = requestConfigBuilder.build();
        HttpClientBuilder retBuilder = builder.setDefaultRequestConfig(requestConfig);
        retBuilder.disableContentCompression();
        return retBuilder;
    }

    public OAuth2HttpRequestInterceptorBuilder
    withCustomerId(String customerId) {
        setCustomerId(customerId);
        return this;
    }
    private void
    setCustomerId(String customerId) {
        this.customerId = customerId;
        // String.replace throws NullPointerException for a null customerId, so the constructor
        // rejects null. For example, customerId abc turns .../{customerId}/v1/token into
        // .../abc/v1/token.
        this.oauth2Url = OAUTH2_URL.replace("{customerId}", customerId);
    }

    public OAuth2HttpRequestInterceptorBuilder
    withOAuth2ClientId(String oauth2ClientId) {
        this.oauth2ClientId = oauth2ClientId;
        return this;
    }

    public OAuth2HttpRequestInterceptorBuilder
    withOAuth2ClientSecret(String oauth2ClientSecret) {
        this.oauth2ClientSecret = oauth2ClientSecret;
        return this;
    }

    public OAuth2HttpRequestInterceptorBuilder
    withOAuth2Url(String oauth2Url) {
        this.oauth2Url = oauth2Url;
        return this;
    }

    public OAuth2HttpRequestInterceptorBuilder
    withConnectionTimeout(Duration timeout) {
        // Stores the duration as milliseconds narrowed to int; for example, Duration.ofSeconds(3)
        // stores 3000.
        this.oauth2ConnectionTimeoutMillis = (int) timeout.toMillis();
        return this;
    }

    public OAuth2HttpRequestInterceptorBuilder
    withReadTimeout(Duration timeout) {
        this.oauth2ReadTimeoutMillis = (int) timeout.toMillis();
        return this;
    }

    public OAuth2HttpRequestInterceptorBuilder
    withMaxTotalConnections(int maxTotalConnections) {
        this.maxTotalConnections = maxTotalConnections;
        return this;
    }

    public OAuth2HttpRequestInterceptorBuilder
    withMaxPerRouteConnections(int maxPerRouteConnections) {
        this.maxPerRouteConnections = maxPerRouteConnections;
        return this;
    }

    public OAuth2HttpRequestInterceptorBuilder
    withHttpClient(CloseableHttpClient oauth2HttpClient) {
        this.oauth2HttpClient = oauth2HttpClient;
        return this;
    }

    public OAuth2HttpRequestInterceptorBuilder
    withScheduledExecutorService(ScheduledExecutorService scheduledExecutorService) {
        this.scheduledExecutorService = scheduledExecutorService;
        return this;
    }

    public OAuth2HttpRequestInterceptor build() {
        if (oauth2HttpClient == null) {
            // The pool limits are set here, and createClient keeps them because the params it
            // receives carry no max-connection keys, so each getInt falls back to the pool's
            // current value.
            final PoolingHttpClientConnectionManager clientConnectionManager = new PoolingHttpClientConnectionManager();
            clientConnectionManager.setMaxTotal(maxTotalConnections);
            clientConnectionManager.setDefaultMaxPerRoute(maxPerRouteConnections);

            // The oauth2HttpClient shouldn't take too long to fetch access_token
            final ModifiableSolrParams clientParams = new ModifiableSolrParams();
            // Only the timeouts go into the params; setupBuilder reads them back as the request
            // config, which by default is 6000 ms for the socket and 2000 ms for the connect.
            clientParams.set(HttpClientUtil.PROP_SO_TIMEOUT, oauth2ReadTimeoutMillis);
            clientParams.set(HttpClientUtil.PROP_CONNECTION_TIMEOUT, oauth2ConnectionTimeoutMillis);
            oauth2HttpClient = createClient(clientParams, clientConnectionManager, false, null);
        }
        if (scheduledExecutorService == null) {
            // A single thread is enough because the interceptor schedules one refresh task; the
            // factory names its threads with the lw-oauth2- prefix.
            scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(new SolrjNamedThreadFactory(THREAD_NAME_PREFIX));
        }
        return new OAuth2HttpRequestInterceptor(oauth2HttpClient, scheduledExecutorService, oauth2Url, oauth2ClientId, oauth2ClientSecret);
    }


    private CloseableHttpClient
    createClient(final SolrParams params, final PoolingHttpClientConnectionManager cm,
                 boolean sharedConnectionManager, HttpRequestExecutor httpRequestExecutor) {
        cm.setMaxTotal(params.getInt(HttpClientUtil.PROP_MAX_CONNECTIONS, cm.getMaxTotal()));
        cm.setDefaultMaxPerRoute(params.getInt(HttpClientUtil.PROP_MAX_CONNECTIONS_PER_HOST, cm.getDefaultMaxPerRoute()));
        // Pooled connections that have been idle for longer than this many milliseconds are
        // checked before they are reused.
        cm.setValidateAfterInactivity(Integer.getInteger(VALIDATE_AFTER_INACTIVITY, VALIDATE_AFTER_INACTIVITY_DEFAULT));

        HttpClientBuilder newHttpClientBuilder = HttpClientBuilder.create();
        // build() passes false, so closing the client also shuts down this connection manager.
        if (sharedConnectionManager) {
            newHttpClientBuilder.setConnectionManagerShared(true);
        } else {
            newHttpClientBuilder.setConnectionManagerShared(false);
        }

        // Keep connections alive indefinitely; idle ones are evicted below.
        ConnectionKeepAliveStrategy keepAliveStrat = new ConnectionKeepAliveStrategy() {
            @Override
            public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
                // -1 puts no limit on keep-alive; the eviction set below closes connections that
                // stay idle for the configured time, 50 seconds by default.
                return -1;
            }
        };

        newHttpClientBuilder = newHttpClientBuilder
            .setKeepAliveStrategy(keepAliveStrat)
            .evictIdleConnections(Integer.getInteger(EVICT_IDLE_CONNECTIONS, EVICT_IDLE_CONNECTIONS_DEFAULT), TimeUnit.MILLISECONDS);

        // build() passes null, so the default request executor is used.
        if (httpRequestExecutor != null) newHttpClientBuilder.setRequestExecutor(httpRequestExecutor);

        // setupBuilder adds the request config, and the connection manager is attached last, after
        // all other settings.
        HttpClientBuilder builder = setupBuilder(newHttpClientBuilder, params);
        return builder.setConnectionManager(cm).build();
    }
}
