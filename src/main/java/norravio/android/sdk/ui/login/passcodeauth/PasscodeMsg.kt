package norravio.android.sdk.ui.login.passcodeauth

/**
 * EventBus event carrying the two-factor passcode the user typed; WelcomeActivity retries the
 * sign-in with it.
 */
class PasscodeMsg(val passcode: String)
