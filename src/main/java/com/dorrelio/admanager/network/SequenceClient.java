/*
 * Fetches the app's JSON configuration from Firebase Storage, keeps the last copy that parsed in
 * shared preferences, and reports the result to registered listeners. A network-connected callback
 * or reload calls download, which builds a storage path from the bucket and package name and asks
 * Firebase for a download URL. DownloadTask then fetches that URL on a pool thread, and
 * parseSequence chooses the remote, cached or built-in JSON. parseSequence fires the server
 * success or error events, and onSequenceDownloaded when a new object is installed. m_jsonObject
 * and m_isDownloadingSequence are read and written under synchronized(this), so only one download
 * runs at a time and the object is set once until reload clears it. setStorageBucket must be
 * called before the first download.
 */
package com.dorrelio.admanager.network;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.dorrelio.admanager.utils.Log;
import com.dorrelio.admanager.worker.Worker;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SequenceClient extends Worker
{
    private static final String TAG = "SequenceClient";
    private static SequenceClient m_singleton;

    public static SequenceClient getInstance()
    {
        if (m_singleton == null)
            m_singleton = new SequenceClient();

        return m_singleton;
    }

    private SequenceClient()
    {
    }

    public void setStorageBucket(String storageBucket)
    {
        m_storageBucket = storageBucket;
    }

    public void addListener(SequenceListener listener)
    {
        m_listeners.add(listener);
    }

    @Override
    public void onActivityCreate(final Activity activity)
    {
        // Each network-connected event attempts a download, but download returns at once after the
        // first success, so later reconnects cost nothing.
        NetworkMonitor.getInstance().addListener(new NetworkMonitor.NetworkListener()
        {
            @Override
            public void onNetworkConnected()
            {
                SequenceClient.this.download(activity);
            }
        });
    }

    public void reload(Activity activity)
    {
        synchronized(this)
        {
            // Clearing the object lets download pass its guard; if a download is already running,
            // the in-flight flag still makes this call return without starting another.
            m_jsonObject = null;
            download(activity);
        }
    }

    private void download(Activity activity)
    {
        synchronized(this)
        {
            // The guard is checked and the flag is set inside the same lock, so concurrent callers
            // cannot both start a download.
            if (m_jsonObject != null || m_isDownloadingSequence)
                return;

            // The activity is kept because parseSequence later needs it to open shared
            // preferences, even on the asynchronous callbacks.
            m_activity = activity;
            m_isDownloadingSequence = true;

            String packageName = m_activity.getPackageName();
            packageName = packageName.replace('.', '-');

            try
            {
                FirebaseStorage storage = FirebaseStorage.getInstance();
                final String storageRef = "gs://%bucket%/mediation/android/%package%.json".replace("%bucket%", m_storageBucket).replace("%package%", packageName);
                StorageReference pathReference = storage.getReferenceFromUrl(storageRef);

                pathReference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>()
                {
                    @Override
                    public void onSuccess(Uri uri)
                    {
                        if (uri != null)
                        {
                            String downloadUrl = uri.toString();
                            // The fetch runs on the shared thread pool rather than the serial
                            // default executor, so other AsyncTasks in the app cannot hold it
                            // back.
                            new DownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, downloadUrl);
                        }
                        else
                        {
                            android.util.Log.d(TAG, "error, got null Firebase storage uri for: " + storageRef);
                            parseSequence(null, "firebaseFailure");
                        }
                    }
                }).addOnFailureListener(new OnFailureListener()
                {
                    @Override
                    public void onFailure(@NonNull Exception exception)
                    {
                        android.util.Log.d(TAG, "error getting Firebase storage url for: " + storageRef + ": " + exception.toString());
                        parseSequence(null, "firebaseFailure");
                    }
                });
            }
            catch (Throwable e)
            {
                Log.e(TAG, "error getting Firebase storage url: " + e.toString());
                // This runs while the lock is still held; Java monitors are re-entrant, so
                // parseSequence can take the same lock to reset the in-flight flag.
                parseSequence(null, "firebaseException");
            }
        }
    }

    public JSONObject getJSONObject()
    {
        return m_jsonObject;
    }


    /**
     * Picks a configuration in priority order: the downloaded text if it parses, then the cached
     * text, then the built-in default; serverError only labels the failure reported to listeners.
     */
    private void parseSequence(String sequenceJSON, String serverError)
    {
        // defaults
        int serverSuccess = 0;
        JSONObject jsonObject = null;

        SharedPreferences sp = m_activity.getSharedPreferences("admanager_prefs", Context.MODE_PRIVATE);

        if (sequenceJSON != null)
        {
            try
            {
                jsonObject = new JSONObject(sequenceJSON);

                // The cache is written only after the text parses, so it always holds the last
                // valid remote sequence.
                sp.edit().putString("sequence", sequenceJSON).commit();

                Log.d(TAG, "sequence downloaded");
                serverSuccess = 1;
            }
            catch (Throwable e)
            {
                Log.e(TAG,"error parsing sequence as json: " + e.toString(), e);
                // A download that arrives but is not valid JSON is reported as "parseRemoteJSON"
                // instead of the caller's label.
                serverError = "parseRemoteJSON";
                jsonObject = null;
            }
        }

        // Reached when nothing was downloaded or it failed to parse; the cached copy is used but
        // still counts as a server error.
        if (jsonObject == null && sp.contains("sequence"))
        {
            String cachedSequenceJSON = sp.getString("sequence", null);

            try
            {
                jsonObject = new JSONObject(cachedSequenceJSON);

                Log.d(TAG, "loaded last known good sequence");
            }
            catch (Throwable e)
            {
                Log.e(TAG,"error parsing sequence as json: " + e.toString(), e);
            }
        }

        if (jsonObject == null)
        {
            // Built-in default that enables three providers and gives the interstitial and
            // rewarded default lists one entry of 100 per provider.
            String fallbackSequenceJSON = "{ \"enabled\" : { \"admob\": true,\"facebook\": true,\"unity\": true }, \"ads\" : { \"interstitial\" : { \"default\" : [{\"admob\":100},{\"facebook\":100},{\"unity\":100}] }, \"rewarded\" : { \"default\" : [{\"admob\":100},{\"facebook\":100},{\"unity\":100}] } } }";
            try
            {
                jsonObject = new JSONObject(fallbackSequenceJSON);

                Log.d(TAG, "loaded fallback sequence");
            }
            catch (Throwable e)
            {
                Log.e(TAG,"error parsing sequence as json: " + e.toString(), e);
            }
        }

        boolean fire = false;

        synchronized(this)
        {
            m_isDownloadingSequence = false;

            // An object that is already installed is never replaced here, so only the first result
            // after startup or after reload reaches onSequenceDownloaded.
            if (jsonObject != null && m_jsonObject == null)
            {
                m_jsonObject = jsonObject;
                fire = true;
            }
        }

        // The success or error event fires on every call, before onSequenceDownloaded, whether or
        // not a new object was installed.
        if (serverSuccess == 1)
        {
            try
            {
                // The try wraps the whole loop, so a listener that throws stops the listeners
                // after it from being called for this event.
                for (SequenceListener listener: m_listeners)
                {
                    listener.onSequenceServerSuccess();
                }
            }
            catch (Throwable e)
            {
                Log.e(TAG,"error in parseSequence: " + e.toString(), e);
            }
        }
        else
        {
            try
            {
                for (SequenceListener listener: m_listeners)
                {
                    listener.onSequenceServerError(serverError);
                }
            }
            catch (Throwable e)
            {
                Log.e(TAG,"error in parseSequence: " + e.toString(), e);
            }
        }

        if (fire)
        {
            try
            {
                for (SequenceListener listener: m_listeners)
                {
                    // Reads the field outside the lock; it holds the object installed above unless
                    // another thread has changed it since.
                    listener.onSequenceDownloaded(m_jsonObject);
                }
            }
            catch (Throwable e)
            {
                Log.e(TAG,"error in parseSequence: " + e.toString(), e);
            }
        }
    }

    /**
     * Downloads the URL body as a string; any failure yields null, which parseSequence treats as
     * no remote sequence.
     */
    private class DownloadTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... urls)
        {
            InputStream inputStream = null;
            try
            {
                String url = urls[0];

                Log.d(TAG, "download sequence");

                URL downloadUrl = new URL(url);
                URLConnection urlConnection = downloadUrl.openConnection();
                urlConnection.setUseCaches(false);
                // Both timeouts are 15000 ms, so a stalled connection or read fails after 15
                // seconds.
                urlConnection.setConnectTimeout(15000);
                urlConnection.setReadTimeout(15000);
                urlConnection.connect();
                inputStream = urlConnection.getInputStream();

                ByteArrayOutputStream response = new ByteArrayOutputStream();
                byte[] bytes    = new byte[4096];
                int    bytesRead;

                // Stops on a read of zero or less, not only on -1.
                while((bytesRead = inputStream.read(bytes)) > 0)
                {
                    response.write(bytes, 0, bytesRead);
                }

                inputStream.close();

                // The collected bytes are decoded as UTF-8 only after the full body is read, so
                // multi-byte characters split across 4096-byte reads stay intact.
                return response.toString("UTF-8");
            }
            catch(Throwable e)
            {
                Log.e(TAG,"error downloading sequence: " + e.toString());
                try
                {
                    if (inputStream != null)
                        inputStream.close();
                }
                catch (Throwable e2)
                {
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            // Runs on the UI thread; the label applies only if result is null or fails to parse.
            parseSequence(result, "downloadRemoteJSON");
        }
    }

    private String m_storageBucket;
    private Activity m_activity;
    /**
     * True from the start of download until parseSequence finishes, on both success and failure
     * paths.
     */
    private boolean m_isDownloadingSequence;
    private final List<SequenceListener> m_listeners = new ArrayList<>();
    private JSONObject m_jsonObject;

    /**
     * Callbacks run in registration order on the thread that calls parseSequence.
     */
    public interface SequenceListener
    {
        void onSequenceDownloaded(JSONObject jsonObject);
        void onSequenceServerSuccess();
        void onSequenceServerError(String error);
    }
}
