/*
 * Builds the feed URLs from a root taken from the docs.root.url system property, falling back to
 * the public Documents List root.
 */
package com.google.api.services.docs;

import com.google.api.client.googleapis.GoogleUrl;

/**
 * URL of a Documents List feed. The root comes from the setting {@code docs.root.url}.
 *
 */
public class DocsUrl extends GoogleUrl {

  /**
   * The property is read once, when the class loads, so it must be set before DocsUrl is first
   * used, and later changes are ignored.
   */
  public static final String ROOT_URL =
      System.getProperty("docs.root.url", "https://docs.google.com/feeds");

  public DocsUrl(String encodedUrl) {
    super(encodedUrl);
  }

  /** URL of the signed-in user's metadata entry, which carries the quota. */
  public static DocsUrl forDefaultMetadata() {
    return new DocsUrl(ROOT_URL + "/metadata/default");
  }
}
