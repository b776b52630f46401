/*
 * Shows five numbered entries, each made of two strings from the paid_faq resources, in a
 * RecyclerView. onCreateView inflates the layout and passes its root to init. init sets a linear
 * layout, creates an empty list and calls setArrayData, which fills the list and attaches the
 * adapter.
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

public class PaidFaq extends Fragment {

    /**
     * Package-private and assigned only in init, so both are null before onCreateView.
     */
    RecyclerView recyclerView;
    ArrayList<FaqData> faqList;
    public PaidFaq() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_paid_faq, container, false);
        init(view);
        return view;
    }

    private void init(View view) {
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        faqList = new ArrayList<>();
        // Must come after the RecyclerView and the list are assigned, since setArrayData
        // dereferences both.
        setArrayData();
    }

    private void setArrayData() {
        // Numbers run 1 to 5; requireNonNull throws a NullPointerException if no context is
        // attached, which cannot happen while onCreateView runs.
        faqList.add(new FaqData(1, Objects.requireNonNull(getContext()).getString(R.string.paid_faq_ques_1_string), getContext().getString(R.string.paid_faq_ans_1_string)));
        faqList.add(new FaqData(2, Objects.requireNonNull(getContext()).getString(R.string.paid_faq_ques_2_string), getContext().getString(R.string.paid_faq_ans_2_string)));
        faqList.add(new FaqData(3, Objects.requireNonNull(getContext()).getString(R.string.paid_faq_ques_3_string), getContext().getString(R.string.paid_faq_ans_3_string)));
        faqList.add(new FaqData(4, Objects.requireNonNull(getContext()).getString(R.string.paid_faq_ques_4_string), getContext().getString(R.string.paid_faq_ans_4_string)));
        faqList.add(new FaqData(5, Objects.requireNonNull(getContext()).getString(R.string.paid_faq_ques_5_string), getContext().getString(R.string.paid_faq_ans_5_string)));


        // Attached after all five entries are added, so the list is complete when the RecyclerView
        // first binds rows.
        FaqRecyclerViewAdapter adapter = new FaqRecyclerViewAdapter(faqList);
        recyclerView.setAdapter(adapter);
    }
}
