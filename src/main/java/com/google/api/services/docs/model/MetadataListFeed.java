package com.google.api.services.docs.model;

import com.google.api.client.util.Key;

import java.util.ArrayList;
import java.util.List;

/**
 * Model describing a list of MetadataListEntry objects.
 *
 */
public class MetadataListFeed extends Feed {

  /** Contained entries. */
  @Key("entry")
  public List<MetadataListEntry> docs = new ArrayList<MetadataListEntry>();

}
