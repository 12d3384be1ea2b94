package com.lorvevan.gmatesmartplus.com;

/**
 * Compares dotted version names ("2.4.0") part by part as numbers.
 */
public class VersionChecker {

    /**
     * @return 1 when the installed version is the required one or newer, 0 when it is older.
     */
    public static int isOldVer(String required, String installed) {
        String[] req = required.trim().split("\\.");
        String[] ins = installed.trim().split("\\.");
        int n = Math.max(req.length, ins.length);
        for (int i = 0; i < n; i++) {
            int r = i < req.length ? leadingNumber(req[i]) : 0;
            int v = i < ins.length ? leadingNumber(ins[i]) : 0;
            if (v != r) {
                return v > r ? 1 : 0;
            }
        }
        return 1;
    }

    // The number a part starts with: "0-beta" gives 0, "12b" gives 12, "" gives 0.
    private static int leadingNumber(String part) {
        int end = 0;
        while (end < part.length() && end < 9 && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Integer.parseInt(part.substring(0, end));
    }
}
