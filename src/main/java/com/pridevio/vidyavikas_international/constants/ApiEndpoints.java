/*
 * Script paths on the fee server, given relative: callers append one to AppConfig's base URL,
 * which ends in "/".
 */
package com.pridevio.vidyavikas_international.constants;

public final class ApiEndpoints {
    public static final String PAYMENT_REQUEST = "payment-request.php";
    public static final String PAYMENT_VERIFICATION = "payment-verification.php";
    public static final String FEE_HISTORY = "get-fee-history.php";
    public static final String FEE_RECEIPT = "get-fee-receipt.php";

    private ApiEndpoints() {
    }
}
