/*
 * Phone registration data with captcha-related fields, editable through getters and setters and
 * passable between Android components as a Parcelable. Gson's SerializedName maps randStr and
 * customTicket to the JSON keys randstr and custom_ticket. writeToParcel and the private Parcel
 * constructor must stay in step, because the nullable Boolean and Long fields are encoded with
 * extra marker bytes that the reader decodes at the same positions.
 */
package norravio.android.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class RegisterPhoneBody implements Parcelable {
    private String phone;
    private String ticket;
    @SerializedName("randstr")
    private String randStr;
    @SerializedName("custom_ticket")
    private String customTicket;
    private Boolean reusable;
    private Long exp;
    private String sig;

    public RegisterPhoneBody() {
    }

    /**
     * Reads in the exact order writeToParcel writes: phone, ticket, randStr, customTicket, reusable
     * byte, exp marker and value, then sig. Any mismatch shifts every later field.
     */
    private RegisterPhoneBody(Parcel in) {
        phone = in.readString();
        ticket = in.readString();
        randStr = in.readString();
        customTicket = in.readString();
        byte tmpReusable = in.readByte();
        // Decodes the three-state byte: 0 gives null, 1 gives true, and 2 or any other value gives
        // false.
        reusable = tmpReusable == 0 ? null : tmpReusable == 1;
        // A 0 marker means no long follows; any other marker means the next long holds exp.
        if (in.readByte() == 0) {
            exp = null;
        } else {
            exp = in.readLong();
        }
        sig = in.readString();
    }

    public static final Creator<RegisterPhoneBody> CREATOR = new Creator<RegisterPhoneBody>() {
        @Override
        public RegisterPhoneBody createFromParcel(Parcel in) {
            return new RegisterPhoneBody(in);
        }

        @Override
        public RegisterPhoneBody[] newArray(int size) {
            return new RegisterPhoneBody[size];
        }
    };

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public String getRandStr() {
        return randStr;
    }

    public void setRandStr(String randStr) {
        this.randStr = randStr;
    }

    public String getCustomTicket() {
        return customTicket;
    }

    public void setCustomTicket(String customTicket) {
        this.customTicket = customTicket;
    }

    public Boolean getReusable() {
        return reusable;
    }

    public void setReusable(Boolean reusable) {
        this.reusable = reusable;
    }

    public Long getExp() {
        return exp;
    }

    public void setExp(Long exp) {
        this.exp = exp;
    }

    public String getSig() {
        return sig;
    }

    public void setSig(String sig) {
        this.sig = sig;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(phone);
        dest.writeString(ticket);
        dest.writeString(randStr);
        dest.writeString(customTicket);
        // Encodes reusable in one byte so that null survives the round trip: null writes 0, true
        // writes 1 and false writes 2. For example, false is written as 2 and reads back as false
        // because 2 is not 1.
        dest.writeByte((byte) (reusable == null ? 0 : reusable ? 1 : 2));
        // Writes a 1 marker before exp only when a value exists, so a null exp takes a single
        // byte.
        if (exp == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(exp);
        }
        dest.writeString(sig);
    }
}
