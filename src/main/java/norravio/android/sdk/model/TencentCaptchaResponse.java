/*
 * Captcha verification result carried as a Parcelable; Gson's SerializedName maps customTicket to
 * the custom_ticket key. Fields travel in the order exp, reusable, customTicket, sig,
 * needRealCaptcha, and both the Parcel constructor and writeToParcel follow that order. Each
 * boolean travels as one byte, written as 1 or 0 and read as true for any nonzero value.
 */
package norravio.android.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class TencentCaptchaResponse implements Parcelable {
    /**
     * Primitive, so an unset value reads as 0 rather than null, unlike the nullable exp in
     * RegisterPhoneBody.
     */
    private long exp;
    /**
     * Has no setter, like needRealCaptcha; inside this class only the Parcel constructor assigns
     * it.
     */
    private boolean reusable;
    @SerializedName("custom_ticket")
    private String customTicket;
    private String sig;
    private boolean needRealCaptcha;

    public TencentCaptchaResponse() {
    }

    private TencentCaptchaResponse(Parcel in) {
        exp = in.readLong();
        reusable = in.readByte() != 0;
        customTicket = in.readString();
        sig = in.readString();
        needRealCaptcha = in.readByte() != 0;
    }

    public long getExp() {
        return exp;
    }

    public void setExp(long exp) {
        this.exp = exp;
    }

    public boolean isReusable() {
        return reusable;
    }


    public String getCustomTicket() {
        return customTicket;
    }

    public void setCustomTicket(String customTicket) {
        this.customTicket = customTicket;
    }

    public String getSig() {
        return sig;
    }

    public void setSig(String sig) {
        this.sig = sig;
    }

    public boolean isNeedRealCaptcha() {
        return needRealCaptcha;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(exp);
        dest.writeByte((byte) (reusable ? 1 : 0));
        dest.writeString(customTicket);
        dest.writeString(sig);
        dest.writeByte((byte) (needRealCaptcha ? 1 : 0));
    }

    public static final Creator<TencentCaptchaResponse> CREATOR = new Creator<TencentCaptchaResponse>() {
        @Override
        public TencentCaptchaResponse createFromParcel(Parcel in) {
            return new TencentCaptchaResponse(in);
        }

        @Override
        public TencentCaptchaResponse[] newArray(int size) {
            return new TencentCaptchaResponse[size];
        }
    };
}
