/*
 * Manages a prebuilt SQLite food and sports database shipped as an app asset. prepareDatabase
 * copies it into the app's database directory when no file exists there, then reads the version
 * number stored inside it. setDatabasePath must run first, because every static file operation
 * uses dbPath. The single helper instance opens the copied file for the DAO; its create, upgrade
 * and downgrade hooks build nothing, so all tables come from the asset.
 */
package com.taltalia.network.food;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FoodDatabaseHelper extends SQLiteOpenHelper {

    private static FoodDatabaseHelper instance;
    /**
     * Absolute path of the database file. It is null until setDatabasePath runs, and new
     * File(null) then throws NullPointerException.
     */
    public static String dbPath;
    /**
     * Holds the version read from the file by prepareDatabase, or -1 when no file exists.
     */
    public static int installedVersion;
    /**
     * This version is passed to SQLiteOpenHelper. The singleton reads it once in its constructor,
     * so setDbVersion only affects a helper created after the call.
     */
    public static int dbVersion = 6;

    private FoodDatabaseHelper(Context context) {
        // 第三个参数CursorFactory指定在执行查询时获得一个游标实例的工厂类,设置为null,代表使用系统默认的工厂类
        super(context, "food_sports.db", null, dbVersion);
        Log.d("DBHelper", "FSDBHelper: newVersion" + dbVersion);
    }

    /**
     * Returns -1 when there is no file; otherwise returns the number from the version table, which
     * can differ from dbVersion.
     */
    public static int getDatabaseVersion() {
        if (databaseExists()) {
            return readVersionFromDb();
        } else {
            return -1;
        }
    }

    /**
     * Synchronized so that concurrent first calls build only one helper. The application context
     * is passed on, so no activity context is kept.
     */
    public static synchronized FoodDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new FoodDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    public static void setDbVersion(int version) {
        dbVersion = version;
    }

    /**
     * Removes only the file at dbPath; a helper that already exists is not touched.
     */
    public static void deleteDatabase() {
        File f = new File(dbPath);
        if (f.exists()) {
            f.delete();
            Log.d("DBHelper", "Database deleted.");
        }
    }

    public static void setDatabasePath(Context context) {
        dbPath = context.getDatabasePath("food_sports.db").getAbsolutePath();
    }

    // 数据库第一次被创建时onCreate会被调用
    @Override
    public void onCreate(SQLiteDatabase db) {
        // No tables are created here, so a database that SQLite creates before the asset is copied
        // stays empty.
        Log.d("DBHelper", "onCreate");
    }

    // 如果数据库的版本升级，就会调用
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // 重启后dbVersion回到默认值，低于已更新的数据库，同样无需处理
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Copies the asset only when no file exists yet, then records the version found in the file. A
     * copy error is logged and the partial file deleted, so the version is -1 and the next start
     * copies again.
     */
    public static void prepareDatabase(Context context) {
        // An existing file is never replaced, even by a newer asset; installedVersion shows what
        // is actually on disk.
        if (!FoodDatabaseHelper.databaseExists()) {
            Log.d("DBHelper", "Database exists.");
                /* 库不存在，把assets中的数据库拷贝到data/data包名/database中 */
            try {
                Log.d("DBHelper", "DB File not exist, copy it");
                copyFromAssets(context);
            } catch (IOException e) {
                Log.e("DBHelper", e.getMessage());
                deleteDatabase();
            }
        }

        // This runs whether or not a copy happened. A failed copy leaves no file, so the version
        // becomes -1.
        FoodDatabaseHelper.installedVersion = getDatabaseVersion();
    }

    /**
     * Streams the asset 1024 bytes at a time. Both streams are closed, also when a read or write
     * throws.
     */
    public static void copyFromAssets(Context context) throws IOException {
        // 打开本地food_sports数据库文件流
        try (OutputStream myOutput = new FileOutputStream(FoodDatabaseHelper.dbPath);
             // 从assets中打开food_sports数据库数据文件流
             InputStream myInput = context.getAssets().open("food_sports.db")) {
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at the end of the asset, which ends the loop.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

             /* 刷新输出流,然后关闭myOutput流 */
            myOutput.flush();
        }
    }

    /**
     * Opens the file read-only, separately from the helper instance, and returns the number from
     * the first row of the version table. It throws if the file is not a database or the table is
     * missing or empty.
     */
    public static int readVersionFromDb() {
        int version;
        // 以只读方式打开本地数据库
        SQLiteDatabase db = SQLiteDatabase.openDatabase(FoodDatabaseHelper.dbPath, null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = db.rawQuery("SELECT number FROM version", null);
        cursor.moveToFirst();
        version = cursor.getInt(0);
        cursor.close();
        db.close();
        return version;
    }

    private static boolean databaseExists() {
        File dbFile = new File(FoodDatabaseHelper.dbPath);
        return dbFile.exists();
    }
}
