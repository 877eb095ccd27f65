package com.google.api.services.docs.model;

import com.google.api.client.util.Key;

/**
 * Model definition for MetadataListEntry.
 *
 */
public class MetadataListEntry {

  /** Value of the atom:title element. */
  @Key
  public String title;

  /**
   * Value of the atom:updated element.
   */
  @Key
  public String updated;

  /**
   * Value of the gd:quotaBytesTotal element.
   */
  @Key("gd:quotaBytesTotal")
  public String quotaBytesTotal;

  /**
   * Value of the gd:quotaBytesUsed element.
   */
  @Key("gd:quotaBytesUsed")
  public String quotaBytesUsed;

  /**
   * Value of the docs:quotaBytesUsedInTrash element.
   */
  @Key("docs:quotaBytesUsedInTrash")
  public String quotaBytesUsedInTrash;

}
