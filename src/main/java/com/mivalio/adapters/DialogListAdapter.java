/*
 * Feeds a list of strings to an Android list view, one text row per string. setData swaps in a new
 * list and asks the view to redraw, and getView inflates a row only when no recycled row is
 * offered, otherwise reusing the holder kept in the row's tag.
 */
package com.mivalio.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mivalio.R;

import java.util.ArrayList;

public class DialogListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private ArrayList<String> array = new ArrayList<>();

    public DialogListAdapter(Activity activity) {
        mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Keeps the caller's list by reference rather than a copy; a null list would make getCount
     * throw.
     */
    public void setData(ArrayList<String> array) {
        this.array = array;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return array.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            // Passing parent with attachToRoot false gives the row the parent's layout parameters
            // while leaving the list view to add the row itself.
            convertView = mInflater.inflate(R.layout.dialog_list_item, parent, false);
            holder = new ViewHolder();
            holder.tvName = convertView.findViewById(com.customer.fastfasta.R.id.tvName);
            holder.pos = position;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.tvName.setText(array.get(position));
        return convertView;
    }

    private class ViewHolder {
        private TextView tvName;
        private int pos;
    }
}
