package com.ixsadex.cloud;

/**
 * Thrown when an OAuth2 access token can't be fetched from the OAuth2 server, or when a request
 * is intercepted while no valid access token is available.
 */
public class OAuth2Exception extends RuntimeException {

  public OAuth2Exception(String message) {
    super(message);
  }

  /**
   * Use this constructor when another exception caused the failure, so that its stack trace is
   * kept.
   */
  public OAuth2Exception(String message, Throwable cause) {
    super(message, cause);
  }
}
