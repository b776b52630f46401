/*
 * Shows a fixed, vertically scrolling list of four numbered entries, each made of two strings from
 * resources. onCreateView inflates the layout and hands the root to init. init finds the
 * RecyclerView, gives it a linear layout, creates an empty list and calls setArrayData.
 * setArrayData fills the list and attaches an adapter built from it. The list and adapter are
 * rebuilt every time the view is created.
 */
package com.minelix.authservice.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.minelix.authservice.R;
import com.minelix.authservice.models.FaqData;
import com.minelix.authservice.viewHelpers.adapters.FaqRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.Objects;

public class ChromeExtensionFaq extends Fragment {
    /**
     * Both fields are package-private and set only in init, so they stay null until onCreateView
     * has run.
     */
    RecyclerView recyclerView;
    ArrayList<FaqData> faqList;
    public ChromeExtensionFaq() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chrome_extension_faq, container, false);
        init(view);
        return view;
    }

    private void init(View view) {
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        faqList = new ArrayList<>();
        // setArrayData needs recyclerView and faqList already assigned, so these steps must stay
        // in this order.
        setArrayData();
    }

    private void setArrayData() {
        // Entries are numbered 1 to 4 in the order added; requireNonNull throws a
        // NullPointerException if the fragment has no context, and the second getContext call in
        // each line relies on that same check.
        faqList.add(new FaqData(1, Objects.requireNonNull(getContext()).getString(R.string.browser_faq_ques_1_string), getContext().getString(R.string.browser_faq_ans_1_string)));
        faqList.add(new FaqData(2, Objects.requireNonNull(getContext()).getString(R.string.browser_faq_ques_2_string), getContext().getString(R.string.browser_faq_ans_2_string)));
        faqList.add(new FaqData(3, Objects.requireNonNull(getContext()).getString(R.string.browser_faq_ques_3_string), getContext().getString(R.string.browser_faq_ans_3_string)));
        faqList.add(new FaqData(4, Objects.requireNonNull(getContext()).getString(R.string.browser_faq_ques_4_string), getContext().getString(R.string.browser_faq_ans_4_string)));

        // The adapter is built only after all four entries are added, so the RecyclerView gets the
        // complete list from the start.
        FaqRecyclerViewAdapter adapter = new FaqRecyclerViewAdapter(faqList);
        recyclerView.setAdapter(adapter);
    }
}
