/*
 * Fetches the signed-in user's metadata entry from the Documents List feed and parses its Atom
 * reply into MetadataListEntry. Each call builds a GET from the shared request factory and sets
 * GData version 3 and the stored application name on fresh headers. The namespace dictionary maps
 * the prefixes in the reply.
 */
package com.google.api.services.docs;

import com.google.api.client.googleapis.GoogleHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.xml.atom.AtomParser;
import com.google.api.client.xml.XmlNamespaceDictionary;
import com.google.api.client.xml.atom.Atom;
import com.google.api.services.docs.model.MetadataListEntry;

import java.io.IOException;

/**
 * Client for the Documents List feeds, version 3. The request factory carries the authorization.
 *
 */
public class DocsClient {

  /**
   * The default namespace is Atom, and the feed writes its quota elements under gd and docs, so
   * parsing needs these prefixes bound to the same URIs.
   */
  static final XmlNamespaceDictionary DICTIONARY = new XmlNamespaceDictionary()
      .set("", Atom.ATOM_NAMESPACE)
      .set("gd", "http://schemas.google.com/g/2005")
      .set("docs", "http://schemas.google.com/docs/2007");

  private final HttpRequestFactory requestFactory;

  private String applicationName;

  public DocsClient(HttpRequestFactory requestFactory) {
    this.requestFactory = requestFactory;
  }

  public void setApplicationName(String applicationName) {
    this.applicationName = applicationName;
  }

  /** A refused request throws HttpResponseException. */
  public MetadataListEntry executeGetMetadataListEntry(DocsUrl url) throws IOException {
    HttpRequest request = requestFactory.buildGetRequest(url);
    GoogleHeaders headers = new GoogleHeaders();
    headers.setApplicationName(applicationName);
    // The headers object is new on every call, so the version and the application name are set
    // again each time.
    headers.setGDataVersion("3");
    request.setHeaders(headers);
    request.addParser(new AtomParser(DICTIONARY));
    // The AtomParser added above is what lets parseAs map the Atom body onto the entry's fields.
    return request.execute().parseAs(MetadataListEntry.class);
  }
}
