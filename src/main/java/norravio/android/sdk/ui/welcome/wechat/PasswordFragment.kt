/*
 * Shows a form with one password field and hands the typed text to its host when submit is tapped.
 * The host Context is bound as OnPasswordListener during attach and unbound on detach, so
 * callbacks only reach a currently attached host. Every lifecycle and visibility override reports
 * to Tracker first and then defers to the superclass.
 */
package norravio.android.sdk.ui.welcome.wechat

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import androidx.fragment.app.Fragment

import com.bytedance.applog.tracker.Tracker

import norravio.android.sdk.R

class PasswordFragment : Fragment() {

    private var mOnPasswordListener: OnPasswordListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host lacking OnPasswordListener makes attach throw ClassCastException, so the fragment
        // cannot be shown there.
        if (context is OnPasswordListener) {
            mOnPasswordListener = context
        } else {
            throw ClassCastException()
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Dropping the host here lets the null-safe call below skip a click that arrives after
        // detach.
        mOnPasswordListener = null
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.ns_fragment_wechat_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.btn_wechat_password_submit)
            .setOnClickListener {
                Tracker.onClick(it)
                mOnPasswordListener?.run {
                    // The text is read when the button is tapped and sent unmodified; an empty
                    // field yields an empty string.
                    onPassword(
                            requireView().findViewById<EditText>(R.id.et_wechat_password).text.toString()
                    )
                }
            }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        Tracker.onHiddenChanged(this, hidden)
        super.onHiddenChanged(hidden)
    }

    override fun onPause() {
        Tracker.onPause(this)
        super.onPause()
    }

    override fun onResume() {
        Tracker.onResume(this)
        super.onResume()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        Tracker.setUserVisibleHint(this, isVisibleToUser)
        super.setUserVisibleHint(isVisibleToUser)
    }

    /**
     * Implemented by the hosting Context, which receives the raw password text.
     */
    interface OnPasswordListener {
        fun onPassword(password: String)
    }
}
