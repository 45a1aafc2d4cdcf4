/*
 * Dialog fragment for the graveyard; newInstance only constructs it, with no arguments.
 */
package com.braledex.dead2me.fragments;

import android.support.v4.app.DialogFragment;

/**
 * The graveyard's context dialog.
 */
public class GraveyardContextDialogFragment extends DialogFragment {

	public static GraveyardContextDialogFragment newInstance() {
		return new GraveyardContextDialogFragment();
	}
}
