/*
 * Generic view contract through which a presenter registers itself with its view.
 */
package norravio.android.sdk.ui.base;

public interface BaseView<P extends BasePresenter> {

    void setPresenter(P presenter);
}
