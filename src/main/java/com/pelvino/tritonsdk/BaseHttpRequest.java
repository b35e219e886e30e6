/*
 * Base for HTTP request classes: subclasses implement handleRequest and use these helpers on an
 * HttpURLConnection to build the URL from a task's target and params, set headers, write the
 * buffered request body, then read the response body and headers into per-instance buffers. Byte
 * totals sent and received are kept in static counters shared by every instance, and cookies go
 * into one static CookieManager once enabled. Exceptions inside the helpers are caught and
 * dropped, so callers see a failure only as empty or partial results.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.os.Build;
import android.util.ArrayMap;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

abstract class BaseHttpRequest {
    private static final String logTag = "ai";
    private static boolean cookiesEnabled = false;
    private static final CookieManager cookieManager = new CookieManager();
    /**
     * Shared by all instances; writeRequestBody and readResponse add to them.
     */
    protected static long totalBytesSent = 0;
    protected static long totalBytesReceived = 0;
    protected CallListener callback;
    protected int responseCode = -1;
    protected String statusMessage = null;
    protected StringBuffer requestBody = new StringBuffer();
    protected StringBuffer responseBody = new StringBuffer();
    protected StringBuilder buffer = new StringBuilder();
    protected String errorText = null;
    private final Map<String, List<String>> responseHeaders = new ArrayMap<>();

    /**
     * Appends each pair as key=value& and then drops the last character; e.g. {a=1, b=2} gives
     * "?a=1&b=2", in key-set order. A null value becomes the text "null". With no keys the length
     * check still passes and the '?' itself is removed, giving an empty string.
     */
    private String buildQueryString(ContentValues values){
        StringBuilder queryString = new StringBuilder("?");

        try{
            Iterator<String> it = values.keySet().iterator();

            while (it.hasNext()){
                String key = it.next();
                String value = values.get(key) + "";

                queryString.append(key);
                queryString.append("=");
                queryString.append(value);
                queryString.append("&");
            }

            if (queryString.length() != 0) {
                queryString.deleteCharAt(queryString.length() - 1);
            }

        }
        catch (Exception e){}

        return queryString.toString();
    }

    abstract protected boolean handleRequest(RequestTask request);

    /**
     * Enabling the first time sets the shared manager to accept all cookies and installs it as the
     * process-wide default handler; enabling again only calls ensureCookies. Disabling just clears
     * the flag, so readResponse stops storing Set-Cookie headers while the default handler stays
     * installed.
     */
    protected static void  setCookiesEnabled(boolean enabled){

        if (enabled){

            if (!cookiesEnabled){

                cookiesEnabled = true;

                cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);

                CookieHandler.setDefault(cookieManager);
            }
            else{
                ensureCookies();
            }
        }
        else{
            cookiesEnabled = false;
        }
    }

    private static void ensureCookies(){
    }

    private void storeCookies(HttpURLConnection connection){

        List<String> cookieList = connection.getHeaderFields().get("Set-Cookie");

        if (cookieList != null && cookieList.size() != 0){

            Iterator<String> it = cookieList.iterator();

            while (it.hasNext()){
                // Only the first cookie parsed from each header is kept, and it is stored without
                // a URI.
                cookieManager.getCookieStore().add(null, HttpCookie.parse(it.next()).get(0));
            }
        }
    }

    protected void setCallback(CallListener callback){
        this.callback = callback;
    }

    protected void appendBody(String data){
        this.requestBody.append(data);
    }

    protected void writeRequestBody(HttpURLConnection connection){

        try{
            // A connection writes a body only once output is enabled.
            connection.setDoOutput(true);
            try (DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                 BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(wr, StandardCharsets.UTF_8))) {
                writer.write(requestBody.toString());
                writer.flush();

                writer.close();

                // Counted after the writer has flushed, so the size covers the full UTF-8 encoded
                // body.
                totalBytesSent += wr.size();
                wr.close();
            }
        }
        catch (Exception e){
        }
    }

    protected void setRequestHeaders(HttpURLConnection connection, ContentValues headers) {

        try {
            Iterator<String> it = headers.keySet().iterator();

            while (it.hasNext()){
                String key = it.next();
                String value = headers.get(key) + "";

                connection.setRequestProperty(key, value);
            }

        }
        catch (Exception e){}
    }

    /**
     * Reads the whole stream into memory in 512-byte chunks; the gathered bytes are decoded as
     * UTF-8 and appended to responseBody in the finally block, so a read that fails midway still
     * yields the partial body. Cookies are stored only after a complete read while cookies are
     * enabled.
     */
    protected void readResponse(HttpURLConnection connection, RequestTask task) {
        InputStream inputStream = null;
        long totalBytesRead = 0;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            System.currentTimeMillis();

            inputStream = connection.getInputStream();
            long available = inputStream.available();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Logger.logInfo(logTag, "readStream available:"+available+", getContentLength:"+connection.getContentLength() + 
                        ", getContentLengthLong:"+connection.getContentLengthLong());
                if(available <= 0) {
                    available = connection.getContentLengthLong();
                }
            } else {
                Logger.logInfo(logTag, "readStream available:"+available+", getContentLength:"+connection.getContentLength());
                if(available <= 0) {
                    available = connection.getContentLength();
                }
            }


            byte[] buffer = new byte[512];
            int readAmount = 0;
            while((readAmount = inputStream.read(buffer)) > 0) {

                totalBytesRead += readAmount;
                bytes.write(buffer, 0, readAmount);
            }

            totalBytesReceived += totalBytesRead;

            if (cookiesEnabled){
                storeCookies(connection);
            }

        } catch (Exception e) {
            // some form of error reading stream, but just return contents as it is not always expected
        } finally {
            responseBody.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            if(inputStream != null) {
                try {
                    inputStream.close();
                }catch(Exception e){}
            }
        }
    }

    protected String getResponseBody(){
        return responseBody.toString();
    }

    protected int getResponseCode(){
        return this.responseCode;
    }

    protected String getStatusMessage(){
        return this.statusMessage;
    }

    protected URL buildUrl(RequestTask task) throws MalformedURLException {

        if (task.isTargetEmpty()){
            return null;
        }

        String base = task.target;

        if (!base.contains("://")){
            base = "http://" + base;
        }

        if (task.params != null && task.params.size() != 0){
            base += buildQueryString(task.params);
        }

        return new URL(base);
    }

    /**
     * Copies every header list into the instance map; the status line, which HttpURLConnection
     * reports under a null key, is stored under the key "null" through the string concatenation.
     */
    protected void storeResponseHeaders(HttpURLConnection connection){

        try {
            Map<String, List<String>> responseHeaders = connection.getHeaderFields();

            Iterator<String> it = responseHeaders.keySet().iterator();

            while (it.hasNext()){
                String key = it.next();

                this.responseHeaders.put(key + "", responseHeaders.get(key));
            }

        }
        catch (Exception e){
        }
    }

    protected Map<String, List<String>> getResponseHeaders(){
        return this.responseHeaders;
    }
}
