/*
 * Presenter contract that adds one entry point for reporting a Throwable.
 */
package norravio.android.sdk.ui.base;

public interface NorraVioPresenter extends BasePresenter {

    void handleError(Throwable throwable);
}
