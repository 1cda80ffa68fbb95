/*
 * Stand-in for the Batch promo-code service: why a code was refused.
 */
package com.batch.android;

public enum FailReason {
    INVALID_CODE
}
