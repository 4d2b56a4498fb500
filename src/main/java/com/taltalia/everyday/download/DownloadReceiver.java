/*
 * Handles DownloadManager completion broadcasts for a food database file: it matches the
 * broadcast's download id against an id kept in SharedPreferences, queries the download's status,
 * and on success reads the downloaded file, decrypts it with AesCipher, writes the result beside
 * the current database and swaps it in. The downloaded file is then deleted and the callback
 * notified. saveBytes and readBytes are static whole-file helpers that print errors instead of
 * throwing. A listener must be set before a successful broadcast arrives, since onReceive calls it
 * directly.
 */
package com.taltalia.everyday.download;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.taltalia.storage.AesCipher;
import com.taltalia.network.food.FoodDatabaseHelper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class DownloadReceiver extends BroadcastReceiver {
    /**
     * Set through setListener and called once for each successful matching download with a
     * non-null local path.
     */
    private DownloadCallback listener;
    /**
     * Creates missing parent directories, then writes the bytes, replacing any existing file; any
     * failure is printed, not thrown, so the file may be partial or absent and the caller compares
     * its length afterwards.
     */
    public  static void saveBytes(byte[] bytes,String dbPath){
        BufferedOutputStream bos = null;
        FileOutputStream fos = null;
        File file = null;

        try{
            File dir = new File(dbPath).getParentFile();
            if(dir != null && !dir.exists()){
                dir.mkdirs();
            }
            file = new File(dbPath);

            fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);
            bos.write(bytes);
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            // Closing the buffered stream flushes it and closes fos too, so the later fos close
            // does nothing.
            if(bos != null){
                try{
                    bos.close();
                }catch (IOException el){
                    el.printStackTrace();
                }
            }
            if(fos != null){
                try{
                    fos.close();
                }catch (IOException el){
                    el.printStackTrace();
                }
            }
        }
    }


    /**
     * Reads the whole file into memory in 1024-byte chunks and returns null if it is missing or a
     * read fails; a 2500-byte file takes reads of 1024, 1024 and 452 bytes.
     */
    public static byte[] readBytes(String filePath) {
        try{
            File file = new File(filePath);
            FileInputStream in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len=0;
            while((len=in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            in.close();
            out.close();
            return out.toByteArray();
        }catch(FileNotFoundException e) {
            e.printStackTrace();
        }catch(IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public interface DownloadCallback{
        void onDownloadComplete();
    }
    public void setListener(DownloadCallback listener) {
        this.listener = listener;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onReceive(Context context, Intent intent) {
        // The extra defaults to -1 and the stored id to 0, so a broadcast without an id never
        // matches an unset preference.
        long myDownloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

        // The id is read from the preference file and key under which the enqueued download's id
        // must have been stored.
        SharedPreferences preferences =
                context.getSharedPreferences("download_foodSportDb", Context.MODE_PRIVATE);
        long storedId=preferences.getLong("downloadId",0);

        // Only the tracked download is handled; completions of any other download are ignored.
        if(storedId == myDownloadID){
            DownloadManager dManager = (DownloadManager)
                    context.getSystemService(Context.DOWNLOAD_SERVICE);

            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(myDownloadID);

            Cursor c = dManager.query(query);
            // moveToFirst is false when DownloadManager has no row for this id, and then nothing
            // happens.
            if (c != null && c.moveToFirst()) {
                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                switch (status) {
                    // In-progress statuses need no action; a later broadcast reports the final
                    // state.
                    case DownloadManager.STATUS_PAUSED:
                    case DownloadManager.STATUS_PENDING:
                    case DownloadManager.STATUS_RUNNING:
                        break;
                    case DownloadManager.STATUS_SUCCESSFUL:
                        Log.d("[DownloadReceiver]:","onReceive: " + "STATUS_SUCCESSFUL");
                        // COLUMN_LOCAL_URI holds a URI string, so Uri.parse(...).getPath() below
                        // turns it into a filesystem path for readBytes.
                        String downloadPath = c.getString(
                                c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        if (downloadPath != null) {
                            Log.d("[DownloadReceiver]:","filename:" + downloadPath);
                            Log.d("=====", "下载完成的文件名为：" + downloadPath);

                            byte[] dbFileBytes = AesCipher.decryptEncoded(
                                    readBytes(Uri.parse(downloadPath).getPath()));

                            // A download that does not decrypt, or whose bytes are not all
                            // written, keeps the old database: the new one is written beside it
                            // and takes its place only when complete.
                            if (dbFileBytes != null) {
                                // The ".new" suffix keeps the incoming database at a separate path
                                // while it is written.
                                File fresh = new File(FoodDatabaseHelper.dbPath + ".new");
                                saveBytes(dbFileBytes, fresh.getPath());
                                if (fresh.length() == dbFileBytes.length) {
                                    // The current database is removed first so the rename can take
                                    // over its path.
                                    FoodDatabaseHelper.deleteDatabase();
                                    fresh.renameTo(new File(FoodDatabaseHelper.dbPath));
                                }
                            }

                            File filename = new File(downloadPath);
                            Log.d("[DownloadReceiver]:","onReceive: " + filename.delete());
                            // The callback runs whether or not a new database was installed.
                            listener.onDownloadComplete();
                        }
                        break;
                    // A failed download changes no files and does not notify the listener.
                    case DownloadManager.STATUS_FAILED:
                        break;

                } // switch
                c.close();
            }
        }
    }
}
