package norravio.android.sdk.model

/**
 * Body of mcmd/verifyEmailV2. exp and reusable travel as strings here.
 */
class VerifyEmailBody {
    var email: String? = null
    var custom_ticket: String? = null
    var sig: String? = null
    var exp: String? = null
    var reusable: String? = null
    var ticket: String? = null
    var randstr: String? = null
}
