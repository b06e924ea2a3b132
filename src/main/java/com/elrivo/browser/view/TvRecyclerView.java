/*
 * A RecyclerView for D-pad use that moves focus or scrolls on arrow keys, passes presses at an
 * edge to an OnItemTouchActionListener, and draws focused items on top. dispatchKeyEvent calls
 * doKeyDown, which focuses the next item or scrolls by one item's size and returns true only at an
 * edge. focusSearch records the direction and the adapter positions it moved between, so an
 * immediate reverse move returns to the same item. requestChildFocus drops that record when focus
 * lands elsewhere, and it keeps the last two focused children, which getChildDrawingOrder draws
 * last.
 */
package com.elrivo.browser.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.elrivo.browser.listener.OnItemTouchActionListener;

public class TvRecyclerView extends RecyclerView {
    /**
     * Direction and adapter positions of the last focusSearch that moved focus; -1 and NO_POSITION
     * mean there is no record.
     */
    private int focusDirection = -1;
    private int sourceItemPosition = NO_POSITION;
    private int desItemPosition = NO_POSITION;

    private OnItemTouchActionListener onItemTouchActionListener;
    private View focusedView;
    /**
     * The child most recently given focus and the one before it, both updated in
     * requestChildFocus.
     */
    private View latestFocusedView;
    private View prevFocusedView;

    public TvRecyclerView(@NonNull Context context) {
        this(context,null);
    }

