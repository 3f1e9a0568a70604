/*
 * Replies with the text currently in the table filter field of the action bar. It raises an error
 * when the field is missing or not visible on screen.
 */
package com.torberex.gma.client.controllers.functioncalls.qa;

import android.view.ViewGroup;
import android.widget.EditText;

import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.ViewHelper;

public class GetTableFilter extends AbstractFunctionCall {

	@Override
	public void invoke(Object[] args) throws RuntimeException {
        Log.v("public void invoke(args='", args, "')");

		if (args.length != 0) {
	        throwIllegalArgumentException(Arg.NO);
		}
		ViewGroup actionBar = ViewHelper.getActionBar(getCurrentActivity());
		// findViewById gives null when the action bar has no view with this id, which leads to the
		// error branch below.
		EditText filterWidget = (EditText) actionBar.findViewById(R.id.filter_edit);
		if (filterWidget != null) {
			if(ViewHelper.visibleOnScreen(filterWidget)) {
				returnValues(filterWidget.getText().toString());
			} else {
				raiseError("Filter widget not visible on the screen");
			}
		} else {
			raiseError("No filter widget present in the action bar");
		}
	}

}
