/*
 * Re-encodes the &-separated fields of a URL and creates an Apache HttpClient whose user agent is
 * the device's manufacturer and model.
 */
package com.fenvevan.util;

import android.os.Build;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;

public class HttpUtils
{
  /**
   * The text before the first & stays as is. In each later &-separated field the name and the value
   * are URL-encoded apart: "a?x=1&y=2 3" becomes "a?x=1&y=2+3". Null or empty gives "".
   */
  public static String EncodeCompleteUrl(String url)
  {
    if(TextUtils.isEmpty(url))
      return "";

    // split drops trailing empty fields, so "a?x=1&" yields only "a?x=1"; the first field,
    // including its query part, is never encoded.
    String[] fields = url.split("&");
    String resultUrl = fields[0];

    for (int intIndex = 1; intIndex < fields.length; intIndex++)
    {
      try {
        // A limit of 2 keeps any later = inside the value, where encoding turns it into %3D.
        String[] pair = fields[intIndex].split("=", 2);
        resultUrl += "&" + URLEncoder.encode(pair[0], "utf-8") + (pair.length > 1 ? "=" + URLEncoder.encode(pair[1], "utf-8") : "");
      } catch (UnsupportedEncodingException e) {
      }
    }

    return resultUrl;
  }

  public static HttpClient getHttpClient() {
    String sUserAgent = "";
    try {
      // Each part is URL-encoded, so a model "Model X" appears as "Model+X"; if encoding fails,
      // the agent stays empty.
      sUserAgent = URLEncoder.encode(Build.MANUFACTURER, "utf-8") + "/" + URLEncoder.encode(Build.MODEL, "utf-8");
    }
    catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }

    HttpParams httpParams = new BasicHttpParams();
    httpParams.setParameter(CoreProtocolPNames.USER_AGENT, sUserAgent);

    HttpClient httpClient = new DefaultHttpClient(httpParams);
    return httpClient;
  }

}
