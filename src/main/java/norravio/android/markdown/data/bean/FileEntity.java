/*
 * Describes one local file or directory together with the metadata used when it is synced to a
 * sandbox, and passes all of it between Android components as a Parcelable. Name, absolute path
 * and suffix are derived once from the File at construction. Callers fill in the sync fields
 * (sandboxId, subPath, version and the rest) afterwards. getNetAbsolutePath joins subPath and name
 * into the remote path, and getSandboxName resolves sandboxId against the signed-in user's
 * sandboxes held by UserInfoRepository.
 */
package norravio.android.markdown.data.bean;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.Date;
import java.util.List;

import norravio.android.markdown.R;
import norravio.android.markdown.data.UserInfoRepository;
import norravio.android.sdk.model.Metadata;
import norravio.android.sdk.model.Sandbox;
import norravio.android.sdk.model.UserInfo;
import norravio.android.sdk.util.NorravioUtils;
import norravio.android.sdk.util.SandboxUtils;

/**
 * 文件基本结构
 */
public class FileEntity implements Parcelable {
    public String name;
    public String absolutePath;
    /**
     * Defaults to empty so a name without a dot still yields a non-null suffix.
     */
    public String suffix = "";
    public File file;
    public Date lastOpenTime;
    public String summary;

    /**
     * When false, getNetAbsolutePath returns an empty string without reading subPath.
     */
    public boolean isSynced;

    /**
     * getSandboxName compares this with SandboxUtils.encodeSandboxId of each account sandbox, so
     * it holds the encoded form of the id.
     */
    public String sandboxId;

    public String sandboxMagic;

    public String subPath;

    public String version;

    public String metadataHash;

    public Metadata.AuxInfoBean auxInfo;

    public Uri originUri;


    public FileEntity(String absolutePath) {
        this(new File(absolutePath));
    }

    /**
     * The suffix keeps its dot and starts at the last one: "notes.md" gives ".md", "a.tar.gz"
     * gives ".gz", ".gitignore" gives the whole name, and a name with no dot leaves it empty.
     */
    public FileEntity(File file) {
        this.file = file;
        this.name = file.getName();
        this.absolutePath = file.getAbsolutePath();
        if (name.lastIndexOf(".") >= 0) {
            suffix = name.substring(name.lastIndexOf("."));
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or moving a field in one
     * method but not the other shifts every later value.
     */
    protected FileEntity(Parcel in) {
        name = in.readString();
        absolutePath = in.readString();
        suffix = in.readString();
        file = (File) in.readSerializable();
        lastOpenTime = (Date) in.readSerializable();
        summary = in.readString();
        isSynced = in.readByte() != 0;
        sandboxId = in.readString();
        sandboxMagic = in.readString();
        subPath = in.readString();
        version = in.readString();
        metadataHash = in.readString();
        auxInfo = in.readParcelable(Metadata.AuxInfoBean.class.getClassLoader());
        originUri = in.readParcelable(Uri.class.getClassLoader());
    }

    /**
     * Avoids a doubled separator at the root: subPath "/" with name "a.md" gives "/a.md", while
     * subPath "/docs" gives "/docs/a.md". subPath must be set whenever isSynced is true.
     */
    public String getNetAbsolutePath() {
        if (!isSynced) {
            return "";
        }
        if (subPath.equals(File.separator)) {
            return subPath + name;
        }
        return subPath + File.separator + name;
    }

    /**
     * Queries the file system on each call, so the answer reflects the path now, not at
     * construction.
     */
    public boolean isDirectory() {
        return file.isDirectory();
    }

    public boolean isFile() {
        return file.isFile();
    }

    @Override
    public String toString() {
        return absolutePath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(absolutePath);
        dest.writeString(suffix);
        dest.writeSerializable(file);
        dest.writeSerializable(lastOpenTime);
        dest.writeString(summary);
        dest.writeByte((byte) (isSynced ? 1 : 0));
        dest.writeString(sandboxId);
        dest.writeString(sandboxMagic);
        dest.writeString(subPath);
        dest.writeString(version);
        dest.writeString(metadataHash);
        dest.writeParcelable(auxInfo, flags);
        dest.writeParcelable(originUri, flags);
    }

    public static final Creator<FileEntity> CREATOR = new Creator<FileEntity>() {
        @Override
        public FileEntity createFromParcel(Parcel in) {
            return new FileEntity(in);
        }

        @Override
        public FileEntity[] newArray(int size) {
            return new FileEntity[size];
        }
    };

    /**
     * get sandboxName by sandboxId
     */
    public String getSandboxName() {

        // Stays empty when there is no user info, no sandbox list or no sandbox whose encoded id
        // matches.
        String sandboxName = "";

        // get account info
        UserInfo userInfo = UserInfoRepository.getInstance().getUserInfo();
        if (userInfo == null || userInfo.getSandboxes() == null) {
            return sandboxName;
        }

        List<Sandbox> sandboxList = userInfo.getSandboxes();
        Sandbox sandbox = null;

        // get the sandbox according to sandboxId
        for (int i = 0; i < sandboxList.size(); i++) {
            String currSandboxId = SandboxUtils.encodeSandboxId(sandboxList.get(i).getSandboxId());
            if (currSandboxId.equals(sandboxId)) {
                sandbox = sandboxList.get(i);
                // An empty name is replaced on the Sandbox object taken from the list, using the
                // localized my_norravio string.
                if (sandboxList.get(i).getName().equals("")) {
                    sandboxList.get(i).setName(NorravioUtils.getApp().getString(R.string.my_norravio));
                }
                break;
            }
        }

        if (sandbox == null) {
            return sandboxName;
        }

        sandboxName = sandbox.getName();

        return sandboxName;
    }


}
