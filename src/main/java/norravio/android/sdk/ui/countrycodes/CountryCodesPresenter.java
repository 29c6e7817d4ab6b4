/*
 * Loads the country code list from the repository and hands it to the view on the provider's ui
 * scheduler. subscribe triggers a load and unsubscribe cancels it, and both work through one
 * CompositeDisposable.
 */
package norravio.android.sdk.ui.countrycodes;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.List;

import norravio.android.sdk.data.CountryCodeRepository;
import norravio.android.sdk.model.CountryCode;
import norravio.android.sdk.util.Preconditions;
import norravio.android.markdown.utils.schedulers.BaseSchedulerProvider;

public class CountryCodesPresenter implements CountryCodesContract.Presenter {

    private CountryCodeRepository       mRepository;
    private CountryCodesContract.View   mView;
    private BaseSchedulerProvider       mSchedulerProvider;
    private CompositeDisposable         mDisposable = new CompositeDisposable();

    public CountryCodesPresenter(CountryCodeRepository repository,
                                 CountryCodesContract.View view,
                                 BaseSchedulerProvider schedulerProvider) {
        mRepository = Preconditions.checkNotNull(repository);
        mView = Preconditions.checkNotNull(view);
        mSchedulerProvider = Preconditions.checkNotNull(schedulerProvider);
        mView.setPresenter(this);
    }

    @Override
    public void loadCountryCodes() {
        // Drops any load still in flight, so two results never race to the view.
        mDisposable.clear();

        Disposable disposable = mRepository.getCountryCodes()
                .observeOn(mSchedulerProvider.ui())
                .subscribe(new Consumer<List<CountryCode>>() {
                    @Override
                    public void accept(List<CountryCode> countryCodes) {
                        mView.showCountryCodes(countryCodes);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // Errors are only printed, and the view keeps whatever list it showed
                        // before.
                        throwable.printStackTrace();
                    }
                });
        mDisposable.add(disposable);
    }

    @Override
    public void subscribe() {
        loadCountryCodes();
    }

    @Override
    public void unsubscribe() {
        // Uses clear rather than dispose, so a later subscribe can still add to the same
        // container.
        mDisposable.clear();
    }
}
