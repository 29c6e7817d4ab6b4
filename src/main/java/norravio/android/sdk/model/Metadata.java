/*
 * Carries one cloud entry between Android components through a Parcel. writeToParcel and the
 * Parcel constructor must handle the same fields in the same order (path, objectType, size, mtime,
 * version, hash, auxInfo), because a Parcel stores no field names and a mismatch shifts every
 * later read. The nested AuxInfoBean follows the same rule for its two fields. Each class has its
 * own CREATOR, which Android looks up by that field name when it rebuilds objects from a Parcel.
 */
package norravio.android.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A cloud file or folder as the server describes it (mcmd/getMetaData, mcmd/uploadFile).
 * mtime is in seconds; auxInfo is present only while the path is locked.
 */
public class Metadata implements Parcelable {
    private String path;
    private String objectType;
    private long size;
    private long mtime;
    private long version;
    private String hash;
    private AuxInfoBean auxInfo;

    public Metadata() {
    }

    protected Metadata(Parcel in) {
        path = in.readString();
        objectType = in.readString();
        size = in.readLong();
        mtime = in.readLong();
        version = in.readLong();
        hash = in.readString();
        // The class loader lets the nested class be found. When writeParcelable was given null,
        // this read returns null, so an unlocked entry comes back with auxInfo still null.
        auxInfo = in.readParcelable(AuxInfoBean.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        // Neither class writes file descriptors, so 0 is the right content mask.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(objectType);
        dest.writeLong(size);
        dest.writeLong(mtime);
        dest.writeLong(version);
        dest.writeString(hash);
        // The caller's flags are passed on, so the nested bean is written under the same parcel
        // flags as its parent.
        dest.writeParcelable(auxInfo, flags);
    }

    /**
     * newArray only sizes an empty array; createFromParcel does the real work through the Parcel
     * constructor.
     */
    public static final Creator<Metadata> CREATOR = new Creator<Metadata>() {
        @Override
        public Metadata createFromParcel(Parcel in) {
            return new Metadata(in);
        }

        @Override
        public Metadata[] newArray(int size) {
            return new Metadata[size];
        }
    };

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * The value is in seconds, so millisecond APIs need it times 1000: an mtime of 1,000 becomes
     * 1,000,000 ms.
     */
    public long getMtime() {
        return mtime;
    }

    public void setMtime(long mtime) {
        this.mtime = mtime;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public AuxInfoBean getAuxInfo() {
        return auxInfo;
    }

    public void setAuxInfo(AuxInfoBean auxInfo) {
        this.auxInfo = auxInfo;
    }

    /**
     * The lock on a path: the holder's nickname and the stamp of the lock operation.
     */
    public static class AuxInfoBean implements Parcelable {
        private String nickName;
        private long opOrderStamp;

        public AuxInfoBean() {
        }

        /**
         * Reads nickName first and opOrderStamp second, the order writeToParcel below writes them.
         */
        protected AuxInfoBean(Parcel in) {
            nickName = in.readString();
            opOrderStamp = in.readLong();
        }

        public String getNickName() {
            return nickName;
        }

        public void setNickName(String nickName) {
            this.nickName = nickName;
        }

        public long getOpOrderStamp() {
            return opOrderStamp;
        }

        public void setOpOrderStamp(long opOrderStamp) {
            this.opOrderStamp = opOrderStamp;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(nickName);
            dest.writeLong(opOrderStamp);
        }

        public static final Creator<AuxInfoBean> CREATOR = new Creator<AuxInfoBean>() {
            @Override
            public AuxInfoBean createFromParcel(Parcel in) {
                return new AuxInfoBean(in);
            }

            @Override
            public AuxInfoBean[] newArray(int size) {
                return new AuxInfoBean[size];
            }
        };
    }
}
