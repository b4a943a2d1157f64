/*
 * On confirmation, deletes the color that is selected at that moment, then refreshes the theme
 * name, the palette size and the fragment's list, and dismisses the dialog.
 */
package com.midania.crossstitcheditorpro;

import android.content.DialogInterface;

class ClearConfirmListener implements DialogInterface.OnClickListener {
    final ClearClickListener clickListener;

    ClearConfirmListener(ClearClickListener clickListener){
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The selected color is read again here, when the user confirms, not when the dialog was
        // opened.
        clickListener.application.deleteColor(CrossStitchEditorApplication.getSelectedColor());
        clickListener.nameView.setText(clickListener.application.getThemeName());
        clickListener.countView.setText(String.valueOf(clickListener.application.getPalette().size()));
        clickListener.fragment.reloadList();
        dialog.dismiss();
    }
}
