/*
 * Reports the kind of the active network as the name of a ConnectivityType. NetHelper reads the
 * active network type and the static mapper translates it; the arguments are not checked.
 */
package com.torberex.gma.client.controllers.functioncalls.mobile;

import android.net.ConnectivityManager;

import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.NetHelper;

public class Connectivity extends AbstractFunctionCall {

	@Override
	public void invoke(Object[] args) throws RuntimeException {
		Log.v("public void invoke(args='", args, "')");
		int networkType = NetHelper
				.getActiveNetworkType(getCurrentActivity());
		ConnectivityType connectivityType = getConnectivityTypeFromNetworkType(networkType);
		// name() gives the constant's text, for example "MobileNetwork".
		returnValues(connectivityType.name());
	}

	public static ConnectivityType getConnectivityTypeFromNetworkType(
			int networkType) {
		ConnectivityType connectivity = ConnectivityType.NONE;
		// Only TYPE_MOBILE and TYPE_WIFI are mapped; any other value, such as TYPE_ETHERNET,
		// yields NONE.
		switch (networkType) {
		case ConnectivityManager.TYPE_MOBILE:
			connectivity = ConnectivityType.MobileNetwork;
			break;
		case ConnectivityManager.TYPE_WIFI:
			connectivity = ConnectivityType.WIFI;
			break;
		}
		return connectivity;
	}

	public enum ConnectivityType {
		NONE, MobileNetwork, WIFI,
	}
}
