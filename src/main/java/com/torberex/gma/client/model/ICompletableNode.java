package com.torberex.gma.client.model;

import com.torberex.gma.client.controllers.ICompletableController;

/**
 * A field node that can hold a Completer. It does not extend INode: its getController() gives
 * the completable controller, so a node class implements it by returning its own controller
 * class (e.g. EditController), which is both an AbstractController and an ICompletableController.
 */
public interface ICompletableNode {
    ICompletableController getController();
}
