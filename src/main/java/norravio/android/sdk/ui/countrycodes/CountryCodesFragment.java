/*
 * List screen that shows country codes in a RecyclerView and passes a tapped entry to its host
 * activity. The presenter pushes data through showCountryCodes. It is started in onResume and
 * stopped in onPause, so the list is reloaded on each resume. The host must implement
 * OnSelectedCountryCodeListener, which onAttach enforces. Lifecycle callbacks are also forwarded
 * to Tracker.
 */
package norravio.android.sdk.ui.countrycodes;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

import norravio.android.sdk.R;
import norravio.android.sdk.model.CountryCode;

public class CountryCodesFragment extends Fragment implements CountryCodesContract.View {

    private CountryCodesContract.Presenter mPresenter;
    private OnSelectedCountryCodeListener mOnSelectedCountryCodeListener;
    private CountryCodesAdapter mAdapter;

    public static CountryCodesFragment newInstance() {
        Bundle args = new Bundle();
        CountryCodesFragment fragment = new CountryCodesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws at attach time rather than failing later on the first tap, when the listener
        // would be missing.
        if (context instanceof OnSelectedCountryCodeListener) {
            mOnSelectedCountryCodeListener = (OnSelectedCountryCodeListener) context;
        } else {
            throw new IllegalStateException("Implements OnSelectedCountryCodeListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate, not onCreateView, so the loaded data survives view recreation for
        // as long as the fragment instance lives.
        mAdapter = new CountryCodesAdapter();
    }


    @Nullable
    @Override
    public android.view.View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                          @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ns_fragment_country_codes, container, false);
        RecyclerView listView = view.findViewById(R.id.listview_countrycodes);
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, android.view.View view, int position) {
                // position indexes the adapter's current data, so the item handed over is the one
                // shown in the tapped row.
                mOnSelectedCountryCodeListener.onSelectedCountryCode(mAdapter.getItem(position));
            }
        });
        listView.setLayoutManager(new LinearLayoutManager(requireActivity()));
        listView.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onResume() {
        Tracker.onResume(this);
        super.onResume();
        // Each resume starts a fresh load; the presenter clears any earlier subscription first.
        mPresenter.subscribe();
    }

    @Override
    public void onPause() {
        Tracker.onPause(this);
        super.onPause();
        // Stops pending loads while paused, so no result reaches the view in the background.
        mPresenter.unsubscribe();
    }

    @Override
    public void setPresenter(CountryCodesContract.Presenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public void showCountryCodes(List<CountryCode> countryCodes) {
        // Replaces the whole list rather than appending to it, so the reload on each resume does
        // not duplicate rows.
        mAdapter.replaceData(countryCodes);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Tracker.onHiddenChanged(this, hidden);
        super.onHiddenChanged(hidden);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Tracker.setUserVisibleHint(this, isVisibleToUser);
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Binds each CountryCode to one row that shows its country; the adapter holds no data until
     * showCountryCodes is called.
     */
    private static class CountryCodesAdapter extends BaseQuickAdapter<CountryCode, BaseViewHolder> {

        private CountryCodesAdapter() {
            super(R.layout.ns_item_country_code, null);
        }

        @Override
        protected void convert(BaseViewHolder helper, CountryCode item) {
            helper.setText(R.id.textview_countrycodes_country, item.getCountry());
        }
    }

    public interface OnSelectedCountryCodeListener {

        void onSelectedCountryCode(CountryCode countryCode);
    }
}
