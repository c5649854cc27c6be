/*
 * Runs the shared tests against the builder that takes a customer id along with the client id and
 * secret, and adds tests for how this variant differs. Without an explicit token URL, the builder
 * puts the customer id into a default token path. Its refresh runs every 2 minutes but replaces
 * the token only when it is close to expiry: a 3600-second token is kept and a 300-second one is
 * replaced. process leaves a request's existing Authorization header in place.
 */
package com.ixsadex.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHttpRequest;
import org.junit.Test;
import stubs.OAuth2SolrStandIn;

public class
OAuth2HttpRequestInterceptorTest extends OAuth2HttpRequestInterceptorTestBase {

    @Override
    protected OAuth2HttpRequestInterceptorBuilder
    builder(String tokenUrl) {
        return new OAuth2HttpRequestInterceptorBuilder("acme", CLIENT_ID, CLIENT_SECRET).withOAuth2Url(tokenUrl);
    }

    @Test
    public void
    buildFillsCustomerIdIntoTokenUrl() {
        final OAuth2SolrStandIn standIn = standIn(3600);
        final List<String> paths = new ArrayList<>();
        // Sends the requests for the default token URL to the stand-in, and notes their paths.
        final CloseableHttpClient routedClient = HttpClientBuilder.create()
            .setRoutePlanner((target, request, context) -> new HttpRoute(new HttpHost("localhost", standIn.getPort())))
            .addInterceptorFirst((HttpRequestInterceptor) (request, context) -> paths.add(request.getRequestLine().getUri()))
            .build();
        final OAuth2HttpRequestInterceptorBuilder builder =
            new OAuth2HttpRequestInterceptorBuilder("acme", CLIENT_ID, CLIENT_SECRET).withHttpClient(routedClient);

        // bearer makes sure the fetch succeeded. The second build reuses the same builder with
        // only its customer id changed, so the second recorded path shows the customer id being
        // read at build time.
        bearer(start(builder.build()));
        bearer(start(builder.withCustomerId("beta").build()));
        assertEquals(Arrays.asList("/oauth2/default/acme/v1/token", "/oauth2/default/beta/v1/token"), paths);
    }

    @Test
    public void
    startFetchesTokenOnlyWhenItExpiresWithinTenMinutes() {
        final CapturingScheduler lastingScheduler = new CapturingScheduler();
        final OAuth2HttpRequestInterceptor lasting =
            start(builder(tokenUrl(standIn(3600))).withScheduledExecutorService(lastingScheduler).build());
        // The refresh task runs every 2 minutes, much more often than tokens expire, because each
        // run only decides whether a fetch is needed.
        assertEquals(2, lastingScheduler.delay);
        assertEquals(TimeUnit.MINUTES, lastingScheduler.unit);
        final String kept = bearer(lasting);
        // A 3600-second token is far from expiry, so this refresh fetches nothing and the header
        // stays the same.
        lastingScheduler.task.run();
        assertEquals(kept, bearer(lasting));

        final CapturingScheduler expiringScheduler = new CapturingScheduler();
        final OAuth2HttpRequestInterceptor expiring =
            start(builder(tokenUrl(standIn(300))).withScheduledExecutorService(expiringScheduler).build());
        final String replaced = bearer(expiring);
        // A 300-second token is already close enough to expiry that the very next refresh replaces
        // it.
        expiringScheduler.task.run();
        assertNotEquals(replaced, bearer(expiring));
    }

    @Test
    public void
    processKeepsCallersOwnAuthorizationHeader() {
        final OAuth2HttpRequestInterceptor interceptor = start(builder(tokenUrl(standIn(3600))).build());
        final HttpRequest request = new BasicHttpRequest("GET", "/solr/demo/select");
        // A header the caller set before process runs; afterwards there must be exactly this one,
        // neither replaced nor joined by a Bearer header.
        request.addHeader("Authorization", "Basic b3duOmhlYWRlcg==");

        interceptor.process(request, null);

        assertEquals(1, request.getHeaders("Authorization").length);
        assertEquals("Basic b3duOmhlYWRlcg==", request.getFirstHeader("Authorization").getValue());
    }
}
