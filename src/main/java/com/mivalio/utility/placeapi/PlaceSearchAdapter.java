/*
 * Shows each prediction's address in a built-in one-line list row and passes the tapped prediction
 * to the listener. refreshAdapterDataSet swaps in a whole new list, which may be null and then
 * shows no rows.
 */
package com.mivalio.utility.placeapi;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Rows of address suggestions; a tap hands the suggestion to the listener.
 */
public class PlaceSearchAdapter extends RecyclerView.Adapter<PlaceSearchAdapter.ViewHolder> {

    private final OnItemListener listener;
    private ArrayList<AutoComplete.Predictions> predictions;

    public PlaceSearchAdapter(OnItemListener listener, ArrayList<AutoComplete.Predictions> predictions) {
        this.listener = listener;
        this.predictions = predictions;
    }

    public void refreshAdapterDataSet(ArrayList<AutoComplete.Predictions> predictions) {
        this.predictions = predictions;
        // The whole list is replaced, so every row is rebound.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The built-in row holds one TextView with the id text1, which the holder looks up.
        View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final AutoComplete.Predictions prediction = predictions.get(position);
        holder.tvAddress.setText(prediction.getAddress());
        // Set again on each bind, so a recycled row reports the prediction it shows now.
        holder.itemView.setOnClickListener(view -> listener.onAddressSelected(prediction));
    }

    @Override
    public int getItemCount() {
        // A null list, from the constructor or a refresh, counts as zero rows, so no row is bound
        // from it.
        return predictions == null ? 0 : predictions.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvAddress;

        ViewHolder(View itemView) {
            super(itemView);
            tvAddress = itemView.findViewById(android.R.id.text1);
        }
    }

    public interface OnItemListener {
        void onAddressSelected(AutoComplete.Predictions model);
    }
}
