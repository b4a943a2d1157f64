/*
 * Hosts the design file buttons and a rotating tip line, turning presses into dialogs, a system
 * image chooser, toasts or "button_pressed" URIs handed to the attached activity. Storage actions
 * check their permission first, and a missing one is requested with a code from 111 to 117.
 * onRequestPermissionsResult records a granted code, and onResume replays the matching action once
 * before clearing it. A picked background image comes back through onActivityResult and is stored
 * in the application before the activity is told.
 */
package com.midania.crossstitcheditorpro;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Random;

/**
 * Design file actions. Each storage action first checks its permission; if the permission is
 * missing, it asks using an action-specific code that onResume later replays.
 */
public class DesignToolsFragment extends android.support.v4.app.Fragment implements View.OnClickListener {
    /**
     * The attached activity, cast in onAttach; it receives every URI built by notifyAction.
     */
    private UriCallback listener;
    /**
     * Request code granted but not yet acted on; 0 means nothing is pending, and onResume resets
     * it to 0 after acting.
     */
    private int pendingPermissionRequest = 0;

    /**
     * Static, so the tip position is shared by every instance and kept across view re-creation
     * until onCreateView picks a new random one.
     */
    private static int lastTipIndex = 0;

    /**
     * Encodes the action as a URI of the form button_pressed:<id>, adding #<nested> when a nested
     * action is given; for example, id 7 with nested "design" gives "button_pressed:7#design".
     */
    private void notifyAction(int actionId, String nestedAction) {
        Uri uri = Uri.parse("button_pressed"  + ":" + actionId + (nestedAction == null ? "" : ("#" + nestedAction)));
        // The listener is cleared in onDetach, so actions after that are dropped.
        if(listener != null) {
            listener.onUriSelected(uri);
        }
    }

