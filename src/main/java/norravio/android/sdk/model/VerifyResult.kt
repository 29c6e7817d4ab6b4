package norravio.android.sdk.model

/**
 * Answer of the sign-in and sign-up calls: the user name and token (uid on sign-up), or a WeChat
 * unionid still to be bound.
 */
class VerifyResult {
    var userName: String? = null
    var token: String? = null
    var unionid: String? = null
    var uid: String? = null
}
