/*
 * Stores one glucose reading with its date, time, comment, comment image, timestamp and unit;
 * fields are private with getters only, so values are fixed after construction.
 */
package com.lorvevan.gmatesmartplus.com;

public class DBdataClassFixed {

    //Constructor
    public DBdataClassFixed(String Date, String Time, int glc, String commentimage, String comment,long datetime,String unit){
        this.Date = Date;
        this.Time = Time;
        this.glc = glc;
        this.commantimage = commentimage;
        this.commant = comment;
        this.datetime = datetime;
        this.unit = unit;
    }
    /**
     * Sets only glc and datetime; the date, time, comment, comment image and unit getters then
     * return null.
     */
    public DBdataClassFixed(int glc, long datetime){
        this.glc = glc;
        this.datetime = datetime;
    }

    private String Date;
    private String Time;
    private int glc;
    private String commantimage;
    private String commant;
    private long datetime;
    private String unit;

    //getter
    public String getDate() { return this.Date; }
    public String getTime() { return this.Time; }
    public int getglc() { return this.glc; }
    public String getcommantimage() { return this.commantimage; }
    public String getcommant() { return this.commant; }
    public long getdatetime(){return this.datetime;}
    public String getunit(){return this.unit;}


}
