/*
 * Handles a click on the clear button by asking the user to confirm deleting the selected color.
 * When a color is selected, it builds a dialog whose positive button runs a ClearConfirmListener,
 * which is handed this listener so it can reach the fragment, the application and the two header
 * text views. Cancel only dismisses the dialog.
 */
package com.midania.crossstitcheditorpro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

class ClearClickListener implements View.OnClickListener {
    /**
     * Package-private and final so ClearConfirmListener can read these four references after the
     * dialog is confirmed.
     */
    final StitchListFragment fragment;
    final CrossStitchEditorApplication application;
    final TextView nameView;
    final TextView countView;

    ClearClickListener(StitchListFragment fragment, CrossStitchEditorApplication application,
                       TextView nameView, TextView countView){
        this.fragment = fragment;
        this.application = application;
        this.nameView = nameView;
        this.countView = countView;
    }

    @Override
    public void onClick(View v) {

        // A selected color of 0 stops here with a toast, and no dialog is created.
        if (CrossStitchEditorApplication.getSelectedColor() == 0) { //No color selected
            CrossStitchEditorApplication.showToast(Gravity.CENTER,
                    fragment.getString(R.string.delete_design_busy));
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setTitle(fragment.getString(R.string.delete_color));
        // Passing this listener lets the confirm handler reuse the same fragment, application and
        // views.
        builder.setPositiveButton(android.R.string.yes,
                new ClearConfirmListener(ClearClickListener.this));
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog confirmDlg = builder.create();
        confirmDlg.show();
    }
}
