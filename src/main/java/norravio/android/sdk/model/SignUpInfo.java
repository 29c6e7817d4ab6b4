/*
 * Sign-up details (email, password and nickname) bundled with a captcha result and an email
 * verification result, so that the whole set can be handed between Android components as a
 * Parcelable. The three strings are written first and the two nested Parcelables after them, and
 * the Parcel constructor reads them in that same order. After construction, only the verification
 * result can change, through clearVerifyEmailRsp.
 */
package norravio.android.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SignUpInfo implements Parcelable {
    private String email;
    private String password;
    private String nickname;
    private TencentCaptchaResponse captchaResponse;
    private VerifyEmailResponse verifyEmailResponse;

    public SignUpInfo(String email, String password, String nickname, TencentCaptchaResponse captchaResponse, VerifyEmailResponse verifyEmailResponse) {
        this.email = email;
        this.password = password;
        this.nickname = nickname;
        this.captchaResponse = captchaResponse;
        this.verifyEmailResponse = verifyEmailResponse;
    }

    private SignUpInfo(Parcel in) {
        this.email = in.readString();
        this.password = in.readString();
        this.nickname = in.readString();
        // Each nested object is read with its own class's loader so that the right type's CREATOR
        // is found; a null written by writeParcelable reads back as null.
        this.captchaResponse = in.readParcelable(TencentCaptchaResponse.class.getClassLoader());
        this.verifyEmailResponse = in.readParcelable(VerifyEmailResponse.class.getClassLoader());
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public String getNickname() {
        return nickname;
    }

    public VerifyEmailResponse getVerifyEmailResponse() {
        return verifyEmailResponse;
    }

    public TencentCaptchaResponse getCaptchaResponse() {
        return captchaResponse;
    }

    /**
     * Drops the verification result, so a later writeToParcel stores a null entry in its place.
     */
    public void clearVerifyEmailRsp() {
        verifyEmailResponse = null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.email);
        dest.writeString(this.password);
        dest.writeString(this.nickname);
        dest.writeParcelable(this.captchaResponse, flags);
        dest.writeParcelable(this.verifyEmailResponse, flags);
    }

    public static final Creator<SignUpInfo> CREATOR = new Creator<SignUpInfo>() {
        @Override
        public SignUpInfo createFromParcel(Parcel in) {
            return new SignUpInfo(in);
        }

        @Override
        public SignUpInfo[] newArray(int size) {
            return new SignUpInfo[size];
        }
    };
}
