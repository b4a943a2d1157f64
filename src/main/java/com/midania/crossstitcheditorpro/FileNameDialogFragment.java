/*
 * Shows a dialog that asks for the name to save the current design under, and passes an accepted
 * name to the hosting activity through StringListener.handleSecond. onAttach must run first so
 * that the listener is set. onCreateDialog builds the view and prefills the name. Once the dialog
 * is shown, it replaces the OK button's click handling so that invalid input leaves the dialog
 * open. An empty name is refused with a toast, and a name whose file already exists must be
 * confirmed in a second dialog before it is passed on.
 */
package com.midania.crossstitcheditorpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;

/**
 * A dialog asking for the name under which the design is saved
 */
public class FileNameDialogFragment extends android.support.v4.app.DialogFragment
{

    /**
     * Assigned from the activity in onAttach; an activity not implementing StringListener makes onAttach
     * throw.
     */
    StringListener listener = null;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try {
            listener = (StringListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnDesignDialogFragmentListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_design_name, (ViewGroup) getView());

        InputFilter filter = new InputFilter() {
            // Drops a typed chunk whose text occurs within the forbidden-character string by
            // returning an empty replacement; returning null keeps the input unchanged.
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                if(source != null && "\"|\\\\?*<\\\":>+[]/'\"".contains("" + source)) {
                    return "";
                }
                return null;
            }
        };

        // set the current name to currently open design
        final EditText nameField = view.findViewById(R.id.designName);
        nameField.setFilters(new InputFilter[]{filter});
        // The placeholder name "current" is not offered as a save name, so for it the field starts
        // empty.
        if (! CrossStitchEditorApplication.getDesignName().equals("current"))
            nameField.setText(CrossStitchEditorApplication.getDesignName());

        // build the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // OK gets a null listener here because a listener set through the builder would always
        // dismiss the dialog; the real handler is attached in onShow.
        builder.setView(view)
                // Add action buttons
                .setTitle(R.string.designName)
                .setMessage(getString(R.string.designPrefix) + ": " + CrossStitchEditorApplication.getDesignDir())
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null);

        final AlertDialog dialog = builder.create();
        // check the entered name before closing the dialog
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface shownDialog) {

                // The button only exists once the dialog is shown. Setting its click listener
                // directly means the dialog closes only where dismiss is called explicitly.
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        final String name = nameField.getText().toString();
                        // The candidate file is the typed name inside the app-type folder of the
                        // public Documents directory.
                        final File checkPath = new File(
                                Environment.getExternalStoragePublicDirectory(
                                        Environment.DIRECTORY_DOCUMENTS), getString(R.string.appType) + File.separator + name);

                        if (name.isEmpty())
                        {
                            CrossStitchEditorApplication context = (CrossStitchEditorApplication) view.getContext().getApplicationContext();
                            CrossStitchEditorApplication.showToast(Gravity.CENTER, getString(R.string.noAnnotation));
                            return;
                        }

                        // Keeping the open design's own name skips the existence check, so the
                        // save goes straight through; only a different name that already exists
                        // asks for confirmation.
                        if (! name.equals(CrossStitchEditorApplication.getDesignName()) && checkPath.exists())
                        {
                            AlertDialog.Builder warningDialog = new AlertDialog.Builder(getActivity());

                            warningDialog.setTitle(R.string.fileExists)
                            .setMessage(R.string.fileExistsDesc)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface warning, int which)
                                {
                                    // Confirming closes the name dialog and hands over the name.
                                    // Cancel closes only the warning, so the name dialog stays
                                    // open for another try.
                                    dialog.dismiss();
                                    listener.handleSecond(name);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null);

                            warningDialog.show();
                            return;
                        }

                        dialog.dismiss();
                        listener.handleSecond(name);
                    }
                });
            }
        });

        return dialog;
    }
}