    public static DesignToolsFragment newInstance(int sectionNumber) {
        DesignToolsFragment fragment = new DesignToolsFragment();
        Bundle args = new Bundle();
        // Read back under the same key in onAttach to update the title.
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1, used by the background image chooser, is handled; a cancelled or
        // empty result leaves the stored URI unchanged.
        switch(requestCode) {
            case 1:
                if(resultCode == Activity.RESULT_OK && data != null) {
                    // The URI is stored before the activity is notified, so it is already set when
                    // the notification is delivered.
                    CrossStitchEditorApplication.setUri(data.getData());

                    notifyAction(R.id.backgroundImageButton, null);
                }
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // The title update casts the host to MainActivity, so any other activity throws
        // ClassCastException here, before the listener cast is tried.
        super.onAttach(activity);
        ((MainActivity) activity).updateTitle(getArguments().getInt("section_number"));
        try {
            listener = (UriCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_designtools, container, false);

        ((Button)rootView.findViewById(R.id.openButton)).setOnClickListener(this);
        ((Button)rootView.findViewById(R.id.backgroundImageButton)).setOnClickListener(this);

        ((Button)rootView.findViewById(R.id.closeButton)).setOnClickListener(this);
        ((Button)rootView.findViewById(R.id.newButton)).setOnClickListener(this);

        ((Button)rootView.findViewById(R.id.saveButton)).setOnClickListener(this);

        ((ImageButton)rootView.findViewById(R.id.importButton)).setOnClickListener(this);
        ((ImageButton)rootView.findViewById(R.id.exportButton)).setOnClickListener(this);

        ((ImageButton)rootView.findViewById(R.id.deleteButton)).setOnClickListener(this);
        ((ImageButton)rootView.findViewById(R.id.copyButton)).setOnClickListener(this);

        // A fresh random starting tip on each view creation; nextInt throws if tip_array is empty,
        // so the array needs at least one entry.
        Random rand = new Random();

        String[] tips = getResources().getStringArray(R.array.tip_array);
        lastTipIndex = rand.nextInt(tips.length);

        TextView tipView = rootView.findViewById(R.id.tip_TextView);
        tipView.setText(tips[lastTipIndex]);
        tipView.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onClick(View view) {
        // The cast requires the application object to be a CrossStitchEditorApplication; it is
        // used for the design's file-name checks.
        CrossStitchEditorApplication app = (CrossStitchEditorApplication) getActivity().getApplication();
        switch (view.getId()) {
            // Closing clears the shared design URI to Uri.EMPTY before notifying, and it needs no
            // permission.
            case R.id.closeButton:
                CrossStitchEditorApplication.setUri(Uri.EMPTY);
                notifyAction(view.getId(), null);
                break;
            case R.id.newButton:
                // A new design is refused while the current design has a file name; otherwise
                // write permission is needed, requested under code 115.
                if(app.getDesign().hasFileName()) {
                    CrossStitchEditorApplication.showToast(Gravity.CENTER,
                            getString(R.string.app_message_need_to_close_first));
                } else if(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Ask for permission
                    requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 115);
                } else {
                    notifyAction(R.id.newButton, null);
                }
                break;
            case R.id.openButton:
                // Opening needs read permission, requested under code 111, before the OPEN file
                // list is shown.
                if(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Ask for permission
                    requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 111);
                } else {
                    android.support.v4.app.DialogFragment dialog = FileListDialogFragment.newInstance(FileListDialogFragment.DialogMode.OPEN);
                    dialog.show(getFragmentManager(), "open_design_dialog");
                }
                break;
            case R.id.saveButton:
                // The file-name dialog is offered only for a design without a file name; a named
                // design just gets a toast. Write permission uses code 114.
                if(!app.getDesign().hasFileName()) {
                    if(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // Ask for permission
                        requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 114);
                    } else {
                        android.support.v4.app.DialogFragment dialog = new FileNameDialogFragment();
                        dialog.show(getFragmentManager(), "save_design_dialog");
                    }
                } else {
                    CrossStitchEditorApplication.showToast(Gravity.CENTER, getString(R.string.app_message_not_empty_design_filename));
                }
                break;
            case R.id.importButton:
                // Import needs write permission under code 116 and is handed to the activity
                // rather than shown here.
                if(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Ask for permission
                    requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 116);
                } else {
                    notifyAction(R.id.importButton, null);
                }
                break;
            case R.id.exportButton:
                // Export and copy both require an open design, judged by a non-empty design path;
                // their read permission codes are 117 and 113.
                if(!CrossStitchEditorApplication.getDesignPath().isEmpty()) {
                    if(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // Ask for permission
                        requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 117);
                    } else {
                        android.support.v4.app.DialogFragment dialog = FileListDialogFragment.newInstance(FileListDialogFragment.DialogMode.EXPORT);
                        dialog.show(getFragmentManager(), "export_design_dialog");
                    }
                } else {
                    CrossStitchEditorApplication.showToast(Gravity.CENTER, getString(R.string.app_message_should_open_design_first));
                }
                break;
            case R.id.backgroundImageButton:
                // Asks apps offering openable local images; no storage permission is checked, and
                // the result returns to onActivityResult with code 1.
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                //--start-activity:
                startActivityForResult(Intent.createChooser(intent, getString(R.string.app_title_choose_image)),1);
                break;
            case R.id.copyButton:
                if(!CrossStitchEditorApplication.getDesignPath().isEmpty()) {
                    if(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // Ask for permission
                        requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 113);
                    } else {
                        // The current design path is passed as the nested part of the URI.
                        notifyAction(R.id.copyButton, CrossStitchEditorApplication.getDesignPath());
                    }
                } else {
                    CrossStitchEditorApplication.showToast(Gravity.CENTER,
                            getString(R.string.app_message_should_open_design_first));
                }

                break;
            case R.id.deleteButton:
                // Delete needs write permission, requested under code 112, before the DELETE file
                // list opens.
                if(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Ask for permission
                    requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 112);
                } else {
                    android.support.v4.app.DialogFragment dialog = FileListDialogFragment.newInstance(FileListDialogFragment.DialogMode.DELETE);
                    dialog.show(getFragmentManager(), "delete_design_dialog");
                }
                break;
            case R.id.tip_TextView:
                String[] tips = getResources().getStringArray(R.array.tip_array);
                // Advances to the next tip and wraps around; with 3 tips, index 2 becomes 0 and
                // index 0 becomes 1.
                lastTipIndex = lastTipIndex + 1 == tips.length ? 0 : lastTipIndex + 1;

                ((TextView)view.findViewById(R.id.tip_TextView)).setText(tips[lastTipIndex]);

                break;
            default:
                break;
        }
        // Logged for every click, including tip taps and unmatched ids.
        Log.i("Button pressed:", String.valueOf(view.getId()));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Only the code is recorded here, and the action itself runs in onResume once the
            // fragment resumes after the permission dialog. A denial leaves the pending code
            // untouched and only shows a toast.
            pendingPermissionRequest = requestCode;
        } else {
            // Permission denied
            Toast.makeText(getContext(), R.string.app_permission_denied, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each code repeats the action its button takes when permission is already held; the
        // design-path checks made at click time are not repeated, and the copy path is read again
        // at this point.
        switch (pendingPermissionRequest) {
            case 111:
                // Open design permission granted
                android.support.v4.app.DialogFragment dialog = FileListDialogFragment.newInstance(FileListDialogFragment.DialogMode.OPEN);
                dialog.show(getFragmentManager(), "open_design_dialog");
                break;
            case 112:
                dialog = FileListDialogFragment.newInstance(FileListDialogFragment.DialogMode.DELETE);
                dialog.show(getFragmentManager(), "delete_design_dialog");
                break;
            case 113:
                notifyAction(R.id.copyButton, CrossStitchEditorApplication.getDesignPath());
                break;
            case 114:
                dialog = new FileNameDialogFragment();
                dialog.show(getFragmentManager(), "save_design_dialog");
                break;
            case 115:
                notifyAction(R.id.newButton, null);
                break;
            case 116:
                notifyAction(R.id.importButton, null);
                break;
            case 117:
                dialog = FileListDialogFragment.newInstance(FileListDialogFragment.DialogMode.EXPORT);
                dialog.show(getFragmentManager(), "export_design_dialog");
                break;
            default:
                break;
        }
        // Cleared after every resume, so a granted request is replayed exactly once.
        pendingPermissionRequest = 0;
    }
}
