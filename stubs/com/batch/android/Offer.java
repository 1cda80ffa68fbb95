/*
 * Stand-in for the Batch promo-code service: what a redeemed code unlocks. The stand-in never
 * redeems a code, so no Offer is ever made.
 */
package com.batch.android;

public interface Offer {
}
