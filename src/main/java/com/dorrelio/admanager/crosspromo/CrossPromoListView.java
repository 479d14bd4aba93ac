/*
 * Builds a scrolling list of other apps to promote from the feed that ProviderManager returns, and
 * reports taps to an optional listener. The constructor reads the feed's "apps" array once. It
 * keeps entries that have an icon URL, a title and a package other than the host app's own, and
 * marks each one installed or not by asking PackageManager. The list is shuffled and then stably
 * sorted so uninstalled apps come first and lower priority numbers come before higher ones, with
 * ties keeping their shuffled order. The inner adapter draws rows from that same list, and both
 * row taps and the row button go through onItemTapped.
 */
package com.dorrelio.admanager.crosspromo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.admanager.utils.Log;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrossPromoListView
	extends ListView
{
	private static final	String	TAG = "CrossPromoListView";
	private Context				m_context;
	private AppTapListener		m_appTapListener;
	private CrossPromoListAdapter m_listAdapter;
	/**
	 * Filled once in the constructor; the adapter and onItemTapped both index it by row position,
	 * so its order is the on-screen order.
	 */
	private List<PromotedApp>	m_promotedApps;

	public CrossPromoListView( Context context)
	{
		super( context);
		// Anything that throws here is logged and the constructor still returns; a throw before
		// setAdapter leaves the list with no adapter and so no rows.
		try
		{
			m_context = context;
			m_appTapListener = null;
			
			JSONObject json = ProviderManager.getInstance().getCrossPromoFeed();
			m_promotedApps = new ArrayList<>();
			// Used to keep the host app out of its own promo list; a null name is replaced so the
			// comparison below always has a string.
			String packageName = m_context.getPackageName();
			if ( packageName == null)
			{
				packageName = "";
			}
			if ( json.has( "apps"))
			{
				JSONArray promotedApps = json.getJSONArray( "apps");
				if ( promotedApps != null)
				{
					PackageManager packageManager = m_context.getPackageManager();
					for( int i=0; i < promotedApps.length(); ++i)
					{
						JSONObject item = promotedApps.getJSONObject( i);
						// Entries lacking any of the three required keys are skipped without
						// logging.
						if ( ( item != null) &&
							 item.has( "icon") &&
							 item.has( "title") &&
							 item.has( "package"))
						{
							PromotedApp app = new PromotedApp();
							app.iconURL = item.getString( "icon");
							app.title = item.getString( "title");
							app.packageName = item.getString( "package");
							// A missing priority counts as 1, so an entry with priority 0 sorts
							// ahead of one with no priority.
							if ( item.has( "priority"))
							{
								app.nPriority = item.getInt( "priority");
							}
							else
							{
								app.nPriority = 1;
							}
							app.bInstalled = false;
							// Drops entries with an empty icon URL or package, and the host app
							// itself, compared case-insensitively; an empty title is still
							// accepted.
							if ( ( app.iconURL != null) && ( app.iconURL.length() != 0) &&
								 ( app.title != null) &&
								 ( app.packageName != null) && ( app.packageName.length() != 0) &&
								 ( !app.packageName.equalsIgnoreCase( packageName)))
							{
								// getPackageInfo throws when the package is not installed; the
								// throw is swallowed so the app stays marked not installed and is
								// still listed.
								try
								{
									if ( packageManager.getPackageInfo( app.packageName,
																		PackageManager.GET_META_DATA) != null)
									{
										app.bInstalled = true;
									}
								}
								catch ( Throwable t)
								{
								}
								m_promotedApps.add( app);
							}
						}
					}
				}
			}
			//first, sort randomly
			Collections.shuffle( m_promotedApps);
			//now sort by whether installed or not and priority, preserving current order for equal prioritys
			Collections.sort( m_promotedApps, new PromotedAppSortingComparator());
			
			m_listAdapter = new CrossPromoListAdapter();
			this.setAdapter( m_listAdapter);
			// Tapping anywhere on a row reports the same app as tapping its button.
			this.setOnItemClickListener( new AdapterView.OnItemClickListener()
				{
					public void onItemClick(
								AdapterView<?>	parent,
								View			child,
								int				position,
								long			id)
					{
						onItemTapped( position);
					}
				});
		}
		catch ( Throwable t)
		{
			com.dorrelio.admanager.utils.Log.e( TAG, "error while initializing: " + t.toString(), t);
		}
	}

	/**
	 * bInstalled reflects the check made when this view was constructed, not the state at tap
	 * time.
	 */
	public abstract static class AppTapListener
	{
		public abstract void onAppTapped( String packageName, boolean bInstalled);
	}

	public void setAppTapListener( AppTapListener listener)
	{
		m_appTapListener = listener;
	}

	/**
	 * Out-of-range positions and a missing listener make a tap do nothing.
	 */
	private void onItemTapped( int position)
	{
		try
		{
			if ( m_promotedApps != null)
			{
				if ( ( position >= 0) && ( position < m_promotedApps.size()))
				{
					PromotedApp app = m_promotedApps.get( position);
					if ( m_appTapListener != null)
					{
						m_appTapListener.onAppTapped( app.packageName, app.bInstalled);
					}
				}
			}
		}
		catch ( Throwable t)
		{
			com.dorrelio.admanager.utils.Log.e( TAG, "error in onItemTapped: " + t.toString(), t);
		}
	}

	private class PromotedApp
	{
		public	String			iconURL;
		public	String			title;
		public	String			packageName;
		public	boolean			bInstalled;
		public	int				nPriority;
	}

	public class CrossPromoListAdapter
		extends BaseAdapter
	{
		public int getCount() 
		{
			if ( m_promotedApps != null)
			{
				return m_promotedApps.size();
			}
			return 0;
		}

		/**
		 * Rows are looked up by position in m_promotedApps instead of through getItem.
		 */
		public Object getItem( int pos) 
		{ return null;   }

		public long getItemId( int pos) 
		{ return pos; }

		/**
		 * Reuses a recycled RelativeLayout row as is, otherwise builds one; either way the row is
		 * then filled with the app at this position.
		 */
		public View getView( final int position, View child, ViewGroup parent) 
		{
			float densityMultiplier = m_context.getResources().getDisplayMetrics().density;
			RelativeLayout layout = null;
			if ( ( child != null) && ( child instanceof RelativeLayout))
			{
				layout = (RelativeLayout)child;
			}
			else
			{
				layout = new RelativeLayout( m_context);
				// Sizes scale with screen density; at density 2.0 the border is 20 px and the icon
				// 192 px square.
				int border = (int)(10 * densityMultiplier);
				layout.setPadding( 0, border, 0, border);

				ImageView appIcon = new ImageView( m_context);
				// The fixed ids 1, 2 and 3 are what the layout rules and the later findViewById
				// calls use to find each child, including in recycled rows.
				appIcon.setId( 1);
				appIcon.setPadding( border, 0, border, 0);
				appIcon.setBackgroundColor( Color.TRANSPARENT);
				appIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

				TextView appTitle = new TextView( m_context);
				appTitle.setId( 2);
				appTitle.setTextSize( TypedValue.COMPLEX_UNIT_SP, 21);
				appTitle.setPadding( border, 0, border, 0);
				appTitle.setTextColor(Color.BLACK);

				Button appButton = new Button( m_context);
				appButton.setId( 3);
				appButton.setTextSize( TypedValue.COMPLEX_UNIT_SP, 22);
				appButton.setTextColor( Color.BLACK);
				// Left unfocusable so the button does not take focus from the ListView row, which
				// would stop row clicks from reaching the list.
				appButton.setFocusable( false);

				RelativeLayout.LayoutParams params = null;

				int iconSize =(int)(96 * densityMultiplier);
				params = new RelativeLayout.LayoutParams( iconSize, iconSize);
				params.addRule( RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				layout.addView( appIcon, params);

				params = new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.WRAP_CONTENT,
										RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule( RelativeLayout.RIGHT_OF, appIcon.getId());
				// The title sits between icon and button; the rule works before the button is
				// added because the button's id is already set.
				params.addRule( RelativeLayout.LEFT_OF, appButton.getId());
				params.addRule( RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				layout.addView( appTitle, params);

				params = new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.WRAP_CONTENT,
										RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule( RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				params.addRule( RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				params.rightMargin = border;
				layout.addView( appButton, params);
			}
			// Alternating background colours, lighter on even rows.
			if ( ( position % 2) == 0)
			{
				layout.setBackgroundColor( 0xffddddff);
			}
			else
			{
				layout.setBackgroundColor( 0xffbbbbdd);
			}
			if ( m_promotedApps != null)
			{
				if ( ( position >= 0) && ( position < m_promotedApps.size()))
				{
					PromotedApp app = m_promotedApps.get( position);
					ImageView iconView = (ImageView)layout.findViewById( 1);
					// Clears the old bitmap of a recycled row so the previous app's icon is not
					// shown while the new one loads.
					iconView.setImageBitmap( null);
					try
					{
						Picasso.get()
								.load( app.iconURL)
								.memoryPolicy( MemoryPolicy.NO_STORE)		//get a new one every time need it
								.into( iconView);
					}
					catch ( Throwable t)
					{
						com.dorrelio.admanager.utils.Log.e( TAG, "error while downloading icon: " +
												t.toString(), t);
					}
					TextView titleText = (TextView)layout.findViewById( 2);
					titleText.setText( app.title);
					Button appButton = (Button)layout.findViewById( 3);
					if ( app.bInstalled)
					{
						appButton.setText( "Open");
					}
					else
					{
						appButton.setText( "Install");
					}
					// The listener is replaced on every bind, so a recycled row's button reports
					// its current position.
					appButton.setOnClickListener(
							new View.OnClickListener()
							{
								public void onClick(View v)
								{
									onItemTapped( position);
								}
							});
				}
			}
			return( layout);
		}
	}

	/**
	 * Uninstalled apps sort before installed ones, then ascending nPriority; equal priorities
	 * return 0 so the stable sort keeps the shuffled order. Example: A (not installed, 2), B
	 * (installed, 1), C (not installed, 1) sort as C, A, B.
	 */
	private class PromotedAppSortingComparator
		implements Comparator<PromotedApp>
	{
		public int compare( PromotedApp p1, PromotedApp p2)
		{
			if ( ( !p1.bInstalled) && ( p2.bInstalled))
			{
				return -1;
			}
			if ( ( p1.bInstalled) && ( !p2.bInstalled))
			{
				return 1;
			}
			if ( p1.nPriority < p2.nPriority)
			{
				return -1;
			}
			if ( p1.nPriority == p2.nPriority)
			{
				return 0;
			}
			return 1;
		}
	}
}
