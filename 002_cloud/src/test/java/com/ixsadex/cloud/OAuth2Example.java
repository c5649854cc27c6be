package com.ixsadex.cloud;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.HttpClientUtil;
import org.apache.solr.client.solrj.impl.HttpSolrClient;

/**
 * Example, kept out of the jar: fetches an access token for a customer, registers the interceptor
 * and sends one request to Solr. Arguments: TOKEN_URL CUSTOMER_ID CLIENT_ID CLIENT_SECRET SOLR_URL
 */
public class
OAuth2Example {

    public static void
    main(String[] args) throws Exception {
        // The arguments are customer id, client id and client secret, in that order. The token URL
        // given next is used instead of the default URL built from the customer id.
        final OAuth2HttpRequestInterceptor interceptor = new OAuth2HttpRequestInterceptorBuilder(args[1], args[2], args[3])
            .withOAuth2Url(args[0])
            .build();
        interceptor.start();
        HttpClientUtil.addRequestInterceptor(interceptor);
        try (HttpSolrClient client = new HttpSolrClient.Builder(args[4]).build()) {
            System.out.println("Solr answered: " + client.query(new SolrQuery("*:*")).getResponse());
        } catch (Exception e) {
            System.out.println("Solr request failed: " + e);
        } finally {
            // HttpClientUtil keeps its interceptors in a static list, so the interceptor is
            // removed before it is closed. Otherwise clients built later would still call it.
            HttpClientUtil.removeRequestInterceptor(interceptor);
            interceptor.close();
        }
    }
}
