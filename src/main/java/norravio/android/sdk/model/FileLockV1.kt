/*
 * Carries a path, a lock-or-unlock flag and an owner-check skip flag.
 */
package norravio.android.sdk.model

data class FileLockV1(
        var path: String,
        var isLock: Boolean, //加锁或者解锁
        var skipOwnerCheckWhenUnlock: Boolean)
