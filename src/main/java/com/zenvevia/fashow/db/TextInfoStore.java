/*
 * Stores and reads rows of the SQLite table text_info as DisplaySettings objects through one
 * shared instance. That instance opens a readable and a writable handle from DatabaseHelper once
 * and keeps them. Reads go through readDb and build a fresh DisplaySettings per row. Writes go
 * through writeDb and are synchronized methods that each run one SQL statement bound to the row's
 * _id. A new row gets its _id from getNextId before insertTextInfo, and clearAllChecked scans the
 * table and then calls updateChecked for each checked row.
 */
package com.zenvevia.fashow.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenvevia.fashow.models.DisplaySettings;

import java.util.ArrayList;
import java.util.List;

/**
 * text_info表数据库操作类
 */
public class TextInfoStore {

	/**
	 * Set on the first getInstance call and reused by every later call.
	 */
	public static TextInfoStore instance;
	
	/**
	 * Comes from DatabaseHelper.getInstance. Both handles below are opened from it in the
	 * constructor and held for the store's whole life.
	 */
	private DatabaseHelper dbHelper = null;
	private SQLiteDatabase writeDb;
	private SQLiteDatabase readDb;

	/**
	 * Private, so the only way to get a store is getInstance.
	 */
	private TextInfoStore(Context mContext) {
		dbHelper = DatabaseHelper.getInstance(mContext);
		writeDb = dbHelper.getWritableDatabase();
		readDb = dbHelper.getReadableDatabase();
	}

	/**
	 * Only the first caller's context is used. Later calls ignore their argument and return the
	 * same object.
	 */
	public static TextInfoStore getInstance(Context mContext) {
		if (instance == null) {
			instance = new TextInfoStore(mContext);
		}
		return instance;
	}

	/**
	 * 根据主键获取记录
	 * @param id ( TextInfo主键)
	 * @return 不存在时为null
	 */
	public DisplaySettings getTextInfo(int id) {
		// Every reader here maps columns to fields the same way: _id to id, fontdata to text,
		// size to fontSize, special_type1 to mode, special_type2 to effect, intervals to interval,
		// isChecked to checked, isBlod to asciiType.
		// insertTextInfo and updateTextInfo write the same pairs, so change them all together.
		Cursor cursor = readDb.rawQuery("select * from text_info where _id=?", new String[] {String.valueOf(id)});
		// Stays null when no row matches. The loop keeps the last row it reads, and with _id as
		// the key there is at most one.
		DisplaySettings textInfo = null;
		while (cursor.moveToNext()) {
			textInfo = new DisplaySettings();
			textInfo.setId(cursor.getInt(cursor
					.getColumnIndex("_id")));
			textInfo.setText(cursor.getString(cursor
					.getColumnIndex("fontdata")));
			textInfo.setFontSize(cursor.getInt(cursor
					.getColumnIndex("size")));
			textInfo.setLanguage(cursor.getInt(cursor
					.getColumnIndex("language")));
			textInfo.setMode(cursor.getInt(cursor
					.getColumnIndex("special_type1")));
			textInfo.setEffect(cursor.getInt(cursor
					.getColumnIndex("special_type2")));
			textInfo.setSpeed(cursor.getInt(cursor
					.getColumnIndex("speed")));
			textInfo.setInterval(cursor.getInt(cursor
					.getColumnIndex("intervals")));
			textInfo.setChecked(cursor.getInt(cursor
					.getColumnIndex("isChecked")));
			textInfo.setAsciiType(cursor.getInt(cursor
					.getColumnIndex("isBlod")));
		}
		cursor.close();
		return textInfo;
	}

