/*
 * Each request keeps method, url and params from start so send can rerun the same exchange after a
 * key refresh. The public key is static and shared, fetched lazily through PublicKeyRequest only
 * when encryption is on and no key is cached. Subclasses call requestAdvancedEncrypt, if at all,
 * before onStartTaskPost or onStartTaskGet, because start calls send at once and send reads the
 * flag.
 */
package com.welvodor.breader.commonlib.external;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.colossus.common.network.listener.RequestListener;
import com.colossus.common.view.dialog.CustomProgressDialog;
import com.welvodor.breader.commonlib.model.RsaPublicKeyInfo;
import com.welvodor.breader.commonlib.security.PublicKeyRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Base of every API request. The request runs on a worker thread; the reply envelope
 * {code, msg, data} is parsed there (data through onParserData when code is 100), and the
 * callbacks run on the main thread: onHandleCode first, then, unless it handled the reply,
 * onRequestSuccess for code 100 or onRequestFailed(msg) for any other code. A network or parse
 * failure calls onRequestFailed(error).
 */
public abstract class BaseDataRequest {
    private static final String TAG = "BaseDataRequest";
    /**
     * Envelope code for success; only this code gets its data parsed and reaches onRequestSuccess.
     */
    private static final int CODE_SUCCESS = 100;
    /**
     * Envelope code that makes an encrypted request drop the cached key and retry once.
     */
    private static final int CODE_PUBLIC_KEY_INVALID = 401;
    /**
     * A cached pool creates threads on demand and reuses idle ones; every exchange of every
     * request runs here.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Shared by every encrypted request until the server says it is invalid.
     */
    private static volatile RsaPublicKeyInfo publicKey;

    /**
     * Subclasses forward outcomes to it; it may be null.
     */
    protected RequestListener listener;
    /**
     * Used only to host the progress dialog; null means no dialog.
     */
    private Activity activity;
    private boolean encrypt;
    /**
     * Limits the public-key retry to one per instance; set on the worker thread before the retry
     * is posted.
     */
    private boolean keyRefreshed;
    /**
     * Written on the main thread by the dialog's cancel listener and read in the runnables posted
     * to the main thread; once true, results and the key retry are dropped.
     */
    private volatile boolean cancelled;
    private CustomProgressDialog progressDialog;
    private String method;
    private String url;
    private Map<String, String> params;

    public BaseDataRequest(Activity context, RequestListener listener) {
        this.activity = context;
        this.listener = listener;
    }

    /**
     * Marks the parameters for encryption under the server's RSA public key.
     */
    public void requestAdvancedEncrypt() {
        encrypt = true;
    }

    public void onStartTaskPost(String url, Map<String, String> params, String loadingMsg) {
        start("POST", url, params, loadingMsg);
    }

    public void onStartTaskGet(String url, Map<String, String> params, String loadingMsg) {
        start("GET", url, params, loadingMsg);
    }

    /**
     * Plain "key=value;..." client description, sent as the X-Client header.
     */
    public static String getXClient() {
        // Built on each call, so changes to CommonConfig values show in the next request.
        return "appId=" + CommonConfig.getAppId() + ";version=" + CommonConfig.getAppVersion()
                + ";channel=" + CommonConfig.getChannel() + ";deviceId=" + CommonConfig.getDeviceId()
                + ";brand=" + CommonConfig.getBrand() + ";model=" + CommonConfig.getModel()
                + ";osVersion=" + CommonConfig.getOsVersion();
    }

    public abstract Object onParserData(JSONObject data) throws Exception;

    public abstract boolean onHandleCode(int code, String msg, Object data);

    public abstract boolean onRequestFailed(String error);

    public abstract void onRequestSuccess(Object result);

    public abstract void onRequestCancel();

    /**
     * The server rejected the public key of an encrypted request: drop the cached key, fetch a
     * new one and send the request again (once).
     */
    protected void onPublicKeyInvalid() {
        // With the key cleared, send takes the fetch branch; other requests that start now also
        // see null and fetch their own key.
        publicKey = null;
        send();
    }

