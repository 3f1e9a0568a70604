/*
 * Routes runtime permission results from the activity to the objects that asked for them. Callers
 * register an IPermissionsRequester per permission name with requestPermission. When
 * onRequestPermissionsResult arrives, the waiting requesters for each reported permission are
 * taken out of the registry and grouped by requester. Each requester is then told about the raw
 * result, its granted names and its denied names. Both methods work on the registry under one
 * lock, so registration from other threads never interleaves with result delivery.
 */
package com.torberex.gma.core.android;

import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;

import com.torberex.gma.extension.v1.IPermissionsRequester;
import com.torberex.gma.extension.v1.IRequestPermissionsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class AppCompatRequestPermissionsActivity extends AppCompatActivity
	implements IRequestPermissionsHelper {

	private final Object   		mLock             = new Object();
	/**
	 * Registry keyed by permission name; each list holds the requesters waiting for that
	 * permission in registration order, and the same requester may appear more than once.
	 */
	private HashMap<String, List<IPermissionsRequester>> mPermissionRequesters = new HashMap<>();

	/**
	 * Only records the requester; it is served by the next result that reports this permission and
	 * is then dropped, so a later result needs a fresh registration.
	 */
	@Override
	public void requestPermission(IPermissionsRequester permissionRequester, String permission) {

		Log.v("public void requestPermission(permissionRequester='",
			permissionRequester, "', permission='",
			permission, "')");

		synchronized(mLock) {
			if(mPermissionRequesters.get(permission) != null) {
				List<IPermissionsRequester> permissionRequesters = mPermissionRequesters.get(permission);
				permissionRequesters.add(permissionRequester);
			} else {
				List<IPermissionsRequester> permissionRequesters = new ArrayList<>();
				permissionRequesters.add(permissionRequester);
				mPermissionRequesters.put(permission, permissionRequesters);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		Log.v("public void onRequestPermissionsResult(requestCode='",
			requestCode, "', grantResults='",
			grantResults, "')");

		synchronized(mLock) {

			ArrayList<String> grantedPermissions = new ArrayList<>();
			ArrayList<String> deniedPermissions = new ArrayList<>();

			// grantResults is read at the same index as permissions, so both arrays are expected
			// to have equal length; any value other than PERMISSION_GRANTED counts as denied.
			for(int i = 0; i < permissions.length; i++) {
				String permission   = permissions[i];
				int    permissionGrant = grantResults[i];

				Log.d("[CORE] Got new request permission result: ", permission);
				if(permissionGrant == PackageManager.PERMISSION_GRANTED) {
					Log.d("[CORE] Permission '", permission, "' granted");
					grantedPermissions.add(permission);
				} else {
					Log.d("[CORE] Permission '", permission, "' denied");
					deniedPermissions.add(permission);
				}
			}

			// Group the permissions by requester
			HashMap<IPermissionsRequester, List<String>> grantedPermissionRequestersHashMap = new HashMap<>();
			for(String grantedPermission : grantedPermissions) {
				// The entry is removed rather than read, so each registration is answered once; a
				// permission nobody registered for gives null and is skipped. A requester
				// registered twice for one permission gets that name twice in its list.
				List<IPermissionsRequester> permissionRequesterList = mPermissionRequesters.remove(grantedPermission);
				if(permissionRequesterList != null) {
					for(IPermissionsRequester permissionRequester : permissionRequesterList) {
						if(grantedPermissionRequestersHashMap.get(permissionRequester) != null) {
							List<String> permissionsList = grantedPermissionRequestersHashMap.get(permissionRequester);
							permissionsList.add(grantedPermission);
						} else {
							List<String> permissionsList = new ArrayList<>();
							permissionsList.add(grantedPermission);
							grantedPermissionRequestersHashMap.put(permissionRequester, permissionsList);
						}
					}
				}
			}

			HashMap<IPermissionsRequester, List<String>> deniedPermissionRequestersHashMap = new HashMap<>();
			for(String deniedPermission : deniedPermissions) {
				List<IPermissionsRequester> permissionRequesterList = mPermissionRequesters.remove(deniedPermission);
				if(permissionRequesterList != null) {
					for(IPermissionsRequester permissionRequester : permissionRequesterList) {
						if(deniedPermissionRequestersHashMap.get(permissionRequester) != null) {
							List<String> permissionsList = deniedPermissionRequestersHashMap.get(permissionRequester);
							permissionsList.add(deniedPermission);
						} else {
							List<String> permissionsList = new ArrayList<>();
							permissionsList.add(deniedPermission);
							deniedPermissionRequestersHashMap.put(permissionRequester, permissionsList);

						}
					}
				}
			}

			// Callbacks run while mLock is held; a requester may still call requestPermission from
			// inside them, because the monitor is reentrant and these loops walk the local maps,
			// not the registry. Example: A waits for CAMERA and MIC and B waits for MIC; with
			// CAMERA granted and MIC denied, A gets onPermissionResult with the full arrays and
			// then onPermissionGranted with CAMERA, both get onPermissionDenied with MIC, and B
			// gets no onPermissionResult. Order across requesters follows HashMap iteration.
			for(IPermissionsRequester permissionRequester : grantedPermissionRequestersHashMap.keySet()) {
				permissionRequester.onPermissionResult(requestCode, permissions, grantResults);
			}

			for(IPermissionsRequester permissionRequester : grantedPermissionRequestersHashMap.keySet()) {
				List<String> grantedPermissionsList = grantedPermissionRequestersHashMap.get(permissionRequester);
				if(grantedPermissionsList.size() > 0) {
					permissionRequester.onPermissionGranted(requestCode, grantedPermissionsList.toArray(new String[grantedPermissionsList.size()]));
				}
			}

			for(IPermissionsRequester permissionRequester : deniedPermissionRequestersHashMap.keySet()) {
				List<String> deniedPermissionsList = deniedPermissionRequestersHashMap.get(permissionRequester);
				if(deniedPermissionsList.size() > 0) {
					permissionRequester.onPermissionDenied(requestCode, deniedPermissionsList.toArray(new String[deniedPermissionsList.size()]));
				}
			}
		}
	}
}
