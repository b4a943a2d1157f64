package com.midania.crossstitcheditorpro;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Diálogo de renombrado de color de bordado.
 */
public class RenameDialog extends Dialog {
	/**
	 * Compared with equals against every palette entry, so the colour being renamed never counts
	 * as its own duplicate.
	 */
	final ThreadEntry item;
	final int itemId;
	OnBadgeChangeListener listener;
	boolean valid = true;
	
	/**
	 * Constructor
	 * @param position Posición del color en la paleta
	 * @param activity Componente que abre el diálogo; debe implementar OnBadgeChangeListener
	 * @param item Referencia al color de bordado
	 */
	public RenameDialog(int position, Fragment activity, ThreadEntry item) {
		super(activity.getActivity());
		this.itemId = position;
		this.item = item;
		try {
			// The opener must also be the listener; a failed cast is rethrown naming the opener
			// through its toString.
			listener = (OnBadgeChangeListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnBadgeChangeDialogListener");
		}
	}

	/** 
	 * Crea el contenido del dialogo del renombrado
	 */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.badge_change_dialog);
		final CrossStitchEditorApplication app = (CrossStitchEditorApplication) getContext().getApplicationContext();
		final EditText input = findViewById(R.id.dialog_rename_input);
		input.setText(item.getTextValue());
		input.requestFocus();
		input.addTextChangedListener(new TextWatcher() {
			@Override public void afterTextChanged(Editable s) {}
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence text, int start, int before, int count) {
				// Validity is reset on every edit, and an empty text stays valid here; the dismiss
				// handler skips empty input instead.
				valid = true;
				if (text.length() == 0) return;
				// The repeat check runs first, so a label that is both repeated and
				// non-alphanumeric shows the repeat error.
				for (ThreadEntry e : app.getPalette()) {
					// Exact, case-sensitive comparison with the other entries' current labels.
					if (!e.equals(item) && e.getTextValue().equals(text.toString())) {
						input.setError(getContext().getString(R.string.dialog_rename_error_repeat));
						valid = false;
						return;
					}
				}
				// Only letters and digits are accepted; a space or a symbol anywhere marks the
				// text invalid.
				for (int i = 0; i < text.length(); i++) {
					if (!Character.isLetterOrDigit(text.charAt(i))) {
						input.setError(getContext().getString(R.string.dialog_rename_error_invalid));
						valid = false;
						return;
					}
				}
			}});
		// The keyboard is requested once the dialog is showing.
		setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
		        InputMethodManager imgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		        imgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
			}
	    });
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// The rename is applied on dismiss; empty input keeps the current label and shows
				// no message.
				if (!input.getText().toString().isEmpty()) {
					if (valid) {
						// The listener receives the typed text with a leading "T".
						listener.renameItem(itemId, "T" + input.getText());
					}
					else {
						CrossStitchEditorApplication.showToast(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, getContext().getString(R.string.dialog_rename_error_empty));
					}
				}
				// The keyboard is hidden on every dismiss, whether or not a rename happened.
				InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(input.getWindowToken(), 0);	
			}});
	}
	
	/**
	 * Interfaz de comunicación del diálogo de renombrado con quien lo abre
	 *
	 */
	public interface OnBadgeChangeListener {
		/**
		 * Renombra un color de la paleta de bordado
		 * @param itemId Posición del color en la lista
		 * @param badge Nueva etiqueta para el color
		 */
		void renameItem(int itemId, String badge);
	}
}
