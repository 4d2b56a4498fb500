/*
 * Builds two lazily created, process-wide HTTP clients on AsyncHttpClient: one whose HTTPS
 * connections check servers against a BKS trust store bundled as a raw resource, and one left with
 * library defaults. The first getInstance call fixes that client's whole setup, including its user
 * agent and a PersistentCookieStore held in a static field. Later calls return the same client
 * without using their Context. Request code posts through getInstance to baseUrl plus a path, so
 * cookies the server sets are kept and sent again.
 */
package com.taltalia.coach;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.loopj.android.http.AsyncHttpClient;

import com.loopj.android.http.PersistentCookieStore;

import cz.msebera.android.httpclient.conn.scheme.PlainSocketFactory;
import cz.msebera.android.httpclient.conn.scheme.Scheme;
import cz.msebera.android.httpclient.conn.scheme.SchemeRegistry;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

public class ApiClient extends AsyncHttpClient {

    private static ApiClient instance;
    private static ApiClient plainInstance;
    private static PersistentCookieStore cookieStore;
    /**
     * Prefix of every request URL; callers append paths that start with a slash.
     */
    public static String baseUrl = "https://server.example";

    private ApiClient() {
    }

    /**
     * Lets getInstance route connections through its own scheme registry instead of the default
     * one.
     */
    private ApiClient(SchemeRegistry schemaRegistry) {
        super(schemaRegistry);
    }

    // HTTPS trusts the certificates of the bundled trust store.
    public static ApiClient getInstance(Context context) {
        if (instance == null) {
            KeyStore trustStore = null;
            try {
                trustStore = KeyStore.getInstance("BKS");
            } catch (KeyStoreException e) {
                e.printStackTrace();
            }

            // The BKS store is read from a raw resource and unlocked with the char array given to
            // load, and only then is the SSL socket factory built from it.
            InputStream trustStoreInput = context.getResources().openRawResource(ResourceIds.RawResources.mytruststore);

            try {
                trustStore.load(trustStoreInput, "wG20161107".toCharArray());
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            }

            SchemeRegistry schemaRegistry = new SchemeRegistry();
            // Plain HTTP on port 80 uses the standard socket factory; HTTPS on 443 uses the
            // factory built from the trust store.
            schemaRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            SSLSocketFactory sslSF = null;
            try {
                sslSF = new SSLSocketFactory(trustStore);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (UnrecoverableKeyException e) {
                e.printStackTrace();
            }
            schemaRegistry.register(new Scheme("https", sslSF, 443));
            instance = new ApiClient(schemaRegistry);

            instance.setMaxConnections(3);
            // allowRetryExceptionClass is static, so socket timeouts become retryable for every
            // AsyncHttpClient in the process; a failed request is then retried up to three times,
            // 300 ms apart, over at most three connections.
            allowRetryExceptionClass(SocketTimeoutException.class);
            instance.setMaxRetriesAndTimeout(3, 300);
            String packageName = "";
            String version = "";
            try {
                version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                packageName = context.getPackageName();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Reads as package, version, "gid" plus the group id, then manufacturer, model, SDK
            // level and release in braces; package and version stay empty if the lookup fails.
            instance.setUserAgent(String.format("%s %s gid%d {%s, %s, %s, android %s}", packageName, version, GymRepository.getInstance().getGroupId(), Build.MANUFACTURER, Build.MODEL, android.os.Build.VERSION.SDK_INT, Build.VERSION.RELEASE));
            // Cookies persist across launches; clearCookies and isCookieStoreEmpty use this field,
            // which only getInstance assigns, so getInstance must run first.
            cookieStore = new PersistentCookieStore(context);
            instance.setCookieStore(cookieStore);
        }
        return instance;
    }

    public static ApiClient getPlainInstance(Context context) {
        if (plainInstance == null) {
            // Keeps the default schemes and gets neither the custom user agent nor the cookie
            // store.
            plainInstance = new ApiClient();
            plainInstance.setMaxConnections(3);
            allowRetryExceptionClass(SocketTimeoutException.class);
            plainInstance.setMaxRetriesAndTimeout(3, 300);
        }
        return plainInstance;
    }

    public void clearCookies() {
        cookieStore.clear();
    }

    public boolean isCookieStoreEmpty(Context context) {
        return cookieStore.getCookies().size() == 0;
    }
}
