/*
 * Request data for creating a sandbox, built through chained constructors that fill in defaults.
 * The shorter forms pass false for the photo flag, a null description and a new NSShareACLBean
 * whose anonymous and signed levels are PermissionConsts.NONE. Every value except desc is routed
 * through Preconditions.checkNotNull.
 */
package norravio.android.sdk.model;

import norravio.android.sdk.util.Preconditions;

public class CreateSandboxInfo {
    private String name;
    private String desc;
    private NSShareACLBean acl;
    private Boolean isPhotoBucket;
    private Boolean doNotSync;

    public CreateSandboxInfo(String name, Boolean doNotSync) {
        this(name, false, doNotSync);
    }

    public CreateSandboxInfo(String name, Boolean isPhotoStore, Boolean doNotSync) {
        this(name, null, new NSShareACLBean(), isPhotoStore, doNotSync);
    }

    public CreateSandboxInfo(String name, String desc, NSShareACLBean aclBean, Boolean isPhotoBucket,
                             Boolean doNotSync) {
        this.name = Preconditions.checkNotNull(name);
        this.desc = desc;
        this.acl = Preconditions.checkNotNull(aclBean);
        this.isPhotoBucket = Preconditions.checkNotNull(isPhotoBucket);
        this.doNotSync = Preconditions.checkNotNull(doNotSync);
    }
}
