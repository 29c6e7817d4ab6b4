package norravio.android.sdk.model

/**
 * Answer of cmd/getFallbackCaptchaV1; its fields go into VerifyEmailBody as strings.
 */
class CaptchaResponse {
    var custom_ticket: String? = null
    var exp: String? = null
    var sig: String? = null
    var reusable: String? = null
}
