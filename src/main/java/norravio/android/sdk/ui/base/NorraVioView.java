/*
 * View contract with a loading indicator and one method per error case; most of the error methods
 * take a username.
 */
package norravio.android.sdk.ui.base;

public interface NorraVioView<P extends NorraVioPresenter> extends BaseView<P> {

    void setLoadingIndicator(boolean active);

    void showDisabledForFreeUserError(String username);

    void showNetworkError();

    void showUnauthorizedError(String username);

    void showUnknownError(String username);

    void showSandboxNotFoundError(String username);

    void showSandboxDeniedError(String username);

    void showRequestSmsTooManyError();
}
