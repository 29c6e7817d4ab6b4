/*
 * Exposes the account's figures through getters only, so nothing in this class changes them after
 * the object is filled. Sizes and rates are plain byte counts, and the two time fields are
 * durations from now, not timestamps. The sandbox list is the only field with a null guard.
 */
package norravio.android.sdk.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The account as cmd/getUserInfoV2 reports it. Sizes and rates are bytes; the two "left" times
 * are milliseconds from now.
 */
public class UserInfo {
    private String nickName;
    private boolean isPaidUser;
    private boolean isInTeam;
    private long usedStorageSize;
    private long totalStorageSize;
    /**
     * Milliseconds remaining, not a date: 86,400,000 means one day is left.
     */
    private long accountExpireLeftTime;
    private long usedUpRate;
    private long freeUpRate;
    private long usedDownRate;
    private long freeDownRate;
    private long rateResetLeftMills;
    /**
     * Starts empty, and getSandboxes turns a null field into a new empty list that is not stored
     * back, so callers can always loop over the result.
     */
    private List<Sandbox> sandboxes = new ArrayList<>();

    public String getNickName() {
        return nickName;
    }

    public boolean isIsPaidUser() {
        return isPaidUser;
    }

    public boolean isIsInTeam() {
        return isInTeam;
    }

    public long getUsedStorageSize() {
        return usedStorageSize;
    }

    public long getTotalStorageSize() {
        return totalStorageSize;
    }

    public long getAccountExpireLeftTime() {
        return accountExpireLeftTime;
    }

    public long getUsedUpRate() {
        return usedUpRate;
    }

    public long getFreeUpRate() {
        return freeUpRate;
    }

    public long getUsedDownRate() {
        return usedDownRate;
    }

    public long getFreeDownRate() {
        return freeDownRate;
    }

    public long getRateResetLeftMills() {
        return rateResetLeftMills;
    }

    public List<Sandbox> getSandboxes() {
        return sandboxes == null ? new ArrayList<Sandbox>() : sandboxes;
    }
}
