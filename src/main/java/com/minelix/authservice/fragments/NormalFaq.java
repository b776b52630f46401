/*
 * Shows a help list of ten numbered entries, each made of two strings from resources, in a
 * RecyclerView. onCreateView inflates the layout and passes its root to init. init gives the
 * RecyclerView a linear layout, creates an empty list and calls setArrayData, which fills the list
 * and attaches the adapter. Only the two fields hold state, and both are replaced each time the
 * view is recreated.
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

public class NormalFaq extends Fragment {

    /**
     * Both fields stay null until init runs from onCreateView.
     */
    private RecyclerView recyclerView;
    private ArrayList<FaqData> faqList;

    public NormalFaq() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_normal_faq, container, false);
        init(view);
        return view;
    }
    /**
     * Takes the inflated root as a parameter because no view field is kept, so it can only be
     * called after inflation.
     */
    private void init(View view)
    {
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        faqList = new ArrayList<>();
        // recyclerView and faqList must both be assigned before this call, or setArrayData fails
        // with a NullPointerException.
        setArrayData();
    }

    private void setArrayData() {
        // Entries are numbered 1 through 10 in the order added; requireNonNull throws a
        // NullPointerException if the fragment is detached, and the second getContext call in each
        // line relies on that same check.
        faqList.add(new FaqData(1, Objects.requireNonNull(getContext()).getString(R.string.normal_faq_que_1_string), getContext().getString(R.string.normal_faq_ans_1_string)));
        faqList.add(new FaqData(2, Objects.requireNonNull(getContext()).getString(R.string.normal_faq_que_2_string), getContext().getString(R.string.normal_faq_ans_2_string)));
        faqList.add(new FaqData(3, Objects.requireNonNull(getContext()).getString(R.string.normal_faq_que_3_string), getContext().getString(R.string.normal_faq_ans_3_string)));
        faqList.add(new FaqData(4, Objects.requireNonNull(getContext()).getString(R.string.normal_faq_que_4_string), getContext().getString(R.string.normal_faq_ans_4_string)));
        faqList.add(new FaqData(5, Objects.requireNonNull(getContext()).getString(R.string.normal_faq_que_5_string), getContext().getString(R.string.normal_faq_ans_5_string)));
        faqList.add(new FaqData(6, Objects.requireNonNull(getContext()).getString(R.string.normal_faq_que_6_string), getContext().getString(R.string.normal_faq_ans_6_string)));
        faqList.add(new FaqData(7, Objects.requireNonNull(getContext()).getString(R.string.normal_faq_que_7_string), getContext().getString(R.string.normal_faq_ans_7_string)));
        faqList.add(new FaqData(8, Objects.requireNonNull(getContext()).getString(R.string.normal_faq_que_8_string), getContext().getString(R.string.normal_faq_ans_8_string)));
        faqList.add(new FaqData(9, Objects.requireNonNull(getContext()).getString(R.string.normal_faq_que_9_string), getContext().getString(R.string.normal_faq_ans_9_string)));
        faqList.add(new FaqData(10, Objects.requireNonNull(getContext()).getString(R.string.normal_faq_que_10_string), getContext().getString(R.string.normal_faq_ans_10_string)));

        // Built once all ten entries are in place, so the RecyclerView receives the full list when
        // it first binds rows.
        FaqRecyclerViewAdapter adapter = new FaqRecyclerViewAdapter(faqList);
        recyclerView.setAdapter(adapter);
    }
}
