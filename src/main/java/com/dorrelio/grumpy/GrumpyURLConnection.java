/*
 * Holds the settings for one HTTP request and performs it with HttpURLConnection on a new
 * background thread. The response body is read in chunks of up to 1024 bytes, each copied and
 * posted through the view's queueEvent. One completion callback with the status code and content
 * type follows, or a single error callback if anything throws. Since every callback goes through
 * the same queue, native code receives the chunks and the final notice in order.
 */
package com.dorrelio.grumpy;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Configured through setters, then run sends the request on its own thread and reports data,
 * completion or error to native code on the GL thread, keyed by tag.
 */
public class GrumpyURLConnection
{
  private static final String TAG = "GrumpyURLConnection";
  private GrumpyGLView        m_glView;
  private String              m_tag;
  private String              m_url;
  private String              m_method;
  private boolean             m_useCaches;
  private Map<String,String>  m_headers;
  /**
   * null means no request body; any non-null array, even an empty one, turns on output and is
   * written.
   */
  private byte[]              m_payload;

  public GrumpyURLConnection(GrumpyGLView glview)
  {
    m_tag      = "";
    m_url      = "";
    m_method   = "GET";
    m_useCaches = true;
    m_headers  = new HashMap<String,String>();
    m_payload  = null;
    m_glView   = glview;
  }

  public void setTag(String tag) {
    m_tag = tag;
  }

  public void setURL(String url) {
    m_url = url;
  }

  public void setMethod(String method) {
    m_method = method;
  }

  public void setUseCaches(boolean useCaches) { m_useCaches = useCaches; }

  public void clearHeaders() { m_headers.clear(); }

  /**
   * Each name maps to one value, so adding the same name again replaces the earlier value.
   */
  public void addHeader(String name, String value) { m_headers.put(name, value); }

  public void setPayload(byte[] bytes) {
    m_payload = bytes;
  }

  public void run() {
    // The tag, URL, cache flag and payload are copied at call time, so setter calls after run do
    // not change them for this request.
    final String tag = m_tag;
    final String url = m_url;
    final boolean useCaches = m_useCaches;
    final byte[] payload = m_payload;
    new Thread() {
      public void run() {
        HttpURLConnection conn = null;
        try {
          conn = (HttpURLConnection) new URL(url).openConnection();
          // Connecting and each read wait at most 15 seconds before throwing, which leads to the
          // error callback.
          conn.setConnectTimeout(15000);
          conn.setReadTimeout(15000);
          conn.setUseCaches(useCaches);
          conn.setRequestMethod(m_method);
          conn.setRequestProperty("User-Agent","Mozilla/5.0 (Windows NT 6.1; rv:7.0.1) Gecko/20100101 Firefox/7.0.1");
          // Custom headers are applied after the default User-Agent, so a User-Agent entry here
          // overrides it.
          for (Map.Entry<String,String> header : m_headers.entrySet())
            conn.setRequestProperty(header.getKey(), header.getValue());
          // Output must be enabled before connect.
          if (payload != null)
            conn.setDoOutput(true);
          conn.setDoInput(true);
          conn.connect();

          if (payload != null) {

            // write request body
            OutputStream out = conn.getOutputStream();
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(out);
            bufferedOutputStream.write(payload);
            // Closing the buffered stream flushes the payload and closes the connection's output
            // stream.
            bufferedOutputStream.close();
          }

          // read response body
          InputStream is = conn.getInputStream();
          byte[] buffer    = new byte[1024];
          int    bytesRead = 0;
          String contentType = conn.getContentType();
          // getInputStream throws for error statuses such as 404, so those responses reach the
          // error callback instead of the completion one.
          while ((bytesRead = is.read(buffer)) != -1) {
            // buffer is reused by the next read while the runnable waits on the GL thread, hence
            // the copy; a 2500-byte body can arrive as packets of 1024, 1024 and 452 bytes.
            final byte[] packet = Arrays.copyOfRange(buffer, 0, bytesRead);
            m_glView.queueEvent(new Runnable() { public void run() { GrumpyNative.NativeOnHttpDataReceived(tag, packet); } });
          }

          // notify code of request completion
          final int responseCode = conn.getResponseCode();
          is.close();
          conn.disconnect();
          m_glView.queueEvent(new Runnable() { public void run() { GrumpyNative.NativeOnHttpRequestCompleted(tag, responseCode, contentType); } });
        } catch (Throwable t) {
          android.util.Log.e(TAG, "error running http request: " + t.toString());
          // Disconnecting also closes the response stream.
          if (conn != null)
            conn.disconnect();
          // The error report carries only the tag, and chunks queued before the failure are still
          // delivered ahead of it.
          m_glView.queueEvent(new Runnable() { public void run() { GrumpyNative.NativeOnHttpRequestError(tag); } });
        }
      }
    }.start();
  }
}
