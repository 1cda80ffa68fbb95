/*
 * Stand-in for the Batch promo-code service: details of a refused code. It carries nothing.
 */
package com.batch.android;

public class CodeErrorInfo {
}
