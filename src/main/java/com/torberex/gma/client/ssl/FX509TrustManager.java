/*
 * Checks server certificate chains first with the platform's default trust manager, then falls
 * back in order to CA certificates found by KeyStoreScanner and, in debug builds only, to
 * user-allowed certificates and a blocking popup. User allowances are keyed by subject name and
 * URL host and are kept either in a caller-supplied session list or in the allowed_certificates
 * table. The popup's answer arrives through a local broadcast that records the choice, invokes the
 * optional callback and wakes the thread blocked in checkServerTrusted. isAllowedByUser reports
 * whether a chain passed only because of such an allowance.
 */
package com.torberex.gma.client.ssl;

import static com.torberex.gma.client.ssl.AllowCertificatePopupActivity.ANSWER;
import static com.torberex.gma.client.ssl.AllowCertificatePopupActivity.CERTIFICATE_ALLOW_INTENT_FILTER;
import static com.torberex.gma.client.ssl.AllowCertificatePopupActivity.MESSAGE;
import static com.torberex.gma.client.ssl.AllowCertificatePopupActivity.NO;
import static com.torberex.gma.client.ssl.AllowCertificatePopupActivity.YES;
import static com.torberex.gma.client.ssl.AllowCertificatePopupActivity.YES_TO_ALL;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.BaseColumns;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torberex.gma.core.BuildConfig;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.db.helpers.SettingsDbHelper;
import com.torberex.gma.vm.KeyStoreScanner;

