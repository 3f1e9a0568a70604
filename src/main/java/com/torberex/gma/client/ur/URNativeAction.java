package com.torberex.gma.client.ur;

/**
 * List of native actions that the client can send to the UR wrapper.
 */
public enum URNativeAction {

    ENTER_BACKGROUND("enterbackground"),
    ENTER_FOREGROUND("enterforeground"),
    NOTIFICATION_PUSHED("notificationpushed"),
    CORDOVA_CALLBACK("cordovacallback"),
    BACK("back");

    private final String mName;

    URNativeAction(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

}
