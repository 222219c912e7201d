/*
 * Runs one HTTP request with HttpURLConnection on an AsyncTask worker thread and hands the outcome
 * to a ResultCallback from onPostExecute. Callers pick the method and URL with get or post before
 * execute, and pass the parameters as the first map argument. doInBackground returns a map with
 * body, message and status-code keys. onPostExecute turns that map into a status, a message and a
 * JSON data object. Subclasses override doInBackground to add parameters and then delegate.
 */
package app.net;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class HttpRequestTask extends AsyncTask<Map<String, String>, Void, Map<String, String>> {
    public static final int CONNECT_TIMEOUT = 8000;
    public static final int READ_TIMEOUT = 8000;
    public static final String DATA_KEY = "DATA";
    public static final String MSG_KEY = "MSG";
    public static final String CODE_KEY = "Code";

    public static final String TAG = HttpRequestTask.class.getSimpleName();

    /**
     * Passed unchanged as the last callback argument; nothing here assigns it, so it stays null
     * unless a caller sets it.
     */
    public String message;
    public ResultCallback callback;

    public String url;
    public String method;

    public HttpRequestTask(ResultCallback callback) {
        this.callback = callback;
    }

    /**
     * get or post must be called before execute. With no method set, doInBackground throws inside
     * its try and the callback gets status 0.
     */
    public HttpRequestTask get(String url) {
        this.url = url;
        this.method = "GET";
        return this;
    }


    public HttpRequestTask post(String url) {
        this.url = url;
        this.method = "POST";
        return this;
    }

    /**
     * Joins entries as key=value pairs separated by &, URL-encoding only the values, and removes
     * the trailing &. For example {a: "x y"} gives a=x+y. A null value makes encode throw, and the
     * catch returns whatever was built up to that point.
     */
    private String buildQuery(Map<String, String> params){
        StringBuilder sb=new StringBuilder();
        try {
            Iterator<Map.Entry<String, String>> itr = params
                    .entrySet().iterator();
            Map.Entry<String,String> entry = null;
            while (itr.hasNext()) {
                entry = itr.next();
                sb.append(entry.getKey()).append("=")
                        .append(URLEncoder.encode(entry.getValue(),"UTF-8")).append("&");
            }
            if(sb.length()>1){
                sb.deleteCharAt(sb.length()-1);
            }
        }catch (Exception e){
            Log.d(TAG, "net_util.getParametersStr.e="+e.toString());
        }
        return sb.toString();
    }



    @Override
    public Map<String, String> doInBackground(Map<String, String>... maps) {

        HttpURLConnection conn = null;
        int responseCode = 0;
        BufferedReader reader = null;
        Map<String, String> result = new HashMap<String, String>();
        String query = null;
        try {
            // With no parameter map the query stays null, so GET uses the bare URL and POST sends
            // no body.
            if (maps.length > 0) {
                Map<String, String> params = maps[0];
                query = buildQuery(params);
            }
            URL url = new URL(query != null && this.method.equals("GET") ? this.url + "?" + query : this.url);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(this.method);
            conn.setDoInput(true);
            conn.setDoOutput(this.method.equals("POST"));
            conn.setUseCaches(false);
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            // Form encoding matches the key=value&... text that buildQuery produces.
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            if (query != null && this.method.equals("POST")) {
                byte[] dataBytes = query.getBytes();
                // Content-Length is the byte count of the query and is set before the output
                // stream is opened, since headers cannot change once the body is being written.
                conn.setRequestProperty("Content-Length", dataBytes.length + "");
                OutputStream out = conn.getOutputStream();
                out.write(dataBytes);
            }
            responseCode = conn.getResponseCode();
            // The body is read only for HTTP 200; other codes leave DATA_KEY absent.
            if (responseCode == 200) {
                // 得到响应流
                InputStream in = conn.getInputStream();
                // 读取响应内容
                reader = new BufferedReader(new InputStreamReader(in));
                String line;
                StringBuilder builder = new StringBuilder();
                // readLine drops line breaks, so a multi-line body is joined without separators.
                while((line = reader.readLine())!=null) {
                    builder.append(line);
                }
                result.put(DATA_KEY,builder.toString());
            }

            // For example, a 404 gives "404OK"; the code is simply prefixed to OK. An exception
            // replaces this entry with its own message.
            result.put(MSG_KEY, responseCode+"OK");

        } catch (MalformedURLException e) {
            e.printStackTrace();
            result.put(MSG_KEY, e.getMessage());
        } catch (IOException e) {

            e.printStackTrace();
            result.put(MSG_KEY, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            result.put(MSG_KEY, e.getMessage());
        } finally {
            // Set in finally so CODE_KEY is always present. It stays 0 when the failure comes
            // before a response code was read.
            result.put(CODE_KEY, responseCode+"");
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }

    @Override
    public void onPostExecute(Map<String, String> result) {
        // The status starts as the HTTP code and is replaced by the JSON code field only when a
        // 200 body is parsed.
        int status = Integer.parseInt(result.get(CODE_KEY));

        JSONObject data = null;
        String message = null;
        // On HTTP 200, data is taken only when the JSON code is also 200, and the message comes
        // from the status field. Any parse failure, including a missing status field, reports 0
        // with the exception message. An empty body keeps status 200 with a null message and null
        // data.
        if (status == 200) {
            String msg = result.get(DATA_KEY);
            if (msg != null && !msg.equals("")) {
                try {
                    JSONObject json = new JSONObject(msg);
                    status = json.getInt("code");
                    if (status == 200) {
                        data = json.getJSONObject("data");
                    }
                    message = json.getString("status");
                } catch (Exception e) {
                    status = 0;
                    message = e.getMessage();
                }
            }
            notifyResult(status, message, data);
        } else {
            // Codes other than 200, including 0 from a failed connection, pass the raw MSG_KEY
            // text on.
            notifyResult(status, result.get(MSG_KEY), null);
        }

        super.onPostExecute(result);
    }

    public void notifyResult(int status, String message, JSONObject data) {
        if (callback != null) {
            callback.onResult(status, message, data, this.message);
        }
    }

    public interface ResultCallback {
        void onResult(int status, String msg, JSONObject data, String message);
    }
}
