/*
 * Shows the terms text passed to newInstance as HTML in one TextView, with tappable links, and
 * sets the screen title on each resume.
 */
package com.zalnorex.livepsychic.fragments;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalnorex.livepsychic.R;

/**
 * [Free credit terms] The terms of the free-credit offer for new customers, opened from the
 * banner of the advisors list. The text may hold HTML.
 */
public class FreeCreditContentFragment extends BaseFragment {
    public static final String TAG = FreeCreditContentFragment.class.getSimpleName();
    /**
     * Argument key for the terms text.
     */
    private static final String ARG_TERMS = "terms";

    @BindView(R.id.termsTextView)
    protected TextView termsTextView;

    public static FreeCreditContentFragment newInstance(String termsConditionsText) {
        FreeCreditContentFragment fragment = new FreeCreditContentFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TERMS, termsConditionsText);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_free_credit_content, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A missing bundle or key shows empty text rather than passing null to the HTML parser.
        String terms = getArguments() == null ? null : getArguments().getString(ARG_TERMS);
        // Legacy mode separates block-level elements such as paragraphs with blank lines.
        termsTextView.setText(HtmlCompat.fromHtml(terms == null ? "" : terms, HtmlCompat.FROM_HTML_MODE_LEGACY));
        // Without LinkMovementMethod, the link spans from the HTML would be drawn but would not
        // respond to taps.
        termsTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.free_credit_terms);
    }
}
