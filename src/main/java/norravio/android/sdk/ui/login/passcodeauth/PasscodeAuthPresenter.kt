package norravio.android.sdk.ui.login.passcodeauth

import norravio.android.sdk.util.Validator

import org.greenrobot.eventbus.EventBus

/**
 * Binds itself to the view on construction; the host hears the results as SendPasscodeMsg and
 * PasscodeMsg on the default EventBus.
 */
class PasscodeAuthPresenter(private val mView: PasscodeAuthContract.View, private val mTitle: String) :
        PasscodeAuthContract.Presenter {

    init {
        mView.setPresenter(this)
    }

    override fun subscribe() {
        mView.showTitle(mTitle)
    }

    override fun unsubscribe() {}

    override fun sendPasscode() {
        EventBus.getDefault().post(SendPasscodeMsg())
    }

    override fun submitPasscode(passcode: String) {
        if (!Validator.isPasscode(passcode)) {
            mView.showInvalidPasscodeError()
            return
        }
        EventBus.getDefault().post(PasscodeMsg(passcode))
    }
}
