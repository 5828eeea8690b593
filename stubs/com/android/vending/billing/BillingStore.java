/*
 * Stand-in for the app store's in-app billing, which cannot be had here. It answers unpaid:
 * no purchase goes through, unless a test's own call to setPaid says otherwise.
 */
package com.android.vending.billing;

public final class BillingStore {

	private static boolean paid = false;

	private BillingStore() {
	}

	/** For tests only: whether the store answers the next purchases as paid. */
	public static void setPaid(boolean value) {
		paid = value;
	}

	/** Asks the store to buy the product; true when it was paid. */
	public static boolean purchase(String sku) {
		return paid;
	}
}
