package com.lorvevan.gmatesmartplus.msp.dataCollect;

/**
 * One measurement as the data-collection server receives it (the field names are the JSON keys).
 */
public class DataCollectGlucose {
    private int seq;
    private String serialNo;
    private String code;
    private int measureTime;
    private String glucose;
    private String sampleType;
    private String memo;

    public DataCollectGlucose(int seq, String serialNo, String code, int measureTime,
                              String glucose, String sampleType, String memo) {
        this.seq = seq;
        this.serialNo = serialNo;
        this.code = code;
        this.measureTime = measureTime;
        this.glucose = glucose;
        this.sampleType = sampleType;
        this.memo = memo;
    }
}
