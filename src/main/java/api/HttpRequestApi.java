/*
 * Sends HTTP GET and POST requests to the API host and downloads images, returning parsed
 * responses or decoded bitmaps. doGetAsyn, doPostAsyn and syncGetBitmap each start a new thread
 * that calls doGet, doPost or getHttpBitmap and hands the result to a CallBack on that same
 * background thread. Both request paths send the session value stored under the preference key ID
 * as parameter s: doGet puts it in the query string, and doPost gets it from getParamStringBuffer
 * in the form body. Both store any Set-Cookie header under the preference key cookie and pass the
 * response text to Utils.fromJSon.
 */
package api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import application.MyProfile;
import common.L;
import common.SPUtils;
import common.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpRequestApi {
    /**
     * Used in milliseconds as both the connect and the read timeout by doGet and doPost;
     * getHttpBitmap sets its own 6000 ms connect timeout instead.
     */
    public final static int TIMEOUT_IN_MILLIONS = 5000;
    /**
     * Receives the result, which is null when doGet or getHttpBitmap fails; it runs on the worker
     * thread, so any UI work inside it has to be moved to the main thread.
     */
    public interface CallBack {
        void onRequestComplete(Object obj);
    }

	/**
	 *
	 * 获取图片
	 *
	 * @param urlPath
	 *            访问URL
	 * @param callBack
	 *            回调函数
	 *
	 */
	public static void syncGetBitmap(final String urlPath,
			final CallBack callBack) {

		// An exception thrown by the callback is caught and logged here, so it never reaches the
		// caller's thread.
		new Thread() {
			@Override
			public void run() {
                try {
                    Bitmap bitmap = getHttpBitmap(urlPath);
                    if (callBack != null) {
                        callBack.onRequestComplete(bitmap);
                    }

                } catch (Exception e) {
                    Log.d("API", e.getMessage());
                }

			}

		}.start();
	}

    /**
     * 异步的Get请求
     */
    public static void doGetAsyn(final String urlStr, final CallBack callBack, final Context context) {
        // As in syncGetBitmap, doGet and the callback both run on this worker thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    Object result = doGet(urlStr, context);
                    if (callBack != null) {
                        callBack.onRequestComplete(result);
                    }
                } catch (Exception e) {
                    Log.d("API", e.getMessage());
                }
            }
        }.start();
    }

    /**
     * 异步的Post请求
     */
    public static void doPostAsyn(final String urlStr, final Map<String, Object> params, final CallBack callBack, final Context context) {
        // Defaults hasData to true, the same default the three-argument doPost uses.
        doPostAsyn(urlStr, params, true, callBack, context);
    }

    /**
     * 异步的Post请求
     */
    public static void doPostAsyn(final String urlStr, final Map<String, Object> params, final boolean hasData, final CallBack callBack, final Context context) {
        new Thread() {
            @Override
            public void run() {
                try {
                    Object result = doPost(urlStr, params, context, hasData);
                    if (callBack != null) {
                        callBack.onRequestComplete(result);
                    }
                } catch (Exception e) {
                    Log.d("API", e.getMessage());
                }
            }
        }.start();
    }

    /**
     * Get请求，获得返回数据
     *
     * @return 解析后的响应，失败时为 null
     */
    public static Object doGet(String urlStr, Context context) {
        URL url = null;
        HttpURLConnection conn = null;
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        try {
            // Paths not starting with http get APIHOST prefixed and the session id appended,
            // joined with & when a query already exists: with ID 42, /user/list becomes APIHOST +
            // /user/list?s=42 and /user/list?p=1 becomes APIHOST + /user/list?p=1&s=42; absolute
            // http URLs are used as given, without s.
            if (urlStr == null || urlStr.indexOf("http") != 0) {
                urlStr = MyProfile.APIHOST + (urlStr.indexOf("?") > -1 ? (urlStr + "&s=" + SPUtils.get(context, "ID", "")) : (urlStr + "?s=" + SPUtils.get(context, "ID", "")));
            }

            url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(TIMEOUT_IN_MILLIONS);
            conn.setConnectTimeout(TIMEOUT_IN_MILLIONS);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("accept", "*/*");//定义接收任何的文本
            conn.setRequestProperty("connection", "Keep-Alive");

            // Reading a header makes the connection send the request, so the request properties
            // above must already be set and the cookie comes from this response.
            String cookie = conn.getHeaderField("Set-Cookie");

            if (cookie != null) {
                Log.d("cookie------>", cookie);
                SPUtils.put(context, "cookie", cookie);
            }

            // Only a 200 response is read; any other code is thrown, caught below, and the method
            // returns null.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
                baos = new ByteArrayOutputStream();
                int len = -1;
                byte[] buf = new byte[128];
                while ((len = is.read(buf)) != -1) {
                    baos.write(buf, 0, len);
                }

                baos.flush();
                return Utils.fromJSon(baos.toString(), true);
            } else {
                throw new RuntimeException(" responseCode is not 200 ... ");
            }

        } catch (Exception e) {
            Log.d("API", e.getMessage());
        } finally {
            try {
                if (is != null)
                    is.close();
            } catch (IOException e) {
            }
            try {
                if (baos != null)
                    baos.close();
            } catch (IOException e) {
            }
            conn.disconnect();
        }

        return null;
    }

    /**
     * 向指定 URL 发送POST方法的请求
     *
     * @param params 请求的参数集合
     * @return 远程资源的响应结果
     */
    public static Object doPost(String urlStr, Map<String, Object> params, Context context) {
        return doPost(urlStr, params, context, true);
    }

    /**
     * 向指定 URL 发送POST方法的请求
     *
     * @param urlStr 发送请求的 URL
     * @param params 请求的参数集合
     * @return 远程资源的响应结果
     */
    public static Object doPost(String urlStr, Map<String, Object> params, Context context, boolean hasData) {
        // Built first; because it begins with s=, the body is never empty and is always written
        // below.
        StringBuffer param = getParamStringBuffer(context, params);
        PrintWriter out = null;
        BufferedReader in = null;
        String result = "";
        try {
            // Unlike doGet, urlStr is always appended to APIHOST, so callers pass a path relative
            // to the host.
            URL url = new URL(MyProfile.APIHOST + urlStr);
            // 打开和URL之间的连接
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setRequestProperty("accept", "*/*");//定义接收任何的文本
            conn.setRequestProperty("connection", "Keep-Alive");

            conn.setRequestMethod("POST");
            // 设置通用的请求属性
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("charset", MyProfile.CHARSET);
            conn.setUseCaches(false);
            // Output must be enabled before getOutputStream is called, or writing the form body
            // fails.
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setReadTimeout(TIMEOUT_IN_MILLIONS);
            conn.setConnectTimeout(TIMEOUT_IN_MILLIONS);

            String cookie = null;

            // 获取URLConnection对象对应的输出流
            if (param.length() > 0) {
                out = new PrintWriter(conn.getOutputStream());
                // 发送请求参数
                out.print(param.toString());
                // flush输出流的缓冲
                out.flush();
            }
            // 定义BufferedReader输入流来读取URL的响应
            in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            // Lines are joined without their line breaks, which keeps JSON text intact but merges
            // multi-line content.
            while ((line = in.readLine()) != null) {
                result += line;
            }

            cookie = conn.getHeaderField("Set-Cookie");

            if (cookie != null) {
                SPUtils.put(context, "cookie", cookie);
            }

        } catch (Exception e) {
            // Any failure, including an error status that makes getInputStream throw, leaves
            // result null for Utils.fromJSon, and no cookie is stored.
            result = null;
        } finally {// 使用finally块来关闭输出流、输入流
            //noinspection TryFinallyCanBeTryWithResources
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
                L.writeLog(context, ex.getMessage());
            }
        }

        // Bodies containing errorCode are written through L.writeLog but are still parsed and
        // returned.
        if (result != null && result.contains("errorCode")) {
            L.writeLog(context, result);
        }

        return Utils.fromJSon(result, hasData);
    }

    /**
     * 获取相片的Bitmap数据
     *
     * @param url 图片地址
     * @return 图片，失败时为 null
     */
    public static Bitmap getHttpBitmap(final String url) {
        Bitmap bitmap = null;

        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(6 * 1000);
            conn.setDoInput(true);
            conn.setUseCaches(false);

            InputStream is = conn.getInputStream();
            // decodeStream returns null for data it cannot decode, and an I/O failure also leaves
            // bitmap null, so callers must check for null.
            bitmap = BitmapFactory.decodeStream(is);
            is.close();

        } catch (Exception e) {
            Log.d("API", e.getMessage());
        }

        return bitmap;
    }

    /**
     * Builds the form body: it always starts with s=<stored ID> and adds &key=value for each
     * entry, UTF-8 encoding values but not keys. For example, ID 42 and {name: "a b"} give
     * s=42&name=a+b; a null map gives s=42 alone, a null value becomes the text null, and the
     * map's iteration order sets the pair order.
     */
    public static StringBuffer getParamStringBuffer(Context context, Map<String, Object> p) {
        if (p == null) {
            p = new HashMap<>();
        }

        StringBuffer sb = new StringBuffer();
        sb.append("s");
        sb.append("=");
        sb.append(SPUtils.get(context, "ID", ""));
        if (p != null) {
            for (String key : p.keySet()) {
                // The buffer already holds s=..., so this check always passes and every pair is
                // preceded by &.
                if (sb.length() != 0)
                    sb.append("&");

                try {
                    sb.append(key);
                    sb.append("=");
                    sb.append(URLEncoder.encode(String.valueOf(p.get(key)), "UTF-8"));

                } catch (UnsupportedEncodingException e) {
                    Log.d("API", e.getMessage());
                }
            }
        }

        return sb;
    }
}
