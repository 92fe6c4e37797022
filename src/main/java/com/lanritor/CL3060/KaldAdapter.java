/*
 * Shows a list of Kald entries in a RecyclerView and keeps an empty-state view in step with it.
 * The list is held by reference, so MainActivity1 and this adapter see the same entries. clear,
 * addItem and deleteItem edit that list and then send the matching item notification. getItemCount
 * also switches the RecyclerView and MainActivity1's static emptyView between visible and gone, so
 * it needs the adapter attached and MainActivity1.onCreate to have set emptyView.
 */
package com.lanritor.CL3060;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class KaldAdapter extends RecyclerView.Adapter<KaldAdapter.MyViewHolder> {

    private Context mContext;
    RecyclerView mRecyclerView;

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept so getItemCount can hide or show the list itself.
        mRecyclerView = recyclerView;
    }

    /**
     * List of calls
     */
    private List<Kald> KaldList;

    /**
     * View holder class
     * */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView tid, kaldType, displayNavn, alias, IKnavn;

        public MyViewHolder(View view) {
            super(view);

            tid = view.findViewById(R.id.tid);
            kaldType = view.findViewById(R.id.kaldType);
            displayNavn = view.findViewById(R.id.displayNavn);
            alias = view.findViewById(R.id.alias);
        }
    }

    /**
     * Constructor with list initialize
     *
     * @param KaldList the calls to show
     */
    public KaldAdapter(List<Kald> KaldList) {
        this.KaldList = KaldList;

    }

    /**
     * Creates the XML layout for each item
     */
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.call_list_row, parent, false);
        mContext = parent.getContext();
        return new MyViewHolder(itemView);
    }


    /**
     * Fills a row with the call type, display name, alias and time; priority, panel type and panel
     * ID are not shown.
     */
    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Gets the model element to this position
        Kald kald = KaldList.get(position);

        // Set the text views with their real object values
        holder.kaldType.setText(kald.getKaldType());
        holder.displayNavn.setText(kald.getDisplayNavn());
        holder.alias.setText(kald.getAlias());
        holder.tid.setText(kald.getTid());

    }

    /**
     * Removes index 0 once per element, then sends a single range notification. With three entries
     * that is three remove(0) calls and notifyItemRangeRemoved(0, 3); an empty list sends nothing.
     */
    public void clear() {
        final int size = KaldList.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                KaldList.remove(0);
            }
            notifyItemRangeRemoved(0, size);
        }
    }

    /**
     * position must lie between 0 and the list size; 0 puts the new entry at the top.
     */
    public void addItem(int position, Kald kald) {
        KaldList.add(position, kald);
        // A hidden list is not laid out, so getItemCount would not show it again by itself.
        getItemCount();
        notifyItemInserted(position);
    }

    /**
     * The given object must be in the list. Kald does not override equals, so indexOf finds it by
     * identity, and that index is both removed and notified.
     */
    public void deleteItem(Kald kald) {
        int currPosition = KaldList.indexOf(kald);
        KaldList.remove(currPosition);
        notifyItemRemoved(currPosition);

    }

    @Override
    public int getItemCount() {

          if (KaldList.size() == 0){
              this.mRecyclerView.setVisibility(View.GONE);
              MainActivity1.emptyView.setVisibility(View.VISIBLE);
        }else{
              this.mRecyclerView.setVisibility(View.VISIBLE);
              MainActivity1.emptyView.setVisibility(View.GONE);
        }
        return KaldList.size();
    }
}
