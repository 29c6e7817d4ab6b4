/*
 * Describes one library and the permissions the user holds in it, and travels between components
 * as a Parcelable. The Parcel constructor reads the fields in exactly the order writeToParcel
 * writes them. The path list goes as a typed list of PathPermsBean, and isDefault goes as one
 * byte. pathPerms starts as an empty list, and getPathPerms also gives back an empty list when the
 * field is null, so callers can iterate without a null check.
 */
package norravio.android.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A cloud library as seen by the signed-in user. An empty name is the user's own library.
 * permission and pathPerms hold PermissionUtils.Permission ids.
 */
public class Sandbox implements Parcelable {
    private long sandboxId;
    private long magic;
    private String name;
    private long usedSpace;
    private int permission;
    /**
     * Starts empty, but anything that fills the object can still leave it null, which getPathPerms
     * guards against.
     */
    private List<PathPermsBean> pathPerms = new ArrayList<>();
    private boolean isDefault;

    public Sandbox() {
    }

    protected Sandbox(Parcel in) {
        sandboxId = in.readLong();
        magic = in.readLong();
        name = in.readString();
        usedSpace = in.readLong();
        permission = in.readInt();
        // This must pair with writeTypedList below. createTypedArrayList rebuilds each element
        // with PathPermsBean.CREATOR, and a list written as null comes back as null.
        pathPerms = in.createTypedArrayList(PathPermsBean.CREATOR);
        // The flag is stored as a byte: 1 for true and 0 for false, and any non-zero byte read
        // back counts as true.
        isDefault = in.readByte() != 0;
    }

    public long getSandboxId() {
        return sandboxId;
    }

    public void setSandboxId(long sandboxId) {
        this.sandboxId = sandboxId;
    }

    public long getMagic() {
        return magic;
    }

    public void setMagic(long magic) {
        this.magic = magic;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getUsedSpace() {
        return usedSpace;
    }

    public int getPermission() {
        return permission;
    }

    public List<PathPermsBean> getPathPerms() {
        // On a null field the fresh empty list is not stored, so additions to it never reach the
        // object. Otherwise the stored list itself is returned, and changes to it do reach the
        // object.
        return pathPerms == null ? new ArrayList<PathPermsBean>() : pathPerms;
    }

    public boolean isIsDefault() {
        return isDefault;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(sandboxId);
        dest.writeLong(magic);
        dest.writeString(name);
        dest.writeLong(usedSpace);
        dest.writeInt(permission);
        // A null pathPerms is written as a null marker, which the Parcel constructor reads back as
        // null rather than an empty list.
        dest.writeTypedList(pathPerms);
        dest.writeByte((byte) (isDefault ? 1 : 0));
    }

    public static final Creator<Sandbox> CREATOR = new Creator<Sandbox>() {
        @Override
        public Sandbox createFromParcel(Parcel in) {
            return new Sandbox(in);
        }

        @Override
        public Sandbox[] newArray(int size) {
            return new Sandbox[size];
        }
    };

    /**
     * A permission that applies to one path of the sandbox instead of the sandbox-wide one.
     */
    public static class PathPermsBean implements Parcelable {
        private String path;
        private int permission;

        public PathPermsBean() {
        }

        /**
         * Reads path and then permission, the order writeToParcel below writes them.
         */
        protected PathPermsBean(Parcel in) {
            path = in.readString();
            permission = in.readInt();
        }

        public String getPath() {
            return path;
        }

        public int getPermission() {
            return permission;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(path);
            dest.writeInt(permission);
        }

        public static final Creator<PathPermsBean> CREATOR = new Creator<PathPermsBean>() {
            @Override
            public PathPermsBean createFromParcel(Parcel in) {
                return new PathPermsBean(in);
            }

            @Override
            public PathPermsBean[] newArray(int size) {
                return new PathPermsBean[size];
            }
        };
    }
}
