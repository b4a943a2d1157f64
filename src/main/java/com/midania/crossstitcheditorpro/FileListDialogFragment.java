/*
 * Shows a dialog listing files from the design directory and hands the chosen path to the hosting
 * activity through StringListener. onAttach reads the mode from the arguments, scans the directory
 * with a filter chosen by mode (and, for export, by export format), and builds the adapter.
 * onCreateDialog then shows that adapter in a list and sends the OK button to one of three
 * listener callbacks by mode. The mode and adapter fields carry state from onAttach to
 * onCreateDialog, so the listing reflects the directory as it was at attach time. The list is half
 * as tall as the activity's content area and is resized on configuration changes.
 */
package com.midania.crossstitcheditorpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class FileListDialogFragment extends android.support.v4.app.DialogFragment {
    StringListener listener = null;
    private FileListAdapter adapter = null;
    private DialogMode mode = DialogMode.OPEN;

    /**
     * The mode is stored under the "mode" key, which onAttach reads back, so the fragment must be
     * created here rather than through the bare constructor.
     */
    public static FileListDialogFragment newInstance(DialogMode dialogMode) {
        FileListDialogFragment f = new FileListDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("mode", dialogMode);
        f.setArguments(args);
        return f;
    }

    /**
     * Export mode lists the folder named after the current design inside the design directory;
     * open and delete list the design directory itself. The same path is shown as the dialog
     * message.
     */
    private String buildFilePath(final DialogMode dialogMode) {
        String filePath;
        if (dialogMode == DialogMode.EXPORT) {
            filePath = CrossStitchEditorApplication.getDesignDir() + File.separator + CrossStitchEditorApplication.getDesignName();
        } else {
            filePath = CrossStitchEditorApplication.getDesignDir();
        }
        return filePath;
    }

    private int getListHeight() {
        return (int) (0.5 * getActivity().getWindow().findViewById(android.R.id.content).getHeight());
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // A non-Activity context returns early, leaving the listener and adapter null and the mode
        // at OPEN.
        if (!(context instanceof Activity)) return;
        Activity activity = (Activity) context;
        try {
            listener = (StringListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnDesignDialogFragmentListener");
        }
        mode = (DialogMode) getArguments().get("mode");

        List<String> files = new ArrayList<>();
        String path = buildFilePath(mode);
        if (path != null) {
            File projectDir = new File(path);
            // The design's three fixed image names: the plain PNG, the palette image and the
            // preview image.
            final String imageColoredArray = CrossStitchEditorApplication.getDesignName() + ".png";
            final String imageColored = CrossStitchEditorApplication.getDesignName() + "-palette.png";
            final String imageUnited = CrossStitchEditorApplication.getDesignName() + "-preview.png";
            File[] dirFiles = projectDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    boolean result = false;
                    if (mode == DialogMode.EXPORT) {
                        // Example for design "rose": FILE_PDF keeps "rose.pdf" and anything ending
                        // in "pixelArt.png". IMAGE_ARRAY keeps every PNG whose name starts with
                        // "rose", comparing the extension case-insensitively, except "rose.png"
                        // itself. IMAGE_UNITED keeps only the three fixed names. Any other format
                        // leaves result false.
                        switch (CrossStitchEditorApplication.getExportFormat()) {
                            case FILE_PDF:
                                result = name.equals(CrossStitchEditorApplication.getDesignName() + ".pdf") || name.endsWith("pixelArt.png");
                                break;
                            case IMAGE_ARRAY:
                                result = !name.equals(imageColoredArray) && name.startsWith(CrossStitchEditorApplication.getDesignName()) && name.toLowerCase().endsWith(".png");
                                break;
                            case IMAGE_UNITED:
                                result = name.equals(imageColoredArray) || name.equals(imageUnited) || name.equals(imageColored);
                                break;
                        }
                    } else {
                        // In open and delete modes an entry is kept only if the design file path
                        // derived from its name exists, so entries without a design file are left
                        // out.
                        String designChosen = CrossStitchEditorApplication.getDesignFilePath(name);
                        File file = new File(designChosen);
                        result = file.exists();
                    }
                    return result;
                }
            });
            // listFiles returns null when the path is not a readable directory, leaving the list
            // empty.
            if (dirFiles != null) {
                for (File f : dirFiles) {
                    files.add(f.getName());
                }
                // Moving the palette image to the front and then the preview image puts preview
                // first and palette second; other entries keep the order listFiles gave.
                if (files.remove(imageColored)) {
                    files.add(0, imageColored);
                }
                if (files.remove(imageUnited)) {
                    files.add(0, imageUnited);
                }
            }
        }
        // This inflated view only supplies the context for the adapter; onCreateDialog inflates
        // its own copy for display.
        View userView = getActivity().getLayoutInflater().inflate(R.layout.dialog_list, (ViewGroup) getView());
        userView.findViewById(R.id.dialog_list_buttons).setVisibility(View.GONE);
        adapter = new FileListAdapter(userView.getContext(), mode == DialogMode.EXPORT ? FileListAdapter.ListType.FILE : FileListAdapter.ListType.DESIGN, files);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The content area's height changes on rotation, so the list height is recomputed from it.
        ListView listView = getDialog().findViewById(R.id.dialog_list_view);
        listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getListHeight()));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int titleId = -1;
        View userView = getActivity().getLayoutInflater().inflate(R.layout.dialog_list, (ViewGroup) getView());
        userView.findViewById(R.id.dialog_list_buttons).setVisibility(View.GONE);
        ListView listView = userView.findViewById(R.id.dialog_list_view);
        listView.setAdapter(adapter);
        listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getListHeight()));
        switch (mode) {
            case OPEN:
                titleId = R.string.choose_file;
                break;
            case EXPORT:
                titleId = R.string.file_export;
                break;
            case DELETE:
                titleId = R.string.file_delete;
                break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(userView)
                .setTitle(titleId)
                .setMessage(getString(R.string.dir) + ": " + buildFilePath(mode))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // Every mode passes the adapter's selected path: open goes to handleFirst,
                    // export to handleThird and delete to handleFourth.
                    public void onClick(DialogInterface dialog, int id) {
                        switch (mode) {
                            case OPEN:
                                listener.handleFirst(adapter.getSelectedPath());
                                break;
                            case EXPORT:
                                listener.handleThird(adapter.getSelectedPath());
                                break;
                            case DELETE:
                                listener.handleFourth(adapter.getSelectedPath());
                                break;
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    public enum DialogMode {OPEN, DELETE, EXPORT}
}
