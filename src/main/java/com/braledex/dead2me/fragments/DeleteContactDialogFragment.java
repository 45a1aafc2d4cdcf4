/*
 * Shows a two-button confirmation dialog for removing a contact and hands the choice back to the
 * hosting MainActivity. Delete passes the stored URI to deleteContact, and Don't Delete calls
 * cancelDeleteDialog. newInstance must run before the dialog is shown, because it stores the URI
 * that the Delete button reads.
 */
package com.braledex.dead2me.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.braledex.dead2me.MainActivity;

public class DeleteContactDialogFragment extends DialogFragment {

	/**
	 * This field is static, so every instance shares it and the last newInstance call decides
	 * which contact is deleted.
	 */
	public static Uri mUri;

	public static DeleteContactDialogFragment newInstance(Uri contactUri) {
		mUri = contactUri;
		DeleteContactDialogFragment frag = new DeleteContactDialogFragment();
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Both listeners cast the host activity to MainActivity, so the fragment has to be shown
		// from that activity or a click throws ClassCastException.
		return new AlertDialog.Builder(getActivity()).setTitle("Delete Contact").setMessage("Now that this contact is dead to you would you like to delete them from your contacts.")
				.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						((MainActivity) getActivity()).deleteContact(mUri);
					}
				}).setNegativeButton("Don't Delete", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						((MainActivity) getActivity()).cancelDeleteDialog();
					}
				}).create();
	}

}
