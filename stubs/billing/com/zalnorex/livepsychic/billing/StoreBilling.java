package com.zalnorex.livepsychic.billing;

import android.app.Activity;

/**
 * Stand-in for the app store's billing service (stubs/billing). No store can be reached here, so
 * every purchase answers unpaid; only a test's own call to {@link #setNextPurchasePaid} makes the
 * next purchase come back paid, with a purchase token that the backend replacement accepts.
 */
public final class StoreBilling {

    public interface PurchaseListener {
        void onPurchased(String sku, String purchaseToken);

        void onNotPaid(String sku);
    }

    private static boolean nextPurchasePaid;

    private StoreBilling() {
    }

    /** For tests only: the next purchase is answered as paid. */
    public static void setNextPurchasePaid(boolean paid) {
        nextPurchasePaid = paid;
    }

    /** Asks the store to sell the product; the answer arrives on the main thread. */
    public static void purchase(Activity activity, String sku, PurchaseListener listener) {
        boolean paid = nextPurchasePaid;
        nextPurchasePaid = false;
        activity.runOnUiThread(() -> {
            if (paid) {
                listener.onPurchased(sku, "test-purchase-" + sku + "-" + System.nanoTime());
            } else {
                listener.onNotPaid(sku);
            }
        });
    }
}
