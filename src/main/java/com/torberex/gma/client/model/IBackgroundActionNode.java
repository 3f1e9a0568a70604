package com.torberex.gma.client.model;

/**
 * An action that the client fires by itself, not the user: firing it does not make its window
 * the current one. Actions named in IDENTIFIERS count as such too.
 */
public interface IBackgroundActionNode extends IActionNode {
    String[] IDENTIFIERS = {"enterbackground", "enterforeground", "notificationpushed", "cordovacallback",
            "windowresized"};
}
