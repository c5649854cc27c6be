package com.ixsadex.cloud;

/**
 * An Oauth 2 access token together with its expiry time that's relative to System.nanoTime()
 * and thereby immune to NTP clock skew.
 */
public class OAuth2Credentials {
  private final String accessToken;
  private final Long expiryTime;

  /**
   * @param accessToken The access token
   * @param expiryTime The time relative to System.nanoTime() at which the token expires
   */
  public OAuth2Credentials(String accessToken, Long expiryTime) {
    this.accessToken = accessToken;
    this.expiryTime = expiryTime;
  }

  /**
   * Compares against this JVM's System.nanoTime(), so a stored expiry has no meaning in another
   * process. expiryTime must be non-null because it is unboxed here.
   */
  public boolean isValid() {
    return System.nanoTime() < expiryTime;
  }

  public String getAccessToken() {
    return accessToken;
  }

  /**
   * @return The time relative to System.nanoTime() at which the token expires
   */
  public Long getExpiryTime() {
    return expiryTime;
  }
}
