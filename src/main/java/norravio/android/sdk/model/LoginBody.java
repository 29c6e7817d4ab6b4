package norravio.android.sdk.model;

import com.google.gson.annotations.SerializedName;

/**
 * Body of mcmd/loginV2. Fields left null are omitted by Gson. The captcha proof is either a
 * Tencent ticket/randstr pair or a server custom ticket (custom_ticket, exp, sig, reusable).
 */
public class LoginBody {
    private String userName;
    private String password;
    private String passcode;
    @SerializedName("custom_ticket")
    private String customTicket;
    private Long exp;
    private String sig;
    private Boolean reusable;
    private String ticket;
    @SerializedName("randstr")
    private String randStr;

    public LoginBody(String userName, String password, String passcode, String customTicket, Long exp,
                     String sig, Boolean reusable, String ticket, String randStr) {
        this.userName = userName;
        this.password = password;
        this.passcode = passcode;
        this.customTicket = customTicket;
        this.exp = exp;
        this.sig = sig;
        this.reusable = reusable;
        this.ticket = ticket;
        this.randStr = randStr;
    }
}
