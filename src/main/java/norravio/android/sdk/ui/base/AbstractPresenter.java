/*
 * Base for presenters that keep a view and a scheduler provider, bind themselves to the view on
 * construction, and collect their Rx subscriptions in one CompositeDisposable that unsubscribe
 * clears.
 */
package norravio.android.sdk.ui.base;

import io.reactivex.disposables.CompositeDisposable;

import norravio.android.sdk.util.Preconditions;
import norravio.android.markdown.utils.schedulers.BaseSchedulerProvider;

public abstract class AbstractPresenter<V extends BaseView> implements BasePresenter {

    protected final V mView;
    protected final BaseSchedulerProvider mSchedulerProvider;

    /**
     * Subclasses add their subscriptions here; clear, unlike dispose, leaves the container usable
     * for later adds.
     */
    protected final CompositeDisposable mDisposable = new CompositeDisposable();

    public AbstractPresenter(V view, BaseSchedulerProvider schedulerProvider) {
        this.mView = Preconditions.checkNotNull(view);
        this.mSchedulerProvider = Preconditions.checkNotNull(schedulerProvider);

        mView.setPresenter(this);
    }

    @Override
    public final void unsubscribe() {
        mDisposable.clear();
    }
}
