// Stand-in for the unserved AndroidSwipeLayout library (com.daimajia.swipe): the RecyclerView
// adapter base that the notifications list extends. The app calls none of its swipe members, so
// it is a plain RecyclerView.Adapter here.
package com.daimajia.swipe.adapters;

import androidx.recyclerview.widget.RecyclerView;

public abstract class RecyclerSwipeAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
}
