/*
 * Builds the POST body by hand on a background thread, then reads the whole reply and checks
 * whether it carries an error. The result goes back to the main thread, where only a success
 * reaches the callback.
 */
package model;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import application.MyProfile;

import common.SPUtils;
import common.Utils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Uploads a file to the server (MyProfile.APIHOST + path) as multipart/form-data: s (the stored
 * session), every param, then the file as "qqfile". The callback gets the file once the server
 * took it (a reply without errorCode).
 */
public class UploadTask extends AsyncTask<Integer, Void, Boolean> {
    /**
     * The file parts are separated by this marker, so it must not appear inside any field value or
     * in the file's bytes.
     */
    private static final String BOUNDARY = "----obdenorUpload";
    private Context context;
    private File file;
    private String path;
    private Map<String, Object> params;
    private UploadCallback callback;

    public interface UploadCallback {
        void afterUpload(File file);
    }

    public UploadTask(Context context, File file, String path, Map<String, Object> params, UploadCallback callback) {
        this.context = context;
        this.file = file;
        this.path = path;
        this.params = params;
        this.callback = callback;
    }

    /**
     * Writes one text part. The value is joined as a string, so a null value is sent as "null".
     */
    private static void field(DataOutputStream out, String name, Object value) throws java.io.IOException {
        out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
                + value + "\r\n").getBytes(MyProfile.CHARSET));
    }

    @Override
    protected Boolean doInBackground(Integer... values) {
        HttpURLConnection conn = null;
        try {
            // path is appended straight onto APIHOST, so it must begin the way the host expects.
            conn = (HttpURLConnection) new URL(MyProfile.APIHOST + path).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(api.HttpRequestApi.TIMEOUT_IN_MILLIONS);
            conn.setReadTimeout(api.HttpRequestApi.TIMEOUT_IN_MILLIONS);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            // The session is read from preferences under "ID", with an empty string when none is
            // stored.
            field(out, "s", SPUtils.get(context, "ID", ""));
            // params must not be null. A null map throws, and the catch below turns that into a
            // failed upload.
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                field(out, entry.getKey(), entry.getValue());
            }
            out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"qqfile\"; filename=\""
                    + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(MyProfile.CHARSET));
            InputStream in = new FileInputStream(file);
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) out.write(buf, 0, len);
            in.close();
            // The boundary followed by "--" ends the multipart body.
            out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(MyProfile.CHARSET));
            out.flush();
            out.close();
            // Any status other than 200 counts as failure, and the reply is not read.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
            // a refusal comes back as {"data": {"errorCode": ...}}
            java.util.Scanner reply = new java.util.Scanner(conn.getInputStream(), MyProfile.CHARSET).useDelimiter("\\A");
            Object data = Utils.fromJSon(reply.hasNext() ? reply.next() : null, true);
            // Success requires a parsed reply that is not a map holding an errorCode. A reply that
            // is not a map counts as success.
            return data != null && !(data instanceof Map && ((Map) data).get("errorCode") != null);
        } catch (Exception e) {
            // Any exception, such as a missing file or a network error, is logged and reported as
            // false.
            Log.d("UploadTask", String.valueOf(e.getMessage()));
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        // A failure is not passed to the caller in any way, because the callback runs only when
        // the upload succeeds.
        if (ok && callback != null) callback.afterUpload(file);
    }
}
