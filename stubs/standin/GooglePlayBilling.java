package standin;

import android.content.Context;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.UUID;

/**
 * Stand-in for Google Play billing (a billing service, not rebuilt here). A purchase is unpaid
 * unless a test's own call to payNextPurchase() lets the next one through; a paid purchase
 * answers {purchase data with an orderId, signature}.
 */
public final class GooglePlayBilling {
    private static boolean payNext;

    /** For a test only: the next purchase is paid. */
    public static synchronized void payNextPurchase() {
        payNext = true;
    }

    /**
     * Buys sku for the given order; null when unpaid.
     */
    public static synchronized String[] purchase(Context context, String sku, String developerPayload) {
        if (!payNext) {
            return null;
        }
        payNext = false;
        try {
            String data = new JSONObject().put("orderId", "GPA." + UUID.randomUUID())
                    .put("packageName", context.getPackageName()).put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis()).put("developerPayload", developerPayload)
                    .put("purchaseToken", UUID.randomUUID().toString()).toString();
            // Only a base64 SHA-256 digest of the data; Google Play signs purchase data with RSA,
            // checkable with the app's public key.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes("UTF-8"));
            return new String[]{data, Base64.encodeToString(digest, Base64.NO_WRAP)};
        } catch (JSONException | java.io.IOException | java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