    public TvRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs,-1);
    }

    public TvRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setChildrenDrawingOrderEnabled(true);
    }

    /**
     * Maps any descendant to its containing item view, then to that item's adapter position; null
     * or a view in no item gives NO_POSITION.
     */
    private int getViewPosition(@Nullable View view){
        if (view != null){
            view = findContainingItemView(view);
            if (view != null){
                return getChildAdapterPosition(view);
            }
        }
        return NO_POSITION;
    }

    private static int getOppositeDirection(int direction){
        switch (direction){
            case FOCUS_LEFT:
                return FOCUS_RIGHT;
            case FOCUS_UP:
                return FOCUS_DOWN;
            case FOCUS_RIGHT:
                return FOCUS_LEFT;
            case FOCUS_DOWN:
                return FOCUS_UP;
        }
        return -1;
    }

    private static boolean isFocusSearchingDirection(int direction){
        return direction == FOCUS_LEFT || direction == FOCUS_RIGHT || direction == FOCUS_UP || direction == FOCUS_DOWN;
    }

    /**
     * Returns true only for a press at an edge, where no focusable view lies that way and the list
     * cannot scroll further; moving focus, scrolling and key release all return false.
     */
    private boolean doKeyDown(KeyEvent event, View focusedView, int focusDirection, int scrollX, int scrollY) {
        View nextView;

        // Try to find the next view to focus.
        nextView = FocusFinder.getInstance().findNextFocus(this, focusedView, focusDirection);

        if (event.getAction() == KeyEvent.ACTION_UP) {
            return false;
        }

        // If there's next view, focus next view
        if (nextView != null) {
            nextView.requestFocusFromTouch();
            return false;
        }

        // A purely vertical step is at an edge when the list cannot scroll that way, as with UP
        // and scrollY -200 at the top; otherwise it scrolls by that step.
        if (scrollX == 0) {
            boolean canScrollUp = canScrollVertically(-1);
            if (scrollY < 0 && !canScrollUp) {
                return true;
            }

            boolean canScrollDown = canScrollVertically(1);
            if (scrollY > 0 && !canScrollDown) {
                return true;
            }
        }

        if (scrollY == 0) {
            boolean canScrollLeft = canScrollHorizontally(-1);
            if (scrollX < 0 && !canScrollLeft) {
                return true;
            }

            boolean canScrollRight = canScrollHorizontally(1);
            if (scrollX > 0 && !canScrollRight) {
                return true;
            }
        }


        smoothScrollByOffset(scrollX, scrollY);
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // With no children there is nothing to size a step by, so default handling applies; BACK
        // is never intercepted.
        if (getChildCount() == 0) {
            return super.dispatchKeyEvent(event);
        }

        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return super.dispatchKeyEvent(event);
        }


        try{
            // The step is the size of the second child when there are several, else of the only
            // one.
            int childWidth = getChildAt(getChildCount() > 1 ? 1 : 0).getWidth();
            int childHeight = getChildAt(getChildCount() > 1 ? 1 : 0).getHeight();

            View focusedView = getFocusedChild();
            this.focusedView = focusedView;
            if (focusedView != null) {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                        // An edge press is offered to the listener: UP to onItemDeselect, DOWN to
                        // onItemClick, LEFT to onItemSelect, RIGHT to onItemLongPress. A false
                        // reply sends the key to default handling; otherwise, and in every
                        // non-edge case, the key is consumed.
                        if (doKeyDown(event, focusedView, View.FOCUS_UP, 0, -childHeight)){
                            if (onItemTouchActionListener != null){
                                if (!onItemTouchActionListener.onItemDeselect(this,focusedView)){
                                    return super.dispatchKeyEvent(event);
                                }
                            }
                        }
                        return true;

                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        if (doKeyDown(event, focusedView, View.FOCUS_DOWN, 0, childHeight)){
                            if (onItemTouchActionListener != null){
                                if (!onItemTouchActionListener.onItemClick(this,focusedView)){
                                    return super.dispatchKeyEvent(event);
                                }
                            }
                        }
                        return true;

                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        if (doKeyDown(event, focusedView, View.FOCUS_LEFT, -childWidth, 0)){
                            if (onItemTouchActionListener != null){
                                if (!onItemTouchActionListener.onItemSelect(this,focusedView)){
                                    return super.dispatchKeyEvent(event);
                                }
                            }
                        }
                        return true;

                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        if (doKeyDown(event, focusedView, View.FOCUS_RIGHT, childWidth, 0)){
                            if (onItemTouchActionListener != null){
                                if (!onItemTouchActionListener.onItemLongPress(this,focusedView)){
                                    return super.dispatchKeyEvent(event);
                                }
                            }
                        }
                        return true;
                }
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }

        return super.dispatchKeyEvent(event);
    }


    /**
     * With nothing remembered, the first focusable child in child order, not adapter order, is
     * focused and remembered.
     */
    public void restoreFocus() {
        if (this.focusedView == null) {
            for(int i = 0;i < getChildCount();i++){
                View view = getChildAt(i);
                if(view != null && view.isFocusable()){
                    view.requestFocus();
                    this.focusedView = view;
                    break;
                }
            }
        }else {
            this.focusedView.requestFocus();
        }
    }

    /**
     * latestFocusedView stays, so getLastFocusedView can still return it while no child has focus.
     */
    public void clearFocusState() {
        this.focusedView = null;
        this.prevFocusedView = null;
    }

    /**
     * For arrow directions, an immediate reverse move returns to where focus came from. Example:
     * RIGHT from position 3 reaches 7 and records RIGHT, 3, 7. LEFT from 7 then finds the opposite
     * direction and the recorded destination, returns item 3 if it is bound and focusable, and
     * records LEFT, 7, 3. A search that stays put, or any non-arrow direction, clears the record.
     */
    @Override
    public View focusSearch(View focused, int direction){
        if (isFocusSearchingDirection(direction)){
            int oppositeDirection = getOppositeDirection(direction);
            if (oppositeDirection == -1){
                throw new AssertionError();
            }

            if (oppositeDirection == this.focusDirection){
                int focusedPosition = getViewPosition(focused);
                if (focusedPosition == this.desItemPosition){
                    ViewHolder holder = findViewHolderForAdapterPosition(this.sourceItemPosition);
                    if (holder != null && holder.itemView.isFocusable()){
                        // Moving back against the last search: return to the item focus came from
                        this.focusDirection = direction;
                        this.sourceItemPosition = focusedPosition;
                        this.desItemPosition = holder.getAdapterPosition();
                        return holder.itemView;
                    }
                }
            }

            View desView = super.focusSearch(focused,direction);
            if (desView == focused){
                this.focusDirection = -1;
                this.sourceItemPosition = NO_POSITION;
                this.desItemPosition = NO_POSITION;
            } else {
                // set the data for restore focus
                this.focusDirection = direction;
                this.sourceItemPosition = getViewPosition(focused);
                this.desItemPosition = getViewPosition(desView);
            }

            return desView;
        }

        this.focusDirection = -1;
        this.sourceItemPosition = NO_POSITION;
        this.desItemPosition = NO_POSITION;
        return super.focusSearch(focused,direction);
    }

    public void smoothScrollByOffset(int x, int y) {
        super.smoothScrollBy(x,y);
    }

    /**
     * Returns the child index drawn at step i, and later steps draw on top. The focused child
     * moves to the last step and, with more than two children, the last-focused one moves to the
     * step before, swapping with the children normally drawn there. Example with 6 children,
     * focused 1 and last-focused 2: steps 1, 2, 4 and 5 draw children 5, 4, 2 and 1.
     */
    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        LayoutManager layoutManager = getLayoutManager();
        if (layoutManager == null) {
            return i;
        }
        View focused = layoutManager.getFocusedChild();
        View focusedLast = childCount > 2 ? getLastFocusedView() : null;
        // One view cannot take both places, so it counts only as focused.
        if (focused == focusedLast) {
            focusedLast = null;
        }
        int focusedIndex = -1;
        int focusedLastIndex = -1;
        if (focused != null) {
            focusedIndex = this.indexOfChild(focused);
        }
        if (focusedLast != null) {
            focusedLastIndex = this.indexOfChild(focusedLast);
        }
        if (focusedIndex == focusedLastIndex) {
            focusedLastIndex = -1;
        }
        if (focusedIndex < 0 && focusedLastIndex < 0) {
            return super.getChildDrawingOrder(childCount, i);
        } else if (focusedIndex >= 0 && focusedLastIndex >= 0) {
            // Already in the last two steps but reversed, so the two swap.
            if (focusedIndex == childCount - 2 && focusedLastIndex == childCount - 1) {
                if (i == focusedLastIndex) {
                    return focusedIndex;
                } else if (i == focusedIndex) {
                    return focusedLastIndex;
                } else {
                    return super.getChildDrawingOrder(childCount, i);
                }
            }
            // Focused at index n-2 with the last-focused elsewhere: three children rotate, so the
            // last-focused draws at step n-2, the focused at n-1, and child n-1 at the
            // last-focused child's step.
            if (focusedIndex == childCount - 2) {
                if (i == focusedLastIndex) {
                    return childCount - 1;
                } else if (i == childCount - 2) {
                    return focusedLastIndex;
                } else if (i == childCount - 1) {
                    return focusedIndex;
                } else {
                    return super.getChildDrawingOrder(childCount, i);
                }
            }
            // Mirror case with the last-focused already at n-1: the focused child's step draws
            // child n-2.
            if (focusedLastIndex == childCount - 1) {
                if (i == focusedIndex) {
                    return childCount - 2;
                } else if (i == childCount - 2) {
                    return focusedLastIndex;
                } else if (i == childCount - 1) {
                    return focusedIndex;
                } else {
                    return super.getChildDrawingOrder(childCount, i);
                }
            } else if (i == focusedIndex) {
                return childCount - 1;
            } else if (i == focusedLastIndex) {
                return childCount - 2;
            } else if (i == childCount - 1) {
                return focusedIndex;
            } else if (i == childCount - 2) {
                return focusedLastIndex;
            } else {
                return super.getChildDrawingOrder(childCount, i);
            }
        } else {
            // Only one index is found and the other is -1, so max picks it and swaps it with the
            // last child; a remembered child thus stays on top while focus is outside the list.
            focusedIndex = Math.max(focusedIndex, focusedLastIndex);
            if (i == childCount - 1) {
                return focusedIndex;
            } else if (i == focusedIndex) {
                return childCount - 1;
            } else {
                return super.getChildDrawingOrder(childCount, i);
            }
        }
    }

    /**
     * With no child focused, returns the latest focused child if it is still attached; otherwise
     * returns the child focused before the current one. A null or detached view is not a child, so
     * null comes back.
     */
    @Nullable
    public View getLastFocusedView() {
        LayoutManager layoutManager = getLayoutManager();

        if (layoutManager == null) {
            return null;
        } else if (layoutManager.getFocusedChild() == null) {
            if (this.indexOfChild(latestFocusedView) >= 0) {
                return this.latestFocusedView;
            }
            return null;
        } else if (this.indexOfChild(this.prevFocusedView) >= 0) {
            return this.prevFocusedView;
        } else {
            return null;
        }
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        // The focusSearch record survives only if focus arrives as predicted: an arrow direction
        // was recorded and the child sits at the recorded destination.
        if (this.desItemPosition != NO_POSITION || this.sourceItemPosition != NO_POSITION) {
            if (!isFocusSearchingDirection(this.focusDirection)
                    || this.getViewPosition(child) != this.desItemPosition) {
                this.focusDirection = -1;
                this.desItemPosition = NO_POSITION;
                this.sourceItemPosition = NO_POSITION;
            }
        } else {
            this.focusDirection = -1;
            this.desItemPosition = NO_POSITION;
            this.sourceItemPosition = NO_POSITION;
        }
        // The history shifts before the super call, and invalidate makes the next draw apply the
        // new order from getChildDrawingOrder.
        this.prevFocusedView = this.latestFocusedView;
        this.latestFocusedView = child;
        super.requestChildFocus(child, focused);
        this.invalidate();
    }



    /**
     * Sets the listener that dispatchKeyEvent consults at edges.
     */
    public void setOnKeyDownListener(OnItemTouchActionListener onItemTouchActionListener){
        this.onItemTouchActionListener = onItemTouchActionListener;
    }
}