	/**
	 * 查询所有DisplaySettings
	 * @return DisplaySettings集合
	 */
	public List<DisplaySettings> getAllTextInfos() {
		List<DisplaySettings> textInfoArray = new ArrayList<DisplaySettings>();
		// No ORDER BY is given, so rows come back in whatever order SQLite returns them.
		Cursor cursor = readDb.rawQuery("select * from text_info ", null);
		while (cursor.moveToNext()) {
			DisplaySettings textInfo = new DisplaySettings();
			textInfo.setId(cursor.getInt(cursor
					.getColumnIndex("_id")));
			textInfo.setText(cursor.getString(cursor
					.getColumnIndex("fontdata")));
			textInfo.setFontSize(cursor.getInt(cursor
					.getColumnIndex("size")));
			textInfo.setLanguage(cursor.getInt(cursor
					.getColumnIndex("language")));
			textInfo.setMode(cursor.getInt(cursor
					.getColumnIndex("special_type1")));
			textInfo.setEffect(cursor.getInt(cursor
					.getColumnIndex("special_type2")));
			textInfo.setSpeed(cursor.getInt(cursor
					.getColumnIndex("speed")));
			textInfo.setInterval(cursor.getInt(cursor
					.getColumnIndex("intervals")));
			textInfo.setChecked(cursor.getInt(cursor
					.getColumnIndex("isChecked")));
			textInfo.setAsciiType(cursor.getInt(cursor
					.getColumnIndex("isBlod")));
			// An empty table gives an empty list, never null.
			textInfoArray.add(textInfo);
		}
		cursor.close();
		return textInfoArray;
	}

	/**
	 * 更新TextInfo language
	 * @param language
	 * @param textId
	 */
	public synchronized void updateLanguage(int language,int textId) {
		// Matches nothing, and changes nothing, if textId is not a stored _id.
		writeDb.execSQL("update text_info set language=? where _id=?", new Object[] {language,textId});
	}

	/**
	 * 添加一个TextInfo
	 * @param textInfo entity
	 */
	public synchronized void insertTextInfo(DisplaySettings textInfo) {
		// _id comes from getId(), so the caller must set an unused id first, for example from
		// getNextId().
		writeDb.execSQL("insert into text_info(_id,fontdata,size,language,special_type1,special_type2,speed,intervals,isChecked,isBlod) values(?,?,?,?,?,?,?,?,?,?)",
				new Object[]{textInfo.getId(),textInfo.getText(),textInfo.getFontSize(),textInfo.getLanguage(),
				 	textInfo.getMode(),textInfo.getEffect(),textInfo.getSpeed(),
					textInfo.getInterval(),textInfo.getChecked(),textInfo.getAsciiType()});
	}

	/**
	 * 获取所有勾选的数据
	 * @return
	 */
	public List<DisplaySettings> getCheckedTextInfos() {
		List<DisplaySettings> dataArray = new ArrayList<DisplaySettings>();
		// Every row is read and filtered in Java rather than with a WHERE clause.
		Cursor cursor = readDb.rawQuery("select * from text_info ", null);
		while (cursor.moveToNext()) {
			int isChecked = cursor.getInt(cursor
					.getColumnIndex("isChecked"));
			// Only the exact value 1 counts as checked. A row holding 0 or 2, for example, is
			// skipped.
			if (isChecked == 1) {
				DisplaySettings textInfo = new DisplaySettings();
				textInfo.setId(cursor.getInt(cursor
						.getColumnIndex("_id")));
				textInfo.setText(cursor.getString(cursor
						.getColumnIndex("fontdata")));
				textInfo.setFontSize(cursor.getInt(cursor
						.getColumnIndex("size")));
				textInfo.setLanguage(cursor.getInt(cursor
						.getColumnIndex("language")));
				textInfo.setMode(cursor.getInt(cursor
						.getColumnIndex("special_type1")));
				textInfo.setEffect(cursor.getInt(cursor
						.getColumnIndex("special_type2")));
				textInfo.setSpeed(cursor.getInt(cursor
						.getColumnIndex("speed")));
				textInfo.setInterval(cursor.getInt(cursor
						.getColumnIndex("intervals")));
				textInfo.setChecked(cursor.getInt(cursor
						.getColumnIndex("isChecked")));
				textInfo.setAsciiType(cursor.getInt(cursor
						.getColumnIndex("isBlod")));
				dataArray.add(textInfo);
			}
		}
		cursor.close();
		return dataArray;
	}

	/**
	 * 删除记录
	 * @param textId
	 */
	public synchronized void deleteTextInfo(int textId) {
		// Deleting an id that is not present is a no-op. Freed ids can be handed out again by
		// getNextId only if they are above the new maximum.
		writeDb.execSQL("delete from text_info where _id = ?", new Object[]{textId});
	}

