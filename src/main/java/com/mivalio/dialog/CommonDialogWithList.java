/*
 * Shows a dialog with a header and a list of strings, and reports the tapped row to a listener.
 * Callers get an instance from with(context) and then call show. Each show builds a new Dialog, so
 * the object keeps nothing but the context.
 */
package com.mivalio.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mivalio.R;

import java.util.ArrayList;

/**
 * A titled list of texts; tapping a row picks it and closes the dialog.
 */
public class CommonDialogWithList {
    private static final float DIM_AMOUNT = 0.6f;
    private final Context mContext;

    public interface OnListItemClickListener {
        void onListItemSelected(int position, String item);
    }

    private CommonDialogWithList(Context mContext) {
        this.mContext = mContext;
    }

    public static CommonDialogWithList with(Context context) {
        return new CommonDialogWithList(context);
    }

    public void show(String headerText, final ArrayList<String> dialogList, final OnListItemClickListener listItemClickListener) {
        final Dialog dialog = new Dialog(mContext);
        // A transparent window background lets the layout's own background show; the area behind
        // the dialog is dimmed by DIM_AMOUNT.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_common_list);
        dialog.getWindow().getAttributes().dimAmount = DIM_AMOUNT;
        // The user can cancel with back; in that case the listener is not called at all.
        dialog.setCancelable(true);
        TextView tvHeader = dialog.findViewById(R.id.tvCommonListHeader);
        ListView lvItems = dialog.findViewById(R.id.lvCommonListItems);
        tvHeader.setText(headerText);
        lvItems.setAdapter(new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, dialogList));
        lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog closes first; the listener then gets the position and the string at
                // that position in dialogList.
                dialog.dismiss();
                listItemClickListener.onListItemSelected(position, dialogList.get(position));
            }
        });
        dialog.show();
    }
}
