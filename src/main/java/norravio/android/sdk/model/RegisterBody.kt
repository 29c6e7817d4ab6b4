package norravio.android.sdk.model

import com.google.gson.annotations.SerializedName

/**
 * Body of /mcmd/signupV2: the account, then either the checked phone and its code or a captcha
 * proof. Unset fields are omitted.
 */
class RegisterBody {
    var userName: String? = null
    var password: String? = null
    var nickName: String? = null
    var phone: String? = null
    var signUpPhoneCode: String? = null
    var ticket: String? = null
    @SerializedName("randstr")
    var randStr: String? = null
    @SerializedName("custom_ticket")
    var customTicket: String? = null
    var reusable: Boolean? = null
    var exp: Long? = null
    var sig: String? = null
}
