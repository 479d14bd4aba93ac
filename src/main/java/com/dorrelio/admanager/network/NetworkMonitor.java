/*
 * Tracks whether the device has a Wi-Fi or mobile data connection while at least one activity is
 * started, and calls registered listeners on each connectivity broadcast that finds one. Calls to
 * onActivityStart and onActivityStop need to come in pairs: the count registers a
 * CONNECTIVITY_ACTION receiver on the application context at the first start and unregisters it at
 * the last stop. Each broadcast runs updateConnectivityStatus, which queries the active network
 * and updates m_isConnected.
 */
package com.dorrelio.admanager.network;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorrelio.admanager.utils.Log;
import com.dorrelio.admanager.worker.Worker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NetworkMonitor
	extends Worker
{
	private static final String			TAG = "NetworkMonitor";
	private static NetworkMonitor		m_singleton = null;
	private JSONObject					m_jsonObject;
	/**
	 * Number of started activities not yet stopped.
	 */
	private int							m_nNumActivities;
	private ConnectivityActionReceiver	m_receiver;
	private Context						m_context;
	private boolean						m_isConnected;
	private final List<NetworkListener> m_listeners = new ArrayList<>();

	public static NetworkMonitor getInstance()
	{
		if ( m_singleton == null)
		{
			m_singleton = new NetworkMonitor();
		}
		return m_singleton;
	}

	private NetworkMonitor()
	{
	}

	public interface NetworkListener
	{
		public void onNetworkConnected();
	}

	public void addListener( NetworkListener listener)
	{
		m_listeners.add( listener);
	}

	public boolean isNetworkConnected()
	{
		return m_isConnected;
	}

	/**
	 * Counts started activities; the receiver is registered on the application context only when
	 * going from zero to one.
	 */
	public void onActivityStart( Activity activity)
	{
		if ( ( m_nNumActivities == 0) && ( m_receiver == null))
		{
			// The application context is kept so the receiver can be unregistered after the
			// activity that registered it has gone.
			m_context = activity.getApplicationContext();
			m_receiver = new ConnectivityActionReceiver();
			try
			{
				m_context.registerReceiver( m_receiver,
											 new IntentFilter( ConnectivityManager.CONNECTIVITY_ACTION));
			}
			catch ( Throwable t)
			{
				com.dorrelio.admanager.utils.Log.e( TAG, "error registering receiver: " + t.toString(), t);
			}
		}
		m_nNumActivities++;
	}

	/**
	 * A stop with the count already at zero is ignored, so an unmatched stop cannot drive the
	 * count negative.
	 */
	public void onActivityStop( Activity activity)
	{
		if ( m_nNumActivities > 0)
		{
			m_nNumActivities--;
			if ( ( m_nNumActivities <= 0) && ( m_receiver != null) && ( m_context != null))
			{
				try
				{
					m_context.unregisterReceiver( m_receiver);
				}
				catch ( Throwable t)
				{
					com.dorrelio.admanager.utils.Log.e( TAG, "error unregistering receiver: " + t.toString(), t);
				}
				m_receiver = null;
				m_context = null;
			}
		}
	}

	/**
	 * Only Wi-Fi and mobile networks count; any other active network type, or a failed query,
	 * reads as disconnected.
	 */
	private void updateConnectivityStatus( Context context)
	{
		boolean isConnected = false;
		try
		{
			ConnectivityManager connMgr =
										(ConnectivityManager)context.getSystemService( Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connMgr.getActiveNetworkInfo();
			if ( ( info != null) && info.isConnected())
			{
				if ( info.getType() == ConnectivityManager.TYPE_WIFI)
				{
					isConnected = true;
				}
				else if ( info.getType() == ConnectivityManager.TYPE_MOBILE)
				{
					isConnected = true;
				}
			}
		}
		catch ( Throwable t)
		{
			com.dorrelio.admanager.utils.Log.e( TAG, "error in updateConnectivityStatus: " + t.toString(), t);
		}
		if ( isConnected)
		{
			if ( !m_isConnected)
			{
				m_isConnected = true;
				Log.d( TAG, "network is now connected");
			}
			// Listeners are called on every broadcast that finds a connection, not just on the
			// change from disconnected, so they must tolerate repeats; a listener that throws
			// stops the rest.
			try
			{
				for( NetworkListener listener : m_listeners)
				{
					listener.onNetworkConnected();
				}
			}
			catch ( Throwable t)
			{
				com.dorrelio.admanager.utils.Log.e( TAG, "error in updateConnectivityStatus: " + t.toString(), t);
			}
		}
		else
		{
			// Disconnection only updates the flag; no listener is told.
			if ( m_isConnected)
			{
				m_isConnected = false;
				com.dorrelio.admanager.utils.Log.d( TAG, "network is now disconnected");
			}
		}
	}

	class ConnectivityActionReceiver
		extends BroadcastReceiver
	{
		public void onReceive( Context context, Intent intent)
		{
			updateConnectivityStatus( context);
		}
	}
}
