/*
 * Runs a named JavaScript function inside a web component's page and hands its result back to the
 * caller asynchronously. invoke finds the component by field name, builds one script string,
 * registers itself as the controller's result listener and queues the script. The controller later
 * answers through onJavascriptCallResult. If a console error is logged while this script is the
 * last one sent, it answers through onJavascriptCallError instead. It makes that match by
 * comparing against getJSCommand, so mJSCommand must hold exactly the string that was queued.
 */
package com.torberex.gma.client.controllers.functioncalls.webComponent;

import android.util.Base64;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.client.controllers.functioncalls.IJavascriptCallResultListener;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.FormFieldNode;
import com.torberex.gma.client.model.FormNode;
import com.torberex.gma.client.model.WebComponentNode;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.StringHelper;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class Call extends AbstractFunctionCall implements IJavascriptCallResultListener {
    private String mJSCommand;

    /*
     ** PUBLIC INTERFACE ***********************************************************************
     */

    @Override
    public void invoke(Object[] args) throws RuntimeException {
        Log.v("public void invoke(args='", args, "')");

        // args[0] is the form field name and args[1] the function to call; every further entry
        // becomes an argument of that function.
        if (args.length < 2) {
            throwIllegalArgumentException(Arg.TWO, Arg.MORE);
        }

        String auiName  = (String) args[0];

        WebComponentNode webComponentNode = null;

        AbstractClientActivity activity = (AbstractClientActivity) getCurrentActivity();
        // find the webcomponent
        Iterable<WebComponentNode> webComponentNodes = activity.getCurrentApplication()
                .getUserInterfaceNode().getDescendants(WebComponentNode.class);

        // Takes the first component whose parent form field has the name and whose nearest FORM
        // ancestor is visible. A field with no form ancestor never matches, so a same-named field
        // in a hidden form is skipped.
        for (WebComponentNode wcNode : webComponentNodes) {
            FormFieldNode fn = (FormFieldNode)wcNode.getParent();
            AbstractNode parentNode = fn.getParent();
            while ((parentNode != null) && (parentNode.getType().equals(AbstractNode.NodeType.FORM) == false)) {
                parentNode = parentNode.getParent();
            }
            FormNode form = (FormNode) parentNode;
            if ((fn.getAuiName().equals(auiName) == true) && (form != null &&
                    form.getAuiHidden().equals(AbstractNode.Visibility.VISIBLE))) {
                webComponentNode = wcNode;
                break;
            }

        }

        if (webComponentNode == null) {
            raiseError("Cannot find webcomponent with name " + auiName);
            return;
        }

        /* Function name */
        // the function name is unique for each call
        String uniqFunctionSub = Base64.encodeToString(UUID.randomUUID().toString().getBytes(), Base64.NO_WRAP);
        // The random suffix keeps this helper variable from clashing with one defined by an
        // earlier call. The helper returns objects and arrays as JSON text and other values
        // unchanged.
        String getTypeFunctionName = "_getStringFromType" + uniqFunctionSub;

        StringBuilder jsCode = new StringBuilder();
        jsCode.append("var ");
        jsCode.append(getTypeFunctionName);
        jsCode.append(" = function(obj) {if (Array.isArray(obj) || (obj != null && typeof obj == 'object')) { return JSON.stringify(obj); } else { return obj; }};");
        // Example: "function(CallParam1,{"json":true, "val": 0});"
        jsCode.append(webComponentNode.getController().getWebComponentWebViewInterface().getDomainName());
        jsCode.append(".getReturnValue(");
        jsCode.append(getTypeFunctionName);
        jsCode.append("(");
        // args[1] is inserted verbatim as JavaScript. With args {"w", "f", 3, "a"} the script ends
        // in getReturnValue(helper(f(3,"a")));
        jsCode.append(args[1]);
        jsCode.append("(");

        /* Parameters */
        for (int i = 2; i < args.length; i++) {
            if (args[i] == null) {
                jsCode.append("null");
            } else if (args[i] instanceof Integer ||
                    args[i] instanceof Double) {
                jsCode.append((args[i]).toString());
            } else if (args[i] instanceof JSONObject ||
                    args[i] instanceof JSONArray) {
                jsCode.append((args[i]).toString());
            } else {
                jsCode.append('"');
                jsCode.append(StringHelper.escape((String) args[i]));
                jsCode.append('"');
            }
            // Add comma except for the last argument
            if (i != args.length - 1) {
                jsCode.append(",");
            }
        }

        jsCode.append(")");
        jsCode.append(")");
        jsCode.append(");");
        mJSCommand = jsCode.toString();
        // The listener is set before queueing so that the result or console error for this script
        // reaches this call. If the web view is not ready yet, the script waits in the
        // controller's queue.
        webComponentNode.getController().setJavascriptCallResultListener(this);
        webComponentNode.getController().registerJavascriptCall(mJSCommand);
        webComponentNode.getController().getView().requestLayout();
    }

    /*
     ** IJavascriptCallResultListener **********************************************************
     */


    @Override
    public void onJavascriptCallResult(String value) {
        // A Java null and the strings "null" and "undefined" all yield a single null return value;
        // anything else is returned as the string.
        Log.v("public void onJavascriptCallResult(value='", value, "')");
        // "null" and "undefined" are returned as a null value
        if ((value == null) || (value.equals("null") == true) || (value.equals("undefined") == true)) {
            returnValues(new Object[] {null});
        } else {
            returnValues(value);
        }
    }

    @Override
    public void onJavascriptCallError(String value) {
        // Reached when the controller matches a console error to this script; the controller
        // clears its listener afterwards, so no result follows.
        Log.v("public void onJavascriptCallError(value='", value, "')");
        raiseError(value);
    }

    @Override
    public String getJSCommand() {
        return mJSCommand;
    }
}
