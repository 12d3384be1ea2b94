/*
 * Holds shared string constants: server and store base addresses, the content provider authorities
 * and package names of two related apps, a table name with its column keys, and two content URIs
 * built from these constants.
 */
package com.lorvevan.gmatesmartplus.util;

import android.net.Uri;

public class StringUtils {

    /**
     * None of these base addresses carries a trailing slash.
     */
    public static final String DEV_SERVER_URL = "http://192.168.10.101";
    public static final String TEST_SERVER_URL = "https://test.server.example";
    public static final String PATH_GET = "/AUTH_GET";

    public static final String KR_STORE_URL = "http://kr-store.example";
    public static final String MX_STORE_URL = "http://latam-store.example";

    /**
     * Authorities and package names pair up by prefix: SMART_ with the smart app and ON_ with the
     * on app.
     */
    public static final String SMART_AUTHORITY = "com.lorvevan.gmatesmart.contentprovider";
    public static final String ON_AUTHORITY = "com.lorvevan.gmateon.contentprovider";

    public static final String SMART_APP_PACKAGE = "com.lorvevan.gmatesmart";
    public static final String ON_APP_PACKAGE = "com.lorvevan.gmateon";

    public static final String TABLENAME = "glcTable";
    public static final String TEMPVALUE = "tempvalue";
    public static final String SERIALNUM = "serialNum";
    public static final String FWVER = "fwver";

    public static final String GLC = "glc";
    public static final String ADVALUE = "advalue";
    public static final String UNIT = "unit";
    public static final String DATE = "date";
    public static final String TIME = "time";
    public static final String DATETIME = "dateTime";
    public static final String COMMANT = "commant";
    public static final String COMMANTIMAGE = "commantImage";

    /**
     * Each URI joins the content scheme, an authority and PATH_GET. No slash is added between them
     * because PATH_GET already begins with one.
     */
    public static final Uri SMART_CONTENT_URI = Uri.parse("content://" + SMART_AUTHORITY +  PATH_GET);
    public static final Uri ON_CONTENT_URI = Uri.parse("content://" + ON_AUTHORITY + PATH_GET);
}