    private void start(String method, String url, Map<String, String> params, String loadingMsg) {
        this.method = method;
        this.url = url;
        this.params = params;
        // A dialog exists only with both an activity and a non-empty message; cancelling it flags
        // the request first so a later finish skips the callbacks, while the HTTP exchange itself
        // keeps running.
        if (activity != null && !TextUtils.isEmpty(loadingMsg)) {
            progressDialog = new CustomProgressDialog(activity, loadingMsg, true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancelled = true;
                    onRequestCancel();
                }
            });
        }
        send();
    }

    private void send() {
        // A missing key is fetched first, and success stores it for all requests before executing.
        // A failure goes through finish with a non-null error (an empty string stands in for
        // null), so it always takes the onRequestFailed branch.
        if (encrypt && publicKey == null) {
            new PublicKeyRequest(null, new RequestListener() {
                @Override
                public void success(Object result) {
                    publicKey = (RsaPublicKeyInfo) result;
                    execute();
                }

                @Override
                public void fail(String error) {
                    finish(0, null, null, error == null ? "" : error);
                }
            });
        } else {
            execute();
        }
    }

    private void execute() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Reading the volatile field once keeps the key used for this encryption
                    // stable even if another thread clears it meanwhile.
                    RsaPublicKeyInfo key = publicKey;
                    // Encrypted requests replace the plain form with a form of keyId, encryptKey
                    // and encryptData.
                    String body = encrypt ? encryptParams(key, formEncode(params)) : formEncode(params);
                    // A reply that isn't a JSON object throws here and is reported as a failure by
                    // the catch.
                    JSONObject json = new JSONObject(http(method, url, body));
                    // A missing code becomes -1, which is not 100, so unless onHandleCode takes it
                    // the reply ends in onRequestFailed(msg).
                    int code = json.optInt("code", -1);
                    String msg = json.optString("msg");
                    // The first 401 on an encrypted request clears the key and fetches a new one
                    // through onPublicKeyInvalid, then runs the exchange again; a second 401 falls
                    // through to finish like any other code.
                    if (encrypt && code == CODE_PUBLIC_KEY_INVALID && !keyRefreshed) {
                        keyRefreshed = true;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!cancelled) {
                                    onPublicKeyInvalid();
                                }
                            }
                        });
                        // Returning without finish leaves the retry to deliver the outcome, so the
                        // callbacks run once and the dialog stays up until then.
                        return;
                    }
                    // A reply without a data object passes null to onParserData; an exception from
                    // the parser is reported as a failure below.
                    Object result = code == CODE_SUCCESS ? onParserData(json.optJSONObject("data")) : null;
                    finish(code, msg, result, null);
                } catch (Exception e) {
                    Log.w(TAG, url, e);
                    // String.valueOf gives the class name and message, e.g. "java.io.IOException:
                    // HTTP 500" for a status error from http.
                    finish(0, null, null, String.valueOf(e));
                }
            }
        });
    }

    /**
     * Hands the outcome to the callbacks on the main thread; error non-null means the request
     * itself failed.
     */
    private void finish(final int code, final String msg, final Object result, final String error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The dialog is dismissed before the cancelled check, so it also closes for a
                // cancelled request.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (cancelled) {
                    return;
                }
                // A transport or parse error skips onHandleCode entirely.
                if (error != null) {
                    onRequestFailed(error);
                } else if (!onHandleCode(code, msg, result)) {
                    if (code == CODE_SUCCESS) {
                        onRequestSuccess(result);
                    } else {
                        onRequestFailed(msg);
                    }
                }
            }
        });
    }

    /**
     * Null params give an empty string and null values are sent empty; pairs follow the map's
     * iteration order.
     */
    private static String formEncode(Map<String, String> params) throws IOException {
        StringBuilder builder = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (builder.length() > 0) {
                    builder.append('&');
                }
                builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
        }
        return builder.toString();
    }

    /**
     * A fresh AES-128 key encrypts the form (CBC, random IV in front); the key itself goes
     * RSA-encrypted under the server's public key.
     */
    private static String encryptParams(RsaPublicKeyInfo key, String form) throws Exception {
        SecureRandom random = new SecureRandom();
        // 16 random bytes make an AES-128 key, and the IV is also 16 bytes, one AES block.
        byte[] aesKey = new byte[16];
        byte[] iv = new byte[16];
        random.nextBytes(aesKey);
        random.nextBytes(iv);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = aes.doFinal(form.getBytes("UTF-8"));
        // Layout is IV then ciphertext; a 20-byte form pads to 32 bytes of ciphertext, giving 48
        // bytes in all.
        byte[] data = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, data, 0, iv.length);
        System.arraycopy(encrypted, 0, data, iv.length, encrypted.length);

        PublicKey rsaKey = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(key.publicKey, Base64.NO_WRAP)));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, rsaKey);

        Map<String, String> fields = new HashMap<>();
        fields.put("keyId", key.keyId);
        // RSA with PKCS#1 padding encrypts only the 16-byte AES key, never the form itself.
        fields.put("encryptKey", Base64.encodeToString(rsa.doFinal(aesKey), Base64.NO_WRAP));
        fields.put("encryptData", Base64.encodeToString(data, Base64.NO_WRAP));
        // Form-encoding percent-escapes the Base64 characters '+', '/' and '='.
        return formEncode(fields);
    }

    /**
     * One exchange on the calling thread: the form body (a GET's query) goes with the X-Client
     * header, and the reply body comes back; a status other than 200 throws.
     */
    public static String http(String method, String url, String body) throws IOException {
        boolean post = "POST".equals(method);
        // body must be non-null; for a non-POST request it becomes the query, joined with '&' when
        // the URL already has one.
        if (!post && !body.isEmpty()) {
            url += (url.contains("?") ? "&" : "?") + body;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            // Connect and read each time out after 15 seconds, throwing an IOException subclass.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("X-Client", getXClient());
            if (post) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                // The body is written and the stream closed before getResponseCode sends the
                // request and reads the status.
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            int status = connection.getResponseCode();
            // Any status but 200, including other 2xx codes, throws without reading the body.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                reply.write(buffer, 0, n);
            }
            in.close();
            // The reply is always decoded as UTF-8, whatever charset the server declares.
            return reply.toString("UTF-8");
        } finally {
            // The connection is released even when a step above throws.
            connection.disconnect();
        }
    }
}
