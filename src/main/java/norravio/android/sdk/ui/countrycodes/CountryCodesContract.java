/*
 * Contract that pairs the country list view, which displays a list, with a presenter that loads
 * it.
 */
package norravio.android.sdk.ui.countrycodes;

import java.util.List;

import norravio.android.sdk.model.CountryCode;
import norravio.android.sdk.ui.base.BasePresenter;
import norravio.android.sdk.ui.base.BaseView;

interface CountryCodesContract {

    interface View extends BaseView<Presenter> {

        void showCountryCodes(List<CountryCode> countryCodes);
    }

    interface Presenter extends BasePresenter {

        void loadCountryCodes();
    }
}
