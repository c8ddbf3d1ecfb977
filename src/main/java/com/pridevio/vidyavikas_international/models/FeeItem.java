/*
 * Holds the fields of one fee, each kept as the string the server sends. FeeListAdapter reads them
 * to draw a row and passes balance and fee_dts_id on when Pay is tapped.
 */
package com.pridevio.vidyavikas_international.models;

/** One fee of a student's academic year, as the fee list shows it. */
public class FeeItem {
    /**
     * Passed as the last argument to initiatePayment when this fee's Pay button is tapped.
     */
    private String fee_dts_id;
    private String title;
    private String date;
    /**
     * "Yes" lets FeeListAdapter show Pay on a due row; any other value, null included, hides it.
     */
    private String gateway_status;
    private String total_amt;
    private String status;
    /**
     * The amount still owed, as text; FeeListAdapter offers this amount, not total_amt, for
     * payment.
     */
    private String balance;

    public String getFee_dts_id() {
        return fee_dts_id;
    }

    public void setFee_dts_id(String fee_dts_id) {
        this.fee_dts_id = fee_dts_id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getGateway_status() {
        return gateway_status;
    }

    public void setGateway_status(String gateway_status) {
        this.gateway_status = gateway_status;
    }

    public String getTotal_amt() {
        return total_amt;
    }

    public void setTotal_amt(String total_amt) {
        this.total_amt = total_amt;
    }

    /** "1" when the fee is paid, "2" when a balance is due. */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }
}
