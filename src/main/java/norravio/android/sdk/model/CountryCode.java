/*
 * Immutable pairing of a country name and dialing code that can travel between Android components
 * as a Parcelable. writeToParcel writes country and then code. The private Parcel constructor that
 * CREATOR calls reads them back in that same order.
 */
package norravio.android.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * CountryCode 国家代码获取
 */
public class CountryCode implements Parcelable {
    private final String country;
    private final String code;

    public CountryCode(String country, String code) {
        this.country = country;
        this.code = code;
    }

    private CountryCode(Parcel in) {
        country = in.readString();
        code = in.readString();
    }

    /**
     * Builds a new instance on each call, with a fixed country name and the +86 dialing code.
     */
    public static CountryCode getChinaCode() {
        return new CountryCode("中国", "+86");
    }

    public static final Creator<CountryCode> CREATOR = new Creator<CountryCode>() {
        @Override
        public CountryCode createFromParcel(Parcel in) {
            return new CountryCode(in);
        }

        @Override
        public CountryCode[] newArray(int size) {
            return new CountryCode[size];
        }
    };

    public String getCountry() {
        return country;
    }

    public String getCode() {
        return code;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(country);
        dest.writeString(code);
    }
}
