package norravio.android.sdk.ui.login.passcodeauth

import norravio.android.sdk.ui.base.BasePresenter
import norravio.android.sdk.ui.base.BaseView

/**
 * Pairs the passcode screen (SMS or WeChat two-factor code) with its presenter.
 */
interface PasscodeAuthContract {
    interface View : BaseView<Presenter> {
        fun showTitle(title: String)

        fun showInvalidPasscodeError()
    }

    interface Presenter : BasePresenter {
        fun sendPasscode()

        fun submitPasscode(passcode: String)
    }
}
