package com.google.api.services.docs.model;

/**
 * Base model for the Documents List feeds.
 *
 */
public class Feed {
}
