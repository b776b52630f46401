/*
 * Shows FAQ entries as collapsible rows, each holding a question and its answer. Binding fills
 * both texts and closes the entry. Tapping the question row or the answer calls manageVisibility,
 * which switches between showAnswers and hideAnswers, so the answer text and both arrow icons
 * change together.
 */
package com.minelix.authservice.viewHelpers.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.minelix.authservice.R;
import com.minelix.authservice.models.FaqData;

import java.util.ArrayList;

public class FaqRecyclerViewAdapter extends RecyclerView.Adapter<FaqRecyclerViewAdapter.FaqRecyclerViewHolder> {

    /**
     * Read by position on every bind and for the count; the adapter holds the caller's list rather
     * than its own.
     */
    private ArrayList<FaqData> arrayList;


    public FaqRecyclerViewAdapter(ArrayList<FaqData> arrayList){
        this.arrayList = arrayList;

    }
    @NonNull
    @Override
    public FaqRecyclerViewAdapter.FaqRecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.faq_item_layout, parent, false);
        return new FaqRecyclerViewAdapter.FaqRecyclerViewHolder(view);
    }

    private void showAnswers(FaqRecyclerViewHolder holder){
        holder.answerText.setVisibility(View.VISIBLE);
        // show down arrow and hide right arrow
        holder.downArrow.setVisibility(View.VISIBLE);
        holder.rightArrow.setVisibility(View.GONE);
    }

    private void hideAnswers(FaqRecyclerViewHolder holder){
        holder.answerText.setVisibility(View.GONE);
        // hide down arrow and show right arrow
        holder.downArrow.setVisibility(View.GONE);
        holder.rightArrow.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBindViewHolder(@NonNull FaqRecyclerViewAdapter.FaqRecyclerViewHolder holder, int position) {
        holder.questionText.setText(arrayList.get(position).getFaqQuestion());
        holder.answerText.setText(arrayList.get(position).getFaqAnswer());
        // A reused holder may still show another question's answer, so each entry starts closed.
        hideAnswers(holder);

        // The listeners capture the holder, not the position, so a tap toggles whatever entry the
        // holder shows at that moment.
        holder.questionRoot.setOnClickListener(view -> manageVisibility(holder));

        // Tapping an open answer closes it, the same as tapping its question.
        holder.answerText.setOnClickListener(view -> manageVisibility(holder));

    }

    /**
     * Open or closed state is read from the answer view's visibility, not kept per position.
     * Binding closes the entry, so a reused holder does not keep the visibility it last had.
     */
    private void manageVisibility(FaqRecyclerViewHolder holder){
        if(holder.answerText.getVisibility() == View.VISIBLE){
            hideAnswers(holder);
        }else{
            showAnswers(holder);
        }
    }

    @Override
    public int getItemCount() {
        // One row per entry; an empty list shows no rows.
        return arrayList.size();
    }

    /**
     * Looks up the row's views once when the row is created, so each bind only sets text and
     * visibility.
     */
    class FaqRecyclerViewHolder extends RecyclerView.ViewHolder{

        TextView questionText;
        TextView answerText;
        ImageView rightArrow;
        ImageView downArrow;
        RelativeLayout questionRoot;


        FaqRecyclerViewHolder(@NonNull View itemView) {
            super(itemView);

            questionText = itemView.findViewById(R.id.faq_question);
            answerText = itemView.findViewById(R.id.faq_answer);
            rightArrow = itemView.findViewById(R.id.faq_right_arrow);
            downArrow = itemView.findViewById(R.id.faq_down_arrow);
            questionRoot = itemView.findViewById(R.id.faq_question_parent);

        }
    }
}
