/*
 * SQLite cache with two tables: cache_parent_list holds a name and a last-modified time, and
 * cache_path_list holds path names linked to a parent id. getOrInsertParent supplies a parent id,
 * insertPath adds children under it while skipping exact duplicates, and getPathsByParent reads
 * the names back. Both database handles are opened in the constructor and reused by every query.
 * getPathsByParent returns one shared list that is cleared and refilled on each call.
 */
package com.pelvino.triton.filecache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class FileCacheHelper extends SQLiteOpenHelper {

    private SQLiteDatabase writableDb;
    private SQLiteDatabase readableDb;
    private ArrayList<String> cachedPaths;

    protected FileCacheHelper(Context context) {
        // Getting the writable database creates the tables through onCreate on first use.
        super(context, "file_manager", null, 1);
        writableDb = getWritableDatabase();
        readableDb = getReadableDatabase();
    }


    public void insertPath(FileSizeEntry fileSizeEntry, long parentId){
        // The duplicate check compares name, parent id and size as strings, and the size goes into
        // the column named path_last_modified. Rows that differ only in size are both kept.
        if (!pathExists(fileSizeEntry.getName(), ""+(parentId), ""+fileSizeEntry.getSize())) {
            ContentValues values = new ContentValues();
            values.put("path_name", fileSizeEntry.getName());
            values.put("parent_id", parentId);
            values.put("path_last_modified", fileSizeEntry.getSize());
            writableDb.insert("cache_path_list", null, values);
        }
    }

    public long findParentId(String fileName){
        // Matches on name only; when several rows share a name, the first returned row is used.
        Cursor cursor = writableDb.query("cache_parent_list",
                new String[]{"parent_id"},
                "parent_name = ?",
                new String[]{fileName},
                null,
                null,
                null,
                null);
        if (null!=cursor&&cursor.moveToFirst()){
            long parentId = cursor.getLong(0);
            cursor.close();
            return parentId;
        }
        if (null!=cursor){
            cursor.close();
        }
        return -1L;
    }

    public void deletePath(String fileName){
        writableDb.delete("cache_path_list","path_name = ?",new String[]{fileName});
    }

    protected long getOrInsertParent(FileTimeEntry fileTimeEntry){
        // Looks up name plus date first. On a miss, a row with the same name but another date is
        // reused without updating its date, and only then is a new row inserted. Example: "DCIM"
        // stored with date 100 and requested with 200 returns the old id. insert returns -1 on
        // failure.
        long rs = findParentIdByNameAndDate(fileTimeEntry.getName(),""+(fileTimeEntry.getLastModified()));
        // 父节点不存在，插入新节点
        if (rs==-1){
            ContentValues values = new ContentValues();
            values.put("parent_name", fileTimeEntry.getName());
            values.put("parent_lastMod", fileTimeEntry.getLastModified());
            // 同名父节点已存在时直接返回其id
            long existingID = -1;
            if ((existingID = findParentId(fileTimeEntry.getName())) != -1) {
                return existingID;
            }
            rs = writableDb.insert("cache_parent_list", null, values);
        }
        return rs;
    }

    public ArrayList<String> getPathsByParent(String parentId) {
        try{
            // The same list object is returned every time, so a result held from an earlier call
            // is emptied and refilled. On an exception, whatever was collected so far is returned.
            if (null==cachedPaths){
                cachedPaths = new ArrayList<>();
            }
            if (!cachedPaths.isEmpty()){
                cachedPaths.clear();
            }
            Cursor cursor = writableDb.rawQuery("SELECT path_name FROM cache_path_list WHERE parent_id = ?", new String[]{parentId});
            if(cursor.moveToFirst()){
                do{
                    cachedPaths.add(cursor.getString(0));
                }while (cursor.moveToNext());
            }
            cursor.close();
            return cachedPaths;
        }catch (Exception e){
            return cachedPaths;
        }


    }


    public long findParentIdByNameAndDate(String fileName, String lastModDate){
        Cursor cursor = readableDb.query(
                "cache_parent_list",
                new String[]{"parent_id"},
                "parent_name = ? and parent_lastMod = ?",
                new String[]{fileName,lastModDate},
                null,
                null,
                null,
                null);
        if (null!=cursor&&cursor.moveToFirst()){
            long parentId = cursor.getLong(0);
            cursor.close();
            return parentId;
        }
        if (null!=cursor){
            cursor.close();
        }

        return -1L;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // INTEGER PRIMARY KEY makes each id the rowid, so insert returns the new parent_id.
        db.execSQL("CREATE TABLE cache_path_list(path_id INTEGER PRIMARY KEY,path_name TEXT,parent_id TEXT,path_last_modified INTEGER)");
        db.execSQL("CREATE TABLE cache_parent_list(parent_id INTEGER PRIMARY KEY,parent_name TEXT,parent_lastMod INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS cache_path_list");
        onCreate(db);
    }

    public boolean pathExists(String path_name, String parent_id, String lastModified) {
        // True when at least one row matches all three values.
        Cursor cursor = readableDb.query("cache_path_list", new String[]{"path_name", "parent_id", "path_last_modified"}, "path_name = ? and parent_id = ? and path_last_modified = ?", new String[]{path_name, parent_id, lastModified}, null, null, null, null);
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }



}
