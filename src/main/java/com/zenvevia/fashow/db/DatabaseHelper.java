/*
 * Opens display_app.db at version 2 through one lazily created helper and defines its three
 * tables. Only animation_info gets an autoincrement key; text_info and animation_frame_info store
 * _id as a plain integer, so callers choose those ids.
 */
package com.zenvevia.fashow.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {
	private static DatabaseHelper instance = null;
	private Context context;
    public DatabaseHelper(Context context) {
    	super(context, "display_app.db", null, 2);
        this.context = context;
    }
	
	/**
	 * Keeps the first context passed; later calls return that helper whatever context they give.
	 */
	public static DatabaseHelper getInstance(Context context) {
		if (instance == null)
			instance = new DatabaseHelper(context);
		return instance;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		String textInfoSql = "create table text_info(_id integer,fontdata text,size integer,language integer,special_type1 integer,special_type2 integer,speed integer,intervals integer,isChecked integer,isBlod integer)";
		  db.execSQL(textInfoSql);
		  
		String animationInfoSql = "create table animation_info( _id integer PRIMARY KEY AUTOINCREMENT,devicesize text,name text,ischeaked integer,special_type1 integer,special_type2 integer,speed integer,intervals integer,hoderid text,settingbytes blob)";
		  db.execSQL(animationInfoSql);
		  
		String frameInfoSql = "create table animation_frame_info(_id integer,inde integer,databytes blob,imagebytes blob)";
		  db.execSQL(frameInfoSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("asdasdasd", "oldVersion: " + oldVersion + "       newVersion: " + newVersion);
		// Rebuilds text_info through a temporary table and copies the old rows in. The select adds
		// '' after each old row's columns, so the old table must have one column fewer than the
		// new one. The animation tables are left as they are.
		if (newVersion == 2) {
			//0、修改表名
			db.execSQL("alter table text_info rename to _temp_user");
			//1、创建新表
			db.execSQL("create table text_info(_id integer,fontdata text,size integer,language integer,special_type1 integer,special_type2 integer,speed integer,intervals integer,isChecked integer,isBlod integer)");
			//2、添加的列将会追加到表的末尾，其他的不会改变
			db.execSQL("insert into text_info select *,'' from _temp_user");
			//3、删除临时表
			db.execSQL("drop table _temp_user");
		}
	}
    
}
