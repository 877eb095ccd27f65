/*
 * Stand-in for the MobFox ad SDK's failed-request error, which no registry serves.
 */
package com.mobfox.sdk;

public class RequestException extends Exception {
}
