/*
 * Shows a list of SearchSuggestion texts in a RecyclerView, with one inflated TextView row each,
 * and forwards row clicks to one OnItemClickListener. setItems swaps in a whole list and redraws
 * every row. getItem lets the click handler turn the reported position back into a suggestion.
 */
package com.elrivo.browser.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elrivo.browser.R;
import com.elrivo.browser.SearchSuggestion;
import com.elrivo.browser.listener.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of suggestion text, focusable for the D-pad; a row's click goes to the listener.
 */
public class SearchTipAdapter extends RecyclerView.Adapter<SearchTipAdapter.ViewHolder> {
    /**
     * Starts empty so that no rows draw before setItems runs; after that it is the caller's own
     * list object, not a copy.
     */
    private List<SearchSuggestion> items = new ArrayList<>();
    private OnItemClickListener onItemClickListener;

    /**
     * notifyDataSetChanged rebinds every visible row, because the adapter keeps no record of what
     * changed.
     */
    public void setItems(List<SearchSuggestion> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public SearchSuggestion getItem(int position) {
        // Catches the -1 (RecyclerView.NO_POSITION) that a click can report for a row that is no
        // longer bound, and any stale index left after setItems shrank the list.
        if (position < 0 || position >= items.size()) return null;
        return items.get(position);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_tip, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        // The listener field is read when the click happens, so a listener set after the rows were
        // created still gets the click.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(v, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.textView.setText(items.get(position).getText());
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView textView;

        ViewHolder(View itemView) {
            super(itemView);
            // The cast requires the root view of item_search_tip to be a TextView.
            textView = (TextView) itemView;
        }
    }
}
