package com.lorvevan.gmatesmartplus.msp.dataCollect;

/**
 * The body of one send to the data-collection server: the account it is filed under and the
 * measurement.
 */
public class DataCollectResultParams {
    private String account;
    private DataCollectGlucose glucose;

    public DataCollectResultParams(String account, DataCollectGlucose glucose) {
        this.account = account;
        this.glucose = glucose;
    }
}
