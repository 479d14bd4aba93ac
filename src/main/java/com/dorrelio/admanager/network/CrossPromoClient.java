package com.dorrelio.admanager.network;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.dorrelio.admanager.worker.Worker;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CrossPromoClient
	extends Worker
{
	private static final String			TAG = "CrossPromoClient";
	/**
	 * Created lazily on the first getInstance call.
	 */
	private static CrossPromoClient		m_singleton = null;
	private JSONObject					m_jsonObject;
	/**
	 * Set when a download starts and cleared in parseCrossPromoFeed, so repeated connect events
	 * while one is running start nothing new.
	 */
	private boolean						m_isDownloadingFeed;
	private final List<CrossPromoListener> m_listeners = new ArrayList<>();
	/**
	 * The activity from the latest download call; parseCrossPromoFeed needs it for
	 * SharedPreferences.
	 */
	private Activity					m_activity;
	private String						m_storageBucket;

	public static CrossPromoClient getInstance()
	{
		if ( m_singleton == null)
		{
			m_singleton = new CrossPromoClient();
		}
		return m_singleton;
	}

	private CrossPromoClient()
	{
	}

	public void setStorageBucket( String storageBucket)
	{
		m_storageBucket = storageBucket;
	}

	/**
	 * onCrossPromoServerError receives the failing step: "firebaseFailure", "firebaseException",
	 * "downloadRemoteJSON" or "parseRemoteJSON".
	 */
	public interface CrossPromoListener
	{
		public void onCrossPromoServerSuccess();
		public void onCrossPromoServerError( String reason);
		public void onCrossPromoFeedDownloaded( JSONObject jsonObject);
	}

	/**
	 * No duplicate check, so adding the same listener twice gives it every callback twice.
	 */
	public void addListener( CrossPromoListener listener)
	{
		m_listeners.add( listener);
	}

	/**
	 * No attempt is made right away; downloads only start on connect events, and those that arrive
	 * after a feed is held are ignored by download.
	 */
	public void onActivityCreate( final Activity activity)
	{
		NetworkMonitor.getInstance().addListener( new NetworkMonitor.NetworkListener()
			{
				public void onNetworkConnected()
				{
					download( activity);
				}
			});
	}

	/**
	 * Clearing the feed lets download proceed; if a download is already running, no new one
	 * starts, but the running one will store its result because the feed is now null.
	 */
	public void reload( Activity activity)
	{
		synchronized( this)
		{
			m_jsonObject = null;
			download( activity);
		}
	}

	private void download( Activity activity)
	{
		synchronized( this)
		{
			if ( ( m_jsonObject == null) && !m_isDownloadingFeed)
			{
				m_activity = activity;
				m_isDownloadingFeed = true;
				try
				{
					FirebaseStorage instance = FirebaseStorage.getInstance();
					final String storageURL = "gs://%bucket%/crosspromo/android/crosspromo.json";
					// The bucket set by setStorageBucket is substituted into the path, so it must
					// be set before the first download; a null bucket throws and ends up as
					// "firebaseException".
					final String url = storageURL.replace( "%bucket%", m_storageBucket);
					StorageReference ref = instance.getReferenceFromUrl( url);
					ref.getDownloadUrl().addOnSuccessListener(
												new OnSuccessListener<Uri>()
												{
													public void onSuccess( Uri uri)
													{
														if ( uri != null)
														{
															String urlString = uri.toString();
															// Uses the thread pool executor so the fetch does
															// not wait behind other AsyncTasks on the default
															// serial executor.
															new DownloadTask().executeOnExecutor(
																				AsyncTask.THREAD_POOL_EXECUTOR,
																				urlString);
														}
														else
														{
															Log.d( TAG, "error, got null Firebase storage uri for: " +
																			url);
															// A null feed string makes parsing fall back to the
															// stored copy and report an error.
															parseCrossPromoFeed( null, "firebaseFailure");
														}
													}
												})
										.addOnFailureListener(
												new OnFailureListener()
												{
													public void onFailure( @NonNull Exception e)
													{
														Log.d( TAG, "error getting Firebase storage url for: " +
																	url + ": " + e.toString());
														parseCrossPromoFeed( null, "firebaseFailure");
													}
												});
				}
				catch ( Throwable t)
				{
					com.dorrelio.admanager.utils.Log.e( TAG, "error getting Firebase storage url: " +
									t.toString());
					parseCrossPromoFeed( null, "firebaseException");
				}
			}
		}
	}

	public JSONObject getJSONObject()
	{
		return m_jsonObject;
	}

	/**
	 * errorStage names the step that failed; it is replaced with "parseRemoteJSON" when the text
	 * downloaded but is not valid JSON. The feed text is stored only after it parses.
	 */
	private void parseCrossPromoFeed( String jsonString, String errorStage)
	{
		SharedPreferences sharedPrefs = m_activity.getSharedPreferences( "admanager_prefs",
														Context.MODE_PRIVATE);
		JSONObject jsonObject = null;
		boolean bSucceeded = false;
		if ( jsonString != null)
		{
			try
			{
				jsonObject = new JSONObject( jsonString);

				sharedPrefs.edit().putString( "crosspromo", jsonString).commit();
				com.dorrelio.admanager.utils.Log.d( TAG, "cross-promo feed downloaded");
				bSucceeded = true;
			}
			catch ( Throwable t)
			{
				com.dorrelio.admanager.utils.Log.e( TAG, "error parsing cross-promo feed as json: " +
												t.toString(), t);
				errorStage = "parseRemoteJSON";
				jsonObject = null;
			}
		}
		// Runs after a failed download or a failed parse; a stored copy that also fails to parse
		// leaves no feed.
		if ( ( jsonObject == null) && sharedPrefs.contains( "crosspromo"))
		{
			jsonString = sharedPrefs.getString( "crosspromo", null);
			try
			{
				jsonObject = new JSONObject( jsonString);
				com.dorrelio.admanager.utils.Log.d( TAG, "loaded last known good cross-promo feed");
			}
			catch ( Throwable t)
			{
				com.dorrelio.admanager.utils.Log.e( TAG, "error parsing cross-promo feed as json: " +
												t.toString(), t);
				jsonObject = null;
			}
		}
		boolean bFirstTime = false;
		// Locked because download reads both fields under the same lock.
		synchronized( this)
		{
			m_isDownloadingFeed = false;
			// Only the first feed held is kept; later downloads update the stored copy but not
			// m_jsonObject until reload clears it. A stored copy loaded after a failure also
			// counts as first, so listeners can get both an error and a feed.
			if ( ( jsonObject != null) && ( m_jsonObject == null))
			{
				m_jsonObject = jsonObject;
				bFirstTime = true;
			}
		}
		if ( bSucceeded)
		{
			try
			{
				// A listener that throws stops the loop, so the listeners after it are not called.
				for( CrossPromoListener listener : m_listeners)
				{
					listener.onCrossPromoServerSuccess();
				}
			}
			catch ( Throwable t)
			{
				com.dorrelio.admanager.utils.Log.e( TAG, "error in parseCrossPromoFeed: " +
												t.toString(), t);
			}
		}
		else
		{
			try
			{
				for( CrossPromoListener listener : m_listeners)
				{
					listener.onCrossPromoServerError( errorStage);
				}
			}
			catch ( Throwable t)
			{
				com.dorrelio.admanager.utils.Log.e( TAG, "error in parseCrossPromoFeed: " +
												t.toString(), t);
			}
		}
		if ( bFirstTime)
		{
			try
			{
				for( CrossPromoListener listener : m_listeners)
				{
					listener.onCrossPromoFeedDownloaded( m_jsonObject);
				}
			}
			catch ( Throwable t)
			{
				com.dorrelio.admanager.utils.Log.e( TAG, "error in parseCrossPromoFeed: " +
												t.toString(), t);
			}
		}
	}

	private class DownloadTask
		extends AsyncTask<String, Void, String>
	{
		/**
		 * Returns null on any failure, which parseCrossPromoFeed treats as a download failure.
		 */
		protected String doInBackground( String... urlArray)
		{
			String feedData = null;
			InputStream inputStream = null;
			try
			{
				String url = urlArray[0];
				com.dorrelio.admanager.utils.Log.d( TAG, "download cross-promo feed");
				URL urlObj = new URL( url);
				URLConnection urlc = urlObj.openConnection();
				urlc.setUseCaches( false);
				urlc.setConnectTimeout(15 * 1000);
				urlc.setReadTimeout(15 * 1000);
				urlc.connect();
				inputStream = urlc.getInputStream();	//throws on an HTTP error response
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte [] tempBuffer = new byte[4096];
				int bytesRead = 0;
				// read returns -1 at end of stream, which ends the loop.
				while( ( bytesRead = inputStream.read( tempBuffer)) > 0)
				{
					out.write( tempBuffer, 0, bytesRead);
				}
				inputStream.close();

				feedData = out.toString( "UTF-8");
			}
			catch ( Throwable t)
			{
				com.dorrelio.admanager.utils.Log.e( TAG, "error downloading cross-promo feed: " +
											t.toString());
				try
				{
					if ( inputStream != null)
					{
						inputStream.close();
					}
				}
				catch ( Throwable t2)
				{
				}
			}
			return( feedData);
		}
		/**
		 * Runs on the main thread, so listeners are called there.
		 */
		protected void onPostExecute( String jsonData)
		{
			parseCrossPromoFeed( jsonData, "downloadRemoteJSON");
		}
	}
}
