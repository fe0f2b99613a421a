/*
 * Presents a list of Job items in a dialog in one of two modes. With buttons, tapping a row only
 * moves the highlighted selection, and OK reports the selected position and job to the caller's
 * listener. Without buttons, the first tap closes the dialog and reports at once. with() binds an
 * instance to a context, and show() builds and displays a new Dialog on each call. This object
 * acts as the adapter's click listener so it can apply the right mode.
 */
package com.mivalio.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivalio.R;
import com.mivalio.adapters.DialogJobListWithButtonAdapter;
import com.mivalio.listener.OnJobListItemClickListener;
import com.mivalio.models.Job;

import java.util.ArrayList;

public class DialogWithJobListAndButtons implements OnJobListItemClickListener {

    private static final float DIM_AMOUNT = 0.6f;
    /**
     * Replaced by each show() call. The click handlers act on whichever dialog was built last.
     */
    private Dialog mDialog;
    private Context mContext;
    private OnJobListItemClickListener mListItemClickListener;
    private DialogJobListWithButtonAdapter mDialogListAdapter;
    /**
     * -1 means nothing is selected, and OK ignores taps in that state.
     */
    private int mSelectedPos = -1;
    private boolean mIsButtonsRequired = false;

    private DialogWithJobListAndButtons(Context mContext) {
        this.mContext = mContext;
    }

    public static DialogWithJobListAndButtons with(Context context) {
        return new DialogWithJobListAndButtons(context);
    }

    public void show(String headerText, ArrayList<Job> dialogList, boolean isButtonsRequired, OnJobListItemClickListener listItemClickListener, Job selectedJob) {
        try {
            mListItemClickListener = listItemClickListener;
            mIsButtonsRequired = isButtonsRequired;

            // Any exception in setup is printed, and the dialog is not shown.
            mDialog = new Dialog(mContext);
            mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mDialog.setContentView(R.layout.dialog_with_list_and_buttons);
            mDialog.getWindow().getAttributes().dimAmount = DIM_AMOUNT;
            mDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            mDialog.setCancelable(true);
            mDialog.setCanceledOnTouchOutside(true);

            TextView tvHeader = mDialog.findViewById(R.id.dialog_buttons_tv_header);
            LinearLayout llButtonsLayout = mDialog.findViewById(R.id.dialog_buttons_ll_buttons);
            Button btnCancel = mDialog.findViewById(R.id.dialog_buttons_btn_cancel);
            Button btnOk = mDialog.findViewById(R.id.dialog_buttons_btn_ok);
            RecyclerView rvList = mDialog.findViewById(R.id.dialog_buttons_rv_list);

            rvList.setItemAnimator(new DefaultItemAnimator());
            rvList.setLayoutManager(new LinearLayoutManager(mContext));

            mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // A null or empty header hides the header view entirely.
            if (headerText == null || headerText.isEmpty()) {
                tvHeader.setVisibility(View.GONE);
            } else {
                tvHeader.setText(headerText);
            }
            if (isButtonsRequired) {
                llButtonsLayout.setVisibility(View.VISIBLE);
            } else {
                llButtonsLayout.setVisibility(View.GONE);
            }

            // indexOf matches by equals. The loop then overrides it with the first job whose
            // getJobId matches. For ids 7, 9, 12 and a separate selectedJob object with id 9, the
            // result is 1 even when indexOf found -1. A null selectedJob with a non-empty list
            // throws inside the loop.
            mSelectedPos = dialogList.indexOf(selectedJob);
            for (Job item : dialogList) {
                if (item.getJobId() == selectedJob.getJobId()) {
                    mSelectedPos = dialogList.indexOf(item);
                    break;
                }
            }
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancel closes without calling the listener.
                    mDialog.dismiss();
                }
            });

            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mSelectedPos != -1) {
                        // Closes before reporting. The job is read from the list given to this
                        // show() call.
                        mDialog.dismiss();
                        mListItemClickListener.onJobListItemSelected(mSelectedPos, dialogList.get(mSelectedPos));
                    }
                }
            });
            // Passing this routes row taps to onJobListItemSelected, and mSelectedPos sets the
            // initial highlight.
            mDialogListAdapter = new DialogJobListWithButtonAdapter(mContext, this, dialogList, true, mSelectedPos);
            rvList.setAdapter(mDialogListAdapter);

            mDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onJobListItemSelected(int pos, Job job) {
        // In button mode a tap only records the position. The full redraw clears the old highlight
        // and marks the new one.
        if (mIsButtonsRequired) {
            mSelectedPos = pos;
            mDialogListAdapter.setSelectedPosition(pos);
            mDialogListAdapter.notifyDataSetChanged();
        } else {
            // Without buttons, the tapped position and job are forwarded unchanged right after
            // closing.
            mDialog.dismiss();
            mListItemClickListener.onJobListItemSelected(pos, job);
        }
    }
}
