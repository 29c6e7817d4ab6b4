/*
 * Presenter lifecycle pair; the country codes fragment calls subscribe in onResume and unsubscribe
 * in onPause.
 */
package norravio.android.sdk.ui.base;

public interface BasePresenter {

    void subscribe();

    void unsubscribe();
}
