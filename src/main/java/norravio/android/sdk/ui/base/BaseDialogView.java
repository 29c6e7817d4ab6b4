/*
 * View contract for dialog-hosted views, adding a call that dismisses the dialog.
 */
package norravio.android.sdk.ui.base;

public interface BaseDialogView<P extends BasePresenter> extends BaseView<P> {

    void dismissDialog();
}
