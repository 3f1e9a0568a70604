/*
 * Collects the display texts of a combo box found by node id and replies with them as a JSON array
 * string. The node may be the combo box itself or a form field with a combo box child. After
 * collecting the texts it sends a BACK key from a background thread, and only then replies. The
 * reply or the error is posted back to the UI thread.
 */
package com.torberex.gma.client.controllers.functioncalls.qa;

import android.app.Instrumentation;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.controllers.ComboBoxController;
import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.ComboBoxNode;
import com.torberex.gma.client.model.FormFieldNode;
import com.torberex.gma.core.android.Log;

import org.json.JSONArray;

public class GetComboboxItems extends AbstractFunctionCall {

    @Override
    public void invoke(Object[] args) throws RuntimeException {

        Log.v("public void invoke(args='", args, "')");

        if (args.length != 1) {
            throwIllegalArgumentException(Arg.ONE);
        }

        final AbstractClientActivity activity = (AbstractClientActivity) getCurrentActivity();
        // args[0] must be an Integer node id; any other type throws ClassCastException.
        AbstractNode node = activity.getCurrentApplication().getNodesManager().getNode((Integer)args[0]);

        if (node != null) {
            ComboBoxController controller = null;

            if (node instanceof ComboBoxNode) {
                controller = ((ComboBoxNode) node).getController();
            } else if (node instanceof FormFieldNode && node.getFirstChild(ComboBoxNode.class) != null) {
                controller = node.getFirstChild(ComboBoxNode.class).getController();
            }

            if (controller != null) {
                // Each item view is built from this fresh adapter with no recycled view and no
                // parent, then cast to TextView. Item views of any other type throw
                // ClassCastException.
                ListAdapter adapter = controller.createAdapter();
                final JSONArray jsonArray = new JSONArray();

                for (int i = 0; i < adapter.getCount(); i++) {
                    TextView text = (TextView) adapter.getView(i, null, null);
                    // Items "Red" and "Green" give the reply ["Red","Green"], and an empty adapter
                    // gives [].
                    jsonArray.put(text.getText());
                }

                (new Thread() {
                    @Override
                    public void run() {
                        try {
                            Instrumentation inst = new Instrumentation();
                            // sendKeyDownUpSync blocks until the key is handled and may not be
                            // called from the main thread, which is why the key is sent from this
                            // separate thread.
                            inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);

                            // returnValues and raiseError are posted back to the activity's UI
                            // thread rather than called from the worker thread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    returnValues(jsonArray.toString());
                                }
                            });

                        } catch (final Exception e) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    raiseError("exception when sendKeyDownUpSync: " + e.toString());
                                }
                            });
                        }
                      }
                }).start();
            }
            else {
                raiseError("focused node isn't a combobox");
            }
        }
        else {
            raiseError("no focused node");
        }
    }
}
