/*
 * Access-control settings made of two integer levels named anonymous and signed, per-user levels
 * and nicknames keyed by string, and a group list. The no-argument constructor sets both levels to
 * PermissionConsts.NONE and leaves the maps and the list null. The full constructor passes both
 * levels through PermissionUtils.checkPermission and stores the collections as given.
 */
package norravio.android.sdk.model;

import java.util.List;
import java.util.Map;

import norravio.android.sdk.consts.PermissionConsts;
import norravio.android.sdk.util.PermissionUtils;

class NSShareACLBean {
    private Integer anonymous;
    private Integer signed;
    private Map<String, Integer> users;
    private Map<String, String> userNicks;
    private List<GroupItemBean> groups;

    NSShareACLBean() {
        this.anonymous = PermissionConsts.NONE;
        this.signed = PermissionConsts.NONE;
    }

    NSShareACLBean(Integer anonymous, Integer signed, Map<String, Integer> users,
                   Map<String, String> userNicks, List<GroupItemBean> groups) {
        this.anonymous = PermissionUtils.checkPermission(anonymous);
        this.signed = PermissionUtils.checkPermission(signed);
        this.users = users;
        this.userNicks = userNicks;
        this.groups = groups;
    }
}
