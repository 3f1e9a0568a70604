package com.torberex.gma.client.controllers;

import com.torberex.gma.client.widgets.AlertDialog;

/**
 * A controller that opens a picker dialog.
 */
public interface IDialogContainer {
    /**
     * @return the dialog currently shown, or null
     */
    AlertDialog getDialog();
}
