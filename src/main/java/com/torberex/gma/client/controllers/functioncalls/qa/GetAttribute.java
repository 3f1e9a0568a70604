/*
 * Parses a JSON widget descriptor and an attribute name into a GetAttributeData, then replies with
 * the value computed by the inherited getAttribute. The work runs in a Runnable posted to the
 * window's decor view, so the reply arrives on the UI thread after invoke has returned.
 */
package com.torberex.gma.client.controllers.functioncalls.qa;

import android.view.View;

import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.android.Log;

import org.json.JSONArray;

public class GetAttribute extends AbstractGetAttributeFonctionCall {

    @Override
    public void invoke(final Object[] args) throws RuntimeException {
        Log.v("public void invoke(args='", args, "')");

        if(args.length != 2) {
            throwIllegalArgumentException(Arg.TWO);
        }

        View view = getCurrentActivity().getWindow().getDecorView();
        view.post(new Runnable() {
            @Override
            public void run() {
                GetAttributeData data = new GetAttributeData();

                try {
                    // args[0] must be a JSON array whose element 0 is the widget array and element
                    // 1 the aui name, e.g. [[12,"Button"],"main"] or [[12,"Table","3"],"main"].
                    JSONArray info = new JSONArray((String) args[0]);

                    data.mAttribute = Attribute.fromName((String)args[1]);

                    JSONArray widget = info.getJSONArray(0);

                    data.mAuiName = info.getString(1);

                    // Widget element 0 is the integer id reference and element 1 the node type. A
                    // third element, when present, is the sub id reference.
                    data.mIdRef = widget.getInt(0);

                    data.mNodeType = widget.getString(1);

                    if(widget.length() == 3) {
                        data.mSubIdRef = widget.getString(2);
                    }

                    StringBuilder msg = new StringBuilder("QA: getAttribute");

                    for (Object arg : args) {
                        msg.append(" ").append(arg);
                    }

                    Log.d(msg.toString());

                    returnValues(getAttribute(data));
                } catch (Exception e) {
                    Log.e(e);
                    raiseError(e.getMessage());
                }
            }
        });
    }

}
