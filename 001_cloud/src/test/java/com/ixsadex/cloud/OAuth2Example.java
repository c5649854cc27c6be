package com.ixsadex.cloud;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.HttpClientUtil;
import org.apache.solr.client.solrj.impl.HttpSolrClient;

/**
 * Example, kept out of the jar: fetches an access token, registers the interceptor and sends one
 * request to Solr. Arguments: TOKEN_URL CLIENT_ID CLIENT_SECRET SOLR_URL
 */
public class OAuth2Example {

  public static void main(String[] args) throws Exception {
    OAuth2HttpRequestInterceptor interceptor =
        new OAuth2HttpRequestInterceptorBuilder()
            .withOAuth2Url(args[0])
            .withOAuth2ClientId(args[1])
            .withOAuth2ClientSecret(args[2])
            .build();
    // The first token is fetched here. Requests intercepted while no valid token is held fail with
    // OAuth2Exception.
    interceptor.start();
    HttpClientUtil.addRequestInterceptor(interceptor);
    try (HttpSolrClient client = new HttpSolrClient.Builder(args[3]).build()) {
      System.out.println("Solr answered: " + client.query(new SolrQuery("*:*")).getResponse());
    } catch (Exception e) {
      System.out.println("Solr request failed: " + e);
    } finally {
      // HttpClientUtil keeps its interceptors in a static list that outlives this client. Remove
      // the interceptor before closing it, or clients built later would still call it.
      HttpClientUtil.removeRequestInterceptor(interceptor);
      interceptor.close();
    }
  }
}
