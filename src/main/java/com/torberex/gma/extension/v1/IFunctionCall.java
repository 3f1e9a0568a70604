package com.torberex.gma.extension.v1;

import android.content.Intent;
import android.os.Bundle;

/**
 * A front call: a public class with a public no-argument constructor, found by its package
 * (module) and class (function) names. It answers through its {@link IFunctionCallController}.
 */
public interface IFunctionCall
{
    void setFunctionCallController(IFunctionCallController controller);

    /** Runs the call with the runtime's arguments; throws IllegalArgumentException for a wrong count. */
    void invoke(Object[] args) throws RuntimeException;

    void onSaveInstanceState(Bundle state);

    void onRestoreInstanceState(Bundle state);

    void onActivityResult(int resultCode, Intent data);

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
