package com.torberex.gma.client.controllers;

import com.torberex.gma.client.model.AbstractLineController;

/**
 * The controller of a table or scroll grid, told when its line controllers come and go.
 */
public interface IMultipleValuesContainerController {
    void onLineControllerAdded(int position, AbstractLineController lineController);

    void onLineControllerRemoved(AbstractLineController lineController);
}
