/*
 * Stand-in for the real cloud server, which can't be had (see NorravioStubServer).
 * This file is the stand-in's state: users, sign-in tokens, sandboxes with their folders, file
 * versions and locks, pending SMS codes. It is kept as JSON (state.json) in the data folder; file
 * contents live beside it in blobs/, named by their SHA-256.
 */
package norraviostub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class StubState {

    /** Settings read from the data file's "config". */
    static final class Config {
        /** Entries per page of a folder listing (mcmd/getMetaData?list=true). */
        int pageSize = 50;
        /** Whether sign-up must verify a phone by SMS (VerifyEmailResponse.needPhone). */
        boolean signupNeedsPhone = true;
        /** Whether the sign-up captcha answer asks for a real captcha. */
        boolean signupNeedsRealCaptcha = false;
        /** Wrong passwords after which the login captcha asks for a real captcha. */
        int loginFailuresBeforeCaptcha = 3;
        /** Phones refused at sign-up with IllegalArgument / ENUM_PHONE_ON_BLACKLIST. */
        List<String> phoneBlacklist = new ArrayList<>();
        /** Quotas of a user created by sign-up (bytes). */
        long newUserStorageQuota = 1L << 30;
        long newUserUpQuota = 1L << 30;
        long newUserDownQuota = 3L << 30;
    }

    static final class User {
        String userName;
        String password;
        String nickName;
        String uid;
        boolean paid;
        boolean inTeam;
        boolean disabled;
        /** "none", "authenticator", "sms" or "wechat". */
        String twoFactor = "none";
        /** The fixed code of an "authenticator" account (documented in the data file). */
        String authenticatorCode;
        /** Phone of an "sms" account, e.g. "+8613800000004". */
        String phone;
        long storageQuota;
        long upQuota;
        long downQuota;
        long usedUp;
        long usedDown;
        /** ms; traffic counters restart then. */
        long rateResetAt;
        /** ms; 0 for free accounts. */
        long accountExpireAt;
        int failedLogins;
    }

    static final class Version {
        long version;
        String hash;
        long size;
        /** seconds */
        long mtime;
    }

    static final class FileRec {
        List<Version> versions = new ArrayList<>();

        Version latest() {
            return versions.get(versions.size() - 1);
        }
    }

    static final class LockRec {
        String userName;
        String machineName;
        long opOrderStamp;
    }

    static final class SandboxRec {
        long sandboxId;
        long magic;
        String name;
        String owner;
        /** The owner's own library: shown to him with an empty name and isDefault. */
        boolean ownerDefault;
        /** userName -> permission id (0..6) for members other than the owner. */
        Map<String, Integer> members = new LinkedHashMap<>();
        /** userName -> (path -> permission id), overriding the member permission below that path. */
        Map<String, Map<String, Integer>> pathPerms = new LinkedHashMap<>();
        /** folder path -> mtime (s); "/" is always there. */
        TreeMap<String, Long> dirs = new TreeMap<>();
        TreeMap<String, FileRec> files = new TreeMap<>();
        Map<String, LockRec> locks = new HashMap<>();
    }

    Config config = new Config();
    String secret;
    long nextStamp = 1000;
    long nextSandboxId = 5001;
    long nextUid = 100001;
    /** lower-case user name -> user */
    Map<String, User> users = new LinkedHashMap<>();
    Map<Long, SandboxRec> sandboxes = new LinkedHashMap<>();
    /** token -> lower-case user name */
    Map<String, String> tokens = new HashMap<>();
    /** single-use captcha tickets already spent -> their expiry (ms) */
    Map<String, Long> usedTickets = new HashMap<>();
    /** "signup:<phone>", "sms:<user>", "wechat:<user>" -> the code last sent */
    Map<String, String> codes = new HashMap<>();
    /** same keys -> how many codes were sent since the last success */
    Map<String, Integer> codeSends = new HashMap<>();
    /** phone -> the code it was verified with (sign-up) */
    Map<String, String> verifiedPhones = new HashMap<>();
}
