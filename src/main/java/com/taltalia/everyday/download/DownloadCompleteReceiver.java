/*
 * Narrows DownloadManager completion broadcasts to a single download. The intent's id must equal
 * the one saved under downloadId, and a callback must be set. The receiver then queries that
 * download and reports its local file path, but only when the status is successful and a local URI
 * is present.
 */
package com.taltalia.everyday.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

/**
 * When the gym video download whose id is stored in "download_gym_video" finishes, hands the
 * downloaded file's path to the callback.
 */
public class DownloadCompleteReceiver extends BroadcastReceiver {
    private DownloadCompleteCallback callback;

    public void setDownloadCompleteCallback(DownloadCompleteCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        // With no saved id the default 0 is used, which the intent's -1 fallback never matches.
        long expected = context.getSharedPreferences("download_gym_video", Context.MODE_PRIVATE).getLong("downloadId", 0);
        if (id != expected || callback == null) {
            return;
        }
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor c = manager.query(new DownloadManager.Query().setFilterById(id));
        if (c != null && c.moveToFirst()) {
            if (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                // COLUMN_LOCAL_URI holds a URI string, and getPath turns it into a plain file path
                // for the callback.
                String uri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                if (uri != null) {
                    callback.onDownloadComplete(Uri.parse(uri).getPath());
                }
            }
            c.close();
        }
    }

    public interface DownloadCompleteCallback {
        void onDownloadComplete(String path);
    }
}
