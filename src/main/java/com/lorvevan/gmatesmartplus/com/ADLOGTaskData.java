/*
 * Holds one meter test record and orders records by test time, newest first.
 */
package com.lorvevan.gmatesmartplus.com;

import android.support.annotation.NonNull;

public class ADLOGTaskData implements Comparable<ADLOGTaskData>{
    public String sFWVersion;
    public String sLOTInfo;
    public String sSerialNo;
    public String sCode;
    public String sTemperature;
    public long lTestTime;
    public int nLogResult;
    public int nGlcResult;

    public ADLOGTaskData()
    {
        initADLogTaskData();
    }

    /**
     * Resets each field to an empty string or zero, so a new record has no null fields.
     */
    public void initADLogTaskData(){
        sFWVersion = "";
        sLOTInfo = "";
        sSerialNo = "";
        sCode = "";
        sTemperature = "";
        lTestTime = 0;
        nLogResult = 0;
        nGlcResult = 0;
    }
    /**
     * The order is reversed: lTestTime 200 compares below 100, so a sort puts 200 first.
     */
    @Override
    public int compareTo(@NonNull ADLOGTaskData date) {
        if (lTestTime < date.lTestTime)
            return 1;
        else if (lTestTime > date.lTestTime)
            return -1;
        return  0;
    }
}
