/*
 * Activation payload exposed as public final fields, all filled once in the constructor; TS is the
 * current time in milliseconds as a decimal string.
 */
package norravio.android.sdk.model;

import norravio.android.sdk.util.StringUtils;

public class OceanEngineActivateBody {
    public final int OS = 0;
    public final String OAID;
    public final String OAID_MD5;
    public final String IP;
    public final String TS;
    public final String MODEL;

    public OceanEngineActivateBody(String oaid, String ip, String model) {
        OAID = StringUtils.isEmpty(oaid) ? "" : oaid;
        // Hashes the original oaid argument, not the empty-string substitute stored in OAID.
        OAID_MD5 = StringUtils.md5(oaid);
        IP = ip;
        MODEL = model;
        TS = String.valueOf(System.currentTimeMillis());
    }
}
