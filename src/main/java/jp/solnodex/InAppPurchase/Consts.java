package jp.solnodex.InAppPurchase;

/**
 * The codes that Google Play's in-app billing service sends, in the order of their numbers.
 */
public class Consts {

    /** The response codes of a billing request (0 to 6). */
    public enum ResponseCode {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR;

        /** A number outside the list is an error. */
        public static ResponseCode valueOf(int index) {
            return at(values(), index, RESULT_ERROR);
        }
    }

    /** The state of an order (0 to 2). */
    public enum PurchaseState {
        PURCHASED,
        CANCELED,
        REFUNDED;

        /** A number outside the list counts as cancelled. */
        public static PurchaseState valueOf(int index) {
            return at(values(), index, CANCELED);
        }
    }

    private static <T> T at(T[] values, int index, T outside) {
        return index < 0 || index >= values.length ? outside : values[index];
    }
}
