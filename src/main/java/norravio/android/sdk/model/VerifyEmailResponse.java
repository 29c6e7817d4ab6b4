/*
 * Email verification result with two flags and a ticket, passable as a Parcelable. Its only
 * constructor is private and reads from a Parcel, so outside code cannot call new and gets
 * instances through CREATOR. The setters can change the fields afterwards.
 */
package norravio.android.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

public class VerifyEmailResponse implements Parcelable {
    private boolean isNotReg;
    private boolean needPhone;
    private String ticket;

    private VerifyEmailResponse(Parcel in) {
        // Each flag travels as one byte, written as 1 or 0 and read as true for any nonzero value.
        // The read order isNotReg, needPhone, ticket must match writeToParcel.
        isNotReg = in.readByte() != 0;
        needPhone = in.readByte() != 0;
        ticket = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (isNotReg ? 1 : 0));
        dest.writeByte((byte) (needPhone ? 1 : 0));
        dest.writeString(ticket);
    }

    public static final Creator<VerifyEmailResponse> CREATOR = new Creator<VerifyEmailResponse>() {
        @Override
        public VerifyEmailResponse createFromParcel(Parcel in) {
            return new VerifyEmailResponse(in);
        }

        @Override
        public VerifyEmailResponse[] newArray(int size) {
            return new VerifyEmailResponse[size];
        }
    };

    public boolean isNotReg() {
        return isNotReg;
    }

    public void setNotReg(boolean notReg) {
        isNotReg = notReg;
    }

    public boolean isNeedPhone() {
        return needPhone;
    }

    public void setNeedPhone(boolean needPhone) {
        this.needPhone = needPhone;
    }

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }
}
