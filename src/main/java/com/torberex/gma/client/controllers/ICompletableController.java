package com.torberex.gma.client.controllers;

import com.torberex.gma.client.widgets.FEditText;

/**
 * A field controller whose edit text can show a completer's proposals.
 */
public interface ICompletableController {
    FEditText getEdit();

    CompleterController getCompleterController();

    boolean hasWidgetValueChanged();

    void sendValueAndCursorsIfModified();
}
