/*
 * Is the view half of the passcode contract. A presenter binds itself through setPresenter, both
 * buttons forward to it, and onResume calls subscribe so that the presenter pushes the title back
 * through showTitle. showTitle also keeps the title, which onSaveInstanceState stores so that a
 * recreated fragment can build a new presenter. Every presenter call is null-safe, so a tap before
 * binding does nothing.
 */
package norravio.android.sdk.ui.login.passcodeauth

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.bytedance.applog.tracker.Tracker

import norravio.android.sdk.R

/**
 * Passcode entry for SMS and WeChat two-factor sign-in. The title names where the code was sent.
 */
class PasscodeFragment : Fragment(), PasscodeAuthContract.View {

    /**
     * Set only through setPresenter, which PasscodeAuthPresenter's constructor calls, so it stays
     * null until such a presenter exists.
     */
    private var mPresenter: PasscodeAuthContract.Presenter? = null
    /**
     * Filled by showTitle. If state is saved before the presenter has subscribed, this is null and
     * no presenter is rebuilt on recreation.
     */
    private var mTitle: String? = null

    override fun setPresenter(presenter: PasscodeAuthContract.Presenter) {
        mPresenter = presenter
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.ns_fragment_passcode, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // After recreation nobody binds a presenter, so one is rebuilt with the saved title.
        val savedTitle = savedInstanceState?.getString(KEY_TITLE)
        // A presenter bound before this point is kept, and without a saved title there is nothing
        // to rebuild from.
        if (mPresenter == null && savedTitle != null) {
            // The result is not kept here because the constructor itself calls setPresenter, which
            // fills mPresenter.
            PasscodeAuthPresenter(this, savedTitle)
        }
        view.findViewById<View>(R.id.btn_passcode_send).setOnClickListener {
            Tracker.onClick(it)
            mPresenter?.sendPasscode()
        }
        view.findViewById<View>(R.id.btn_passcode_submit).setOnClickListener {
            Tracker.onClick(it)
            // The text is read at tap time. The presenter checks it and calls
            // showInvalidPasscodeError when it fails.
            mPresenter?.submitPasscode(view.findViewById<EditText>(R.id.et_passcode).text.toString())
        }
    }

    override fun onResume() {
        Tracker.onResume(this)
        super.onResume()
        // subscribe runs after super.onResume, when the view exists, so showTitle can reach the
        // title TextView.
        mPresenter?.subscribe()
    }

    override fun onPause() {
        Tracker.onPause(this)
        super.onPause()
        mPresenter?.unsubscribe()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_TITLE, mTitle)
    }

    override fun showTitle(title: String) {
        mTitle = title
        // Outside the view's lifetime view is null and only mTitle is updated; the next subscribe
        // sets the text again.
        view?.findViewById<TextView>(R.id.tv_passcode_title)?.text = title
    }

    override fun showInvalidPasscodeError() {
        Toast.makeText(requireContext(), R.string.verifyphone_invaild_passcode_message, Toast.LENGTH_SHORT).show()
    }

    companion object {
        private const val KEY_TITLE = "key.TITLE"
    }
}
