package norravio.android.sdk.ui.login.passcodeauth

/**
 * EventBus event asking WelcomeActivity to have the two-factor SMS code sent.
 */
class SendPasscodeMsg
