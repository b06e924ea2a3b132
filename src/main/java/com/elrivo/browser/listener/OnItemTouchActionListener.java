/*
 * Four callbacks for a RecyclerView row: click, long press, select and deselect. Each gets the
 * list and the row's view and answers with a boolean.
 */
package com.elrivo.browser.listener;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * D-pad moves that leave a TvRecyclerView: down, up, left and right in that order. Returning true
 * consumes the key.
 */
public interface OnItemTouchActionListener {
    boolean onItemClick(RecyclerView parent, View itemView);

    boolean onItemLongPress(RecyclerView parent, View itemView);

    boolean onItemSelect(RecyclerView parent, View itemView);

    boolean onItemDeselect(RecyclerView parent, View itemView);
}
