/*
 * Carries a phone and code pair, set in the constructor and exposed through no accessors.
 */
package norravio.android.sdk.model;

public class RegisterPassCodeBody {
    private String phone;
    private String code;

    public RegisterPassCodeBody(String phone, String code) {
        this.phone = phone;
        this.code = code;
    }
}
