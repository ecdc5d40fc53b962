package com.tormerio.iap;

import java.util.List;

public class HSIAPManager {

    /**
     * Sent with a purchase: its toString() goes into the developer payload under purchase_type and
     * to the verify server as type.
     */
    public enum HSIAPPurchaseType {
        /**
         * Purchase reads these names back with valueOf, so renaming a constant makes older
         * payloads fail to parse.
         */
        NORMAL,
        GIFT
    }

    public interface HSQueryOwnedProductListener {
        void onQuerySucceeded(List<String> productIDs);

        void onQueryFailed(int errorCode);
    }
}
