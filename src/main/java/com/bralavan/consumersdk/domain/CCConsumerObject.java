package com.bralavan.consumersdk.domain;

/**
 * Base type of the objects the SDK exchanges with the API; HttpClient parses responses into its
 * subclasses.
 */
public abstract class CCConsumerObject {
}
