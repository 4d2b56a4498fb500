package com.taltalia.coach;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.loopj.android.http.AsyncHttpClient;

import com.loopj.android.http.PersistentCookieStore;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

/**
 * Two lazily built clients: one using the bundled trust store and a cookie store, and one plain
 * client.
 */
public class ApiClient extends AsyncHttpClient {

    private static ApiClient instance;
    private static ApiClient plainInstance;
    private static PersistentCookieStore cookieStore;
    public static String baseUrl = "https://server.example";

    private ApiClient() {
    }

    private ApiClient(a.a.a.a.e.c.i schemaRegistry) {
        super(schemaRegistry);
    }

    // HTTPS trusts the certificates of the bundled trust store.
    public static ApiClient getInstance(Context context) {
        // Built on the first call only. Later calls return the same client and ignore their
        // context.
        if (instance == null) {
            KeyStore trustStore = null;
            try {
                trustStore = KeyStore.getInstance("BKS");
            } catch (KeyStoreException e) {
                e.printStackTrace();
            }

            // The trust store is a raw resource bundled with the app.
            InputStream trustStoreInput = context.getResources().openRawResource(R.raw.mytruststore);

            try {
                trustStore.load(trustStoreInput, "wG20161107".toCharArray());
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            }

            a.a.a.a.e.c.i schemaRegistry = new a.a.a.a.e.c.i();
            // Plain http is registered on port 80. https on port 443 uses a socket factory built
            // from the bundled trust store.
            schemaRegistry.a(new a.a.a.a.e.c.e("http", a.a.a.a.e.c.d.a(), 80));
            a.a.a.a.e.d.g sslSF = null;
            try {
                sslSF = new a.a.a.a.e.d.g(trustStore);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (UnrecoverableKeyException e) {
                e.printStackTrace();
            }
            schemaRegistry.a(new a.a.a.a.e.c.e("https", sslSF, 443));
            instance = new ApiClient(schemaRegistry);

            instance.a(3);
            a(SocketTimeoutException.class);
            instance.a(3, 300);
            String packageName = "";
            String version = "";
            try {
                version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                packageName = context.getPackageName();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Example of the resulting string: "pkg 1.0 gid3 {maker, model, 23, android 6.0}".
            instance.a(String.format("%s %s gid%d {%s, %s, %s, android %s}", packageName, version, GymRepository.getInstance().getGroupId(), Build.MANUFACTURER, Build.MODEL, android.os.Build.VERSION.SDK_INT, Build.VERSION.RELEASE));
            // Cookies persist across launches. clearCookies and isCookieStoreEmpty use this store,
            // so they need getInstance to have run first.
            cookieStore = new PersistentCookieStore(context);
            instance.a(cookieStore);
        }
        return instance;
    }

    /**
     * Built without the bundled trust store and without a cookie store.
     */
    public static ApiClient getPlainInstance(Context context) {
        if (plainInstance == null) {
            plainInstance = new ApiClient();
            plainInstance.a(3);
            a(SocketTimeoutException.class);
            plainInstance.a(3, 300);
        }
        return plainInstance;
    }

    public void clearCookies() {
        cookieStore.a();
    }

    public boolean isCookieStoreEmpty(Context context) {
        return cookieStore.b().size() == 0;
    }
}