	/**
	 * 更新size
	 * @param size
	 * @param textId
	 */
	public synchronized void updateSize(int size,int textId) {
		writeDb.execSQL("update text_info set size=? where _id=?", new Object[] {size,textId});
	}

	/**
	 * 更新记录
	 * @param textInfo
	 */
	public synchronized void updateTextInfo(DisplaySettings textInfo) {		
		// The row is matched by getId() and all other columns are overwritten. Nothing changes if
		// no row has that id.
		writeDb.execSQL("update text_info set fontdata=?,size=?,language=?,special_type1=?,special_type2=?,speed=?,intervals=?,isChecked=?,isBlod=? where _id=?",
				new Object[]{textInfo.getText(),textInfo.getFontSize(),textInfo.getLanguage(),
					textInfo.getMode(),textInfo.getEffect(),textInfo.getSpeed(),
					textInfo.getInterval(),textInfo.getChecked(),textInfo.getAsciiType(),textInfo.getId(),});
	}

	/**
	 * 清空勾选项
	 */
	public synchronized void clearAllChecked() {
		// Rows are read through readDb while each change goes out through writeDb. updateChecked
		// is synchronized on this same object, and Java monitors are reentrant, so the nested call
		// does not block.
		Cursor cursor = readDb.rawQuery("select * from text_info ", null);
		while (cursor.moveToNext()) {
			int isChecked = cursor.getInt(cursor
					.getColumnIndex("isChecked"));
			int textId = cursor.getInt(cursor
					.getColumnIndex("_id"));
			// Rows already at 0 are left alone, so only the checked rows get an UPDATE.
			if(isChecked==1){
				updateChecked(0, textId);
			}
		}
		cursor.close();
	}

	/**
	 * 更新SpecialType1
	 * @param SpecialType1
	 * @param textId
	 */
	public synchronized void updateSpecialType1(int SpecialType1,int textId) {
		writeDb.execSQL("update text_info set special_type1=? where _id=?", new Object[] {SpecialType1,textId});
	}
	/**
	 * 获取下一个可用的主键ID（当前最大ID加1）
	 * @return 
	 */
	public int getNextId() {
		// Returns one more than the largest stored _id, found by scanning every row.
		Cursor cursor = readDb.rawQuery("select * from text_info ", null);
		// With an empty table the loop never runs and 0 is returned.
		int nextId = 0;
		while (cursor.moveToNext()) {
			int id = cursor.getInt(cursor
					.getColumnIndex("_id"));
			// The >= test makes an id equal to the running value still advance it. For ids 0, 3
			// and 7, nextId goes 1, 4 and then 8.
			if(id >=nextId){
				nextId = id+1;
			}
		}
		cursor.close();
		return nextId;
	}
	
	/**
	 * 更新SpecialType2
	 * @param SpecialType2
	 * @param textId
	 */
	public synchronized void updateSpecialType2(int SpecialType2,int textId) {
		writeDb.execSQL("update text_info set special_type2=? where _id=?", new Object[] {SpecialType2,textId});
	}
	/**
	 * 更新SpecialType2（与updateSpecialType2相同）
	 * @param SpecialType2
	 * @param textId
	 */
	public synchronized void updateSpecialType2Alt(int SpecialType2,int textId) {
		writeDb.execSQL("update text_info set special_type2=? where _id=?", new Object[] {SpecialType2,textId});
	}
	
	/**
	 * 更新intervals
	 * @param intervals
	 * @param textId
	 */
	public synchronized void updateIntervals(int intervals,int textId) {
		writeDb.execSQL("update text_info set intervals=? where _id=?", new Object[] {intervals,textId});
	}

	/**
	 * 更新是否勾选字段
	 * @param isChecked
	 * @param textId
	 */
	public synchronized void updateChecked(int isChecked,int textId) {
		// Also the step clearAllChecked uses to reset each checked row to 0.
		writeDb.execSQL("update text_info set isChecked=? where _id=?", new Object[] {isChecked,textId});
	}

	/**
	 * 更新是否加粗字段
	 * @param isBlod
	 * @param textId
	 */
	public synchronized void updateBold(int isBlod,int textId) {
		// The isBlod column is the one every reader copies into asciiType.
		writeDb.execSQL("update text_info set isBlod=? where _id=?", new Object[] {isBlod,textId});
	}
}