import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class FX509TrustManager implements X509TrustManager {
	private final Context mContext;
	/**
	 * Owned by the caller and may be shared across instances; every access here locks on the list
	 * itself. When null, YES answers are not recorded and no session allowances are checked.
	 */
	private final ArrayList<AllowedCertificate> mSessionAllowedCertificates;
	private final X509TrustManager mStandardTrustManager;
	private final OnResponseCallback mOnResponseCallback;
	/**
	 * Only the host part is used, so an allowance made for one host does not cover another.
	 */
	private final URL mUrl;
	// Set when the chain passed only because the user allowed it
	private volatile boolean mAllowedByUser;

	public FX509TrustManager(Context context, URL url, ArrayList<AllowedCertificate> sessionAllowedCertificates, OnResponseCallback onResponseCallback) throws NoSuchAlgorithmException, KeyStoreException {
		Log.v("public FX509TrustManager(context='", context, "', url='", url, "', sessionAllowedCertificates='", sessionAllowedCertificates, "', onResponseCallback='", onResponseCallback, "')");

		mContext = context;
		mOnResponseCallback = onResponseCallback;
		mSessionAllowedCertificates = sessionAllowedCertificates;
		mUrl = url;

		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init((KeyStore) null); // Re-use the standard Java KeyStore

		TrustManager[] standardTrustManagers = factory.getTrustManagers();
		// An empty result is reported as NoSuchAlgorithmException, so construction fails instead
		// of leaving no delegate.
		if (standardTrustManagers.length == 0) {
			throw new NoSuchAlgorithmException("no trust manager found");
		}
		// The first manager is cast directly; a non-X509 first entry would throw
		// ClassCastException here.
		mStandardTrustManager = (X509TrustManager) standardTrustManagers[0];
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		Log.v("public void checkClientTrusted(chain='", chain, "', authType='", authType, "')");

		Log.d("[CLIENT] Check client trusted:  authType: ", authType);
		for (X509Certificate aChain : chain) {
			Log.d("[CLIENT] Check server certificate CA=", aChain.getSubjectDN());
		}
		// Client chains are judged by the default manager alone; the loop above only logs.
		mStandardTrustManager.checkClientTrusted(chain, authType);
	}
	
	/**
	 * True when any certificate returned by the scanner signed part of the chain according to
	 * isChainIssuedBy; false if the scanner fails to initialise or a KeyStoreException stops the
	 * scan.
	 */
	private boolean checkCertificatesAuthorityInstalledOnDevice(X509Certificate[] chain) {
		Log.v("private boolean checkCertificatesAuthorityInstalledOnDevice(chain='", chain, "')");

		boolean check = false;
        KeyStoreScanner keyStoreScanner = new KeyStoreScanner();
        if (keyStoreScanner.init()) {
            try {
				for (X509Certificate aListX509 : keyStoreScanner.getX509CertificatesFromKeyStore()) {
					if (isChainIssuedBy(chain, aListX509)) {
						check = true;
						break;
					}
				}
			} catch (KeyStoreException e) {
                Log.d("KeyStoreException with message :" + e.getMessage());
            } 
        }  
        return check;
	}

	/**
	 * Walks from the leaf upward: a certificate whose issuer equals caCert's subject and verifies
	 * with caCert's key gives true; otherwise the next element must be that named issuer, be a CA,
	 * and have signed it. For [leaf, intermediate] with caCert as root, leaf links to
	 * intermediate, whose issuer then matches root.
	 */
	private boolean isChainIssuedBy(X509Certificate[] chain, X509Certificate caCert) {
		try {
			for (int i = 0; i < chain.length; i++) {
				X509Certificate cert = chain[i];
				// An expired or not yet valid certificate throws here and ends the walk with
				// false.
				cert.checkValidity();
				if (cert.getIssuerX500Principal().equals(caCert.getSubjectX500Principal())) {
					try {
						cert.verify(caCert.getPublicKey());
						return true;
					} catch (GeneralSecurityException e) {
						Log.d("Exception received with message :" + e.getMessage());
					}
				}
				// At the last element there is no further issuer to follow.
				if (i + 1 >= chain.length) {
					return false;
				}
				X509Certificate issuer = chain[i + 1];
				if (!cert.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())
						|| issuer.getBasicConstraints() < 0) {
					return false;
				}
				cert.verify(issuer.getPublicKey());
			}
		} catch (GeneralSecurityException e) {
			Log.d("Exception received with message :" + e.getMessage());
		}
		return false;
	}

	@Override
	public void checkServerTrusted(final X509Certificate[] chain, String authType) throws CertificateException {
		Log.v("public void checkServerTrusted(chain='", chain, "', authType='", authType, "')");

		Log.d("[CLIENT] Check server trusted:  authType: ", authType);
		for (X509Certificate aChain : chain) {
			Log.d("[CLIENT] Check server certificate CA=", aChain.getSubjectDN());
		}
		try {
			mStandardTrustManager.checkServerTrusted(chain, authType);
		} catch (CertificateException e) {
			// A chain issued by a device-store CA is accepted without touching mAllowedByUser.
			if (checkCertificatesAuthorityInstalledOnDevice(chain)){
			    return;
            }

			// Release builds never consult allowances or show the popup; the original rejection is
			// rethrown.
			if(!BuildConfig.DEBUG) {
				throw e;
			}

			// An earlier allowance for this host skips the popup.
			if (areCertificatesAllowed(chain)) {
				mAllowedByUser = true;
				return;
			}
	
			// LocalBroadcastManager delivers on the main thread, so this method must run off the
			// main thread or the wait below is never released.
			BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					Log.v("public void onReceive(context='", context, "', intent='", intent, "')");

					Bundle extras = intent.getExtras();
					// Only YES and YES_TO_ALL record anything; NO and a null answer reach the
					// callback as Response.NO.
					if (extras.containsKey(ANSWER)) {
						String answer = extras.getString(ANSWER);
						if (answer != null) {
                            switch (answer) {
                                case YES_TO_ALL:
                                    registerAllowedCertificates(chain);
                                    break;
                                case YES:
                                    registerAllowedCertificatesInSession(chain);
                                    break;
                            }
						}

						if (mOnResponseCallback != null) {
							mOnResponseCallback.onResponse(chain, stringToResponse(answer));
						}
					}
					// Runs for any broadcast on this action, even one without ANSWER, so such a
					// broadcast also wakes the waiting thread.
					synchronized (FX509TrustManager.this) {
						FX509TrustManager.this.notifyAll();
					}
				}
			};
			// Registered before the popup starts so that a fast answer cannot be missed.
			LocalBroadcastManager.getInstance(mContext).registerReceiver(broadcastReceiver, new IntentFilter(CERTIFICATE_ALLOW_INTENT_FILTER));
			final Intent acceptCertificateIntent = new Intent(mContext, AllowCertificatePopupActivity.class);
			acceptCertificateIntent.putExtra(MESSAGE, formatCertificates(chain));
			// Required when starting an activity from a non-Activity context.
			acceptCertificateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(acceptCertificateIntent);

			// Block until the popup answer has been received
			try {
				synchronized (FX509TrustManager.this) {
					// Waits without a timeout until the receiver calls notifyAll; an interrupt is
					// logged and the result is decided by the re-check below.
					FX509TrustManager.this.wait();
				}
			} catch (InterruptedException ex) {
				Log.e(ex);
			}
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(broadcastReceiver);
	
			// The outcome comes from the stored allowances rather than from the answer itself: YES
			// or YES_TO_ALL will match here, while NO throws. With a null session list, YES
			// records nothing, so the chain fails unless it was stored earlier.
			if (!areCertificatesAllowed(chain)) {
				throw e;
			}
			mAllowedByUser = true;
		}
	}

	public boolean isAllowedByUser() {
		return mAllowedByUser;
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return mStandardTrustManager.getAcceptedIssuers();
	}

	/**
	 * Joins each certificate's toString with a separator between neighbours and none after the
	 * last, found by reference comparison; three certificates get two separators.
	 */
	private String formatCertificates(X509Certificate[] chain) {
		Log.v("private String formatCertificates(chain='", chain, "')");

		StringBuilder formattedCertificates = new StringBuilder();
		for (X509Certificate aChain : chain) {
			formattedCertificates.append(aChain.toString());
			if (chain[chain.length - 1] != aChain) {
				formattedCertificates.append("\n\n")
						.append("------------------------")
						.append("\n\n");
			}
		}
		return formattedCertificates.toString();
	}

	/**
	 * Adds one (subject name, host) entry per chain certificate unless an equal entry already
	 * exists; a two-certificate chain adds at most two entries.
	 */
	private void registerAllowedCertificatesInSession(X509Certificate[] chain) {
		Log.v("private void registerAllowedCertificatesInSession(chain='", chain, "')");

		if(mSessionAllowedCertificates == null){
			Log.e("[CLIENT] Couldn't record session allowed certificate: record shared object is null");
		} else {
			synchronized (mSessionAllowedCertificates) {
				for (X509Certificate aChain : chain) {
					AllowedCertificate allowedCertificate = new AllowedCertificate(aChain.getSubjectX500Principal().getName(), mUrl.getHost());
					boolean isCertifAlreadyAllowed = false;
					for (AllowedCertificate anAllowedCertif : mSessionAllowedCertificates) {
						if (allowedCertificate.compare(anAllowedCertif)) {
							isCertifAlreadyAllowed = true;
							break;
						}
					}
					if (!isCertifAlreadyAllowed) {
						Log.d("[CLIENT] Registered in session certificate '", allowedCertificate.getName(), "' for domain ", allowedCertificate.getDomain());
						mSessionAllowedCertificates.add(allowedCertificate);
					}
				}
			}
		}
	}
	
	/**
	 * Inserts a row for each chain certificate whose name and host pair is not yet in
	 * allowed_certificates; insert returns -1 on failure, and then only the log line is skipped.
	 */
	private void registerAllowedCertificates(X509Certificate[] chain) {
		Log.v("private void registerAllowedCertificates(chain='", chain, "')");

		SettingsDbHelper settingsDbHelper = new SettingsDbHelper(mContext);
		SQLiteDatabase settingsDatabaseHelperReadable = settingsDbHelper.getReadableDatabase();
		SQLiteDatabase settingsDatabaseHelperWritable = settingsDbHelper.getReadableDatabase();

		String[] allowedCertificatesProjection = {BaseColumns._ID, "name", "domain"};
		String allowedCertificatesWhere = "name = ? AND domain = ?";

		for (X509Certificate aChain : chain) {
			String certificateName = aChain.getSubjectX500Principal().getName();
			String certificateDomain = mUrl.getHost();

			Cursor allowedCertificatesCursor = settingsDatabaseHelperReadable.query("allowed_certificates", allowedCertificatesProjection, allowedCertificatesWhere,
					new String[]{certificateName, certificateDomain}, null, null, null);
			if (allowedCertificatesCursor.getCount() == 0) {
				allowedCertificatesCursor.close();
				ContentValues allowedCertificateValue = new ContentValues();
				allowedCertificateValue.put("name", certificateName);
				allowedCertificateValue.put("domain", certificateDomain);
				long id = settingsDatabaseHelperWritable.insert("allowed_certificates", null, allowedCertificateValue);
				if (id != -1) {
					Log.d("[CLIENT] Registered in shared preferences certificate '", certificateName, "' for domain ", certificateDomain);
				}
			} else {
				allowedCertificatesCursor.close();
			}
		}
		settingsDatabaseHelperReadable.close();
		settingsDatabaseHelperWritable.close();
	}

	/**
	 * Check if Certificate has already been allowed by user
	 * 
	 * @param chain
	 * 
	 * @return true if at least one certificate is trusted
	 */
	private boolean areCertificatesAllowed(X509Certificate[] chain) {
		Log.v("private boolean areCertificatesAllowed(chain='", chain, "')");

		// Check if session allowed certificates array exists and is not empty
		if(mSessionAllowedCertificates != null && !mSessionAllowedCertificates.isEmpty()){
			synchronized (mSessionAllowedCertificates) {
				for (AllowedCertificate anAllowedCertificate : mSessionAllowedCertificates) {
					for (X509Certificate aChain : chain) {
						AllowedCertificate allowedCertificate = new AllowedCertificate(aChain.getSubjectX500Principal().getName(), mUrl.getHost());
						if (anAllowedCertificate.compare(allowedCertificate)) {
							return true;
						}
					}
				}
			}
		}

		// Reached when the session list is null, empty or has no match; each certificate is looked
		// up by name and host.
		SettingsDbHelper settingsDbHelper = new SettingsDbHelper(mContext);
		SQLiteDatabase settingsDatabaseHelper = settingsDbHelper.getReadableDatabase();

		String[] allowedCertificatesProjection = {BaseColumns._ID, "name", "domain"};
		String allowedCertificatesWhere = "name = ? AND domain = ?";

		for (X509Certificate aChain : chain) {
			String certificateName = aChain.getSubjectX500Principal().getName();
			String certificateDomain = mUrl.getHost();

			Cursor allowedCertificatesCursor = settingsDatabaseHelper.query("allowed_certificates", allowedCertificatesProjection, allowedCertificatesWhere,
					new String[]{certificateName, certificateDomain}, null, null, null);
			if (allowedCertificatesCursor.getCount() != 0) {
				allowedCertificatesCursor.close();
				// The cursor and helper are closed before the early return, as on the normal path.
				settingsDbHelper.close();
				return true;
			}
			allowedCertificatesCursor.close();
		}
		settingsDbHelper.close();

		return false;
	}

	/**
	 * Parsed form of the popup answer passed to OnResponseCallback.
	 */
	public enum Response {
		YES, YES_TO_ALL, NO
	}

	/**
	 * Null or unrecognised strings map to NO, so "YES_TO_ALL" gives YES_TO_ALL and "MAYBE" gives
	 * NO.
	 */
	public static Response stringToResponse(String answer) {
		Log.v("public Response stringToResponse(answer='", answer, "')");

		if(answer == null){
			answer = NO;
		}
		Response response;
		switch (answer) {
			case YES_TO_ALL:
				response = Response.YES_TO_ALL;
				break;
			case YES:
				response = Response.YES;
				break;
			default:
				response = Response.NO;
				break;
		}

		return response;
	}

	/**
	 * Invoked from the broadcast receiver after the answer is recorded and before the blocked
	 * thread is woken.
	 */
	public interface OnResponseCallback {
		void onResponse(X509Certificate[] chain, Response response);
	}
}
