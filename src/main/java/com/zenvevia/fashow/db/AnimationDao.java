/*
 * Stores LED animations in SQLite: each PacketBatch is a row of settings plus a comma-separated
 * frame id list, and each Packet is a row in animation_frame_info. Reads rebuild a batch by
 * splitting that list and querying each frame, and writes keep the list and the frame rows in
 * step. Frame ids are assigned here by scanning for the largest _id, since that table has no key
 * of its own. The public write methods are synchronized on the one shared instance.
 */
package com.zenvevia.fashow.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenvevia.fashow.presets.LedSizeConfig;
import com.zenvevia.fashow.models.Packet;
import com.zenvevia.fashow.models.PacketBatch;

import java.util.ArrayList;
import java.util.List;

/**
 * Animations live in animation_info and their frames in animation_frame_info. An animation links
 * its frames through the comma-separated id list in hoderid, which is exposed as the batch's frameIds.
 */
public class AnimationDao {
	/**
	 * Set lazily by getInstance; the constructor is private, so that is the only way to obtain a
	 * DAO.
	 */
	public static AnimationDao instance = null;
	private SQLiteDatabase readDb;
	private SQLiteDatabase writeDb;
	private DatabaseHelper dbHelper = null;

	/**
	 * Both handles come from the shared DatabaseHelper, so every read and write goes to the same
	 * database.
	 */
	private AnimationDao(Context context) {
		dbHelper = DatabaseHelper.getInstance(context);
		this.writeDb = this.dbHelper.getWritableDatabase();
		this.readDb = this.dbHelper.getReadableDatabase();
	}

	/**
	 * Columns map onto fields: special_type1 to mode, special_type2 to effect, intervals to
	 * interval, and ischeaked 1 to selected.
	 */
	private PacketBatch cursorToAnimation(Cursor c) {
		PacketBatch animation = new PacketBatch();
		int animationId = c.getInt(c.getColumnIndex("_id"));
		animation.setPacketId(animationId);
		int mode = c.getInt(c.getColumnIndex("special_type1"));
		animation.setMode(mode);
		int effect = c.getInt(c.getColumnIndex("special_type2"));
		animation.setEffect(effect);
		int speed = c.getInt(c.getColumnIndex("speed"));
		animation.setSpeed(speed);
		int interval = c.getInt(c.getColumnIndex("intervals"));
		animation.setInterval(interval);
		byte[] settingBytes = c.getBlob(c.getColumnIndex("settingbytes"));
		animation.setSettingBytes(settingBytes);
		int ischeak = c.getInt(c.getColumnIndex("ischeaked"));
		if (ischeak == 1)
			animation.setSelected(true);
		else
			animation.setSelected(false);
		String frameIds = c.getString(c.getColumnIndex("hoderid"));
		animation.setFrameIds(frameIds);
		// Empty pieces, from a leading comma or an empty list, are skipped. Each remaining id
		// costs one query, and an id with no frame row adds null to the list. For "4,5," the list
		// gets frames 4 and 5.
		String[] ids = frameIds.split(",");
		List<Packet> frames = new ArrayList<>();
		for (int i = 0; i < ids.length; i++) {
			if (ids[i].equals(""))
				continue;
			Packet frame = findFrameById(ids[i]);
			frames.add(frame);
		}
		animation.setPackets(frames);
		return animation;
	}

	/**
	 * Maps _id to index, inde to total, imagebytes to header and databytes to body, the mirror of
	 * insertFrame. Returns null when no row matches; if several rows share the id, the last one
	 * read wins.
	 */
	private Packet findFrameById(String id) {
		Packet frameInfo = null;
		Cursor cursor = readDb.rawQuery("select * from animation_frame_info where _id=?", new String[] { id });
		while (cursor.moveToNext()) {
			frameInfo = new Packet();
			int framId = cursor.getInt(cursor.getColumnIndex("_id"));
			frameInfo.setIndex(framId);
			int framInd = cursor.getInt(cursor.getColumnIndex("inde"));
			frameInfo.setTotal(framInd);
			byte[] imageBytes = cursor.getBlob(cursor.getColumnIndex("imagebytes"));
			frameInfo.setHeader(imageBytes);
			byte[] dataBytes = cursor.getBlob(cursor.getColumnIndex("databytes"));
			frameInfo.setBody(dataBytes);
			frameInfo.setPreviewId(0);
		}
		cursor.close();
		return frameInfo;
	}

	public static AnimationDao getInstance(Context context) {
		if (instance == null)
			instance = new AnimationDao(context);
		return instance;
	}

	/**
	 * Keeps the packet's own index as _id, unlike insertAnimation, which assigns fresh ids.
	 */
	private synchronized void insertFrame(Packet packet) {
		this.writeDb.execSQL("insert into animation_frame_info(_id,inde,databytes,imagebytes) values(?,?,?,?)",
				new Object[] { packet.getIndex(), packet.getTotal(), packet.getBody(), packet.getHeader() });
	}

	/**
	 * Scans every row and compares _id in Java, stopping at the first match.
	 */
	private boolean hasRow(String tableName, int id) {
		Cursor cursor = this.readDb.rawQuery("select * from " + tableName, null);
		boolean isone = false;
		while (cursor.moveToNext()) {
			int framId = cursor.getInt(cursor.getColumnIndex("_id"));
			if (framId == id) {
				isone = true;
				break;
			}
		}
		cursor.close();
		return isone;
	}

	/**
	 * Returns one more than the largest _id, or 0 for an empty table. Rows 0, 3, 1 give max 1,
	 * then 4, and the final 1 leaves it at 4.
	 */
	private int nextIdInTable(String tableName) {
		String sql = "select * from " + tableName;
		Cursor cursor = readDb.rawQuery(sql, null);
		int max = 0;
		while (cursor.moveToNext()) {
			int count = cursor.getInt(cursor.getColumnIndex("_id"));
			if (count >= max)
				max = count + 1;
		}
		cursor.close();
		return max;
	}

	/**
	 * Rebuilds the list without entries equal to idx and without the trailing comma; a non-numeric
	 * entry throws NumberFormatException. "3,5," minus 5 gives "3", but dropping the first entry
	 * leaves a leading comma: "3,5," minus 3 gives ",5", whose empty piece readers skip.
	 */
	private String removeFrameId(String id, int idx) {
		String frameIds = "";
		String[] ids = id.split(",");
		for (int i = 0; i < ids.length; i++) {
			if (ids[i].equals(""))
				continue;
			if (Integer.valueOf(ids[i]) == idx)
				continue;
			if (i == 0) {
				frameIds = ids[i];
			} else {
				frameIds = frameIds + "," + ids[i];
			}
		}
		return frameIds;
	}

	private synchronized void deleteFrame(int id) {
		this.writeDb.execSQL("delete from animation_frame_info where _id = ?", new Object[] { Integer.valueOf(id) });
	}

	private synchronized void updateFrame(Packet packet) {
		this.writeDb.execSQL("update animation_frame_info set inde=?,databytes=?,imagebytes=? where _id=?",
				new Object[] { Integer.valueOf(packet.getTotal()), packet.getBody(), packet.getHeader(), Integer.valueOf(packet.getIndex()) });
	}

	public PacketBatch findAnimation(int id) {
		PacketBatch animation = null;
		Cursor cursor = readDb.rawQuery("select * from animation_info where _id=?", new String[] { String.valueOf(id) });
		while (cursor.moveToNext())
			animation = cursorToAnimation(cursor);
		cursor.close();
		return animation;
	}

	public List<PacketBatch> listAnimations() {
		List<PacketBatch> animations = new ArrayList<>();
		// Only animations stored for the current LED size are listed, and inserting at 0 reverses
		// the cursor order.
		Cursor cursor = readDb.rawQuery("select * from animation_info where devicesize=?", new String[] { LedSizeConfig.getCurrentSize() });
		while (cursor.moveToNext())
			animations.add(0, cursorToAnimation(cursor));
		cursor.close();
		return animations;
	}

	/**
	 * 插入动画及其所有帧
	 * 
	 * @param animation
	 */
	public synchronized void insertAnimation(PacketBatch animation) {
		String frameIds = "";
		List<Packet> frames = animation.getPackets();
		// Each frame gets a fresh id from a new scan, which sees the frame inserted just before
		// it; the packets' own index values are neither used nor updated. Three frames in a table
		// whose largest _id is 3 get ids 4, 5, 6 and the list "4,5,6,".
		for (int i = 0; i < frames.size(); i++) {
			Packet info = frames.get(i);
			int id = nextIdInTable("animation_frame_info");
			this.writeDb.execSQL("insert into animation_frame_info(_id,inde,databytes,imagebytes) values(?,?,?,?)",
					new Object[] { Integer.valueOf(id), Integer.valueOf(info.getTotal()), info.getBody(), info.getHeader() });
			frameIds = frameIds + id + ",";
		}

		int ischeak = 0;
		if (animation.isSelected())
			ischeak = 1;
		// _id is left to AUTOINCREMENT, so the batch's packetId is not stored.
		this.writeDb.execSQL(
				"insert into animation_info(devicesize,name,ischeaked,special_type1,special_type2,speed,intervals,hoderid,settingbytes) values(?,?,?,?,?,?,?,?,?)",
				new Object[] { LedSizeConfig.getCurrentSize(), animation.getName(), Integer.valueOf(ischeak), Integer.valueOf(animation.getMode()),
						Integer.valueOf(animation.getEffect()), Integer.valueOf(animation.getSpeed()), Integer.valueOf(animation.getInterval()),
						frameIds, animation.getSettingBytes() });
	}

	/**
	 * Public form of the scan nextIdInTable runs, fixed to animation_frame_info.
	 */
	public int nextFrameId() {
		String sql = "select * from animation_frame_info";
		Cursor cursor = readDb.rawQuery(sql, null);
		int max = 0;
		while (cursor.moveToNext()) {
			int count = cursor.getInt(cursor.getColumnIndex("_id"));
			if (count >= max)
				max = count + 1;
		}
		cursor.close();
		return max;
	}

	public synchronized void updateAnimation(PacketBatch animation) {
		if (animation == null)
			return;
		// The stored row's frame id list becomes the set of candidates for deletion.
		PacketBatch old = findAnimation(animation.getPacketId());
		String frameIds = old.getFrameIds();
		String newFrameIds = "";
		List<Packet> frames = animation.getPackets();
		// Each incoming frame is written by its index, updated or inserted, then struck from the
		// candidates. With old "3,5," and frames 5 and 7, frame 5 is updated, 7 inserted, 3
		// deleted, and hoderid becomes "5,7,".
		for (int i = 0; i < frames.size(); i++) {
			int id = frames.get(i).getIndex();
			if (hasRow("animation_frame_info", id)) {
				updateFrame(frames.get(i));
			} else {
				insertFrame(frames.get(i));
			}
			frameIds = removeFrameId(frameIds, id);
			newFrameIds = newFrameIds + id + ",";
		}
		int ischeak = 0;
		if (animation.isSelected()) {
			ischeak = 1;
		}

		// Stale frames are known only once every incoming id has been struck, so deletion waits
		// for the loop.
		String[] old_ids = frameIds.split(",");
		if (old_ids.length > 0) {
			for (int j = 0; j < old_ids.length; j++) {
				if (!old_ids[j].equals("")) {
					deleteFrame(Integer.valueOf(old_ids[j]));
				}
			}
		}

		// This also moves the animation to the current LED size.
		this.writeDb.execSQL(
				"update animation_info set devicesize=?,name=?,ischeaked=?,special_type1=?,special_type2=?,speed=?,intervals=?,hoderid=?,settingbytes=? where _id=?",
				new Object[] { LedSizeConfig.getCurrentSize(), animation.getName(), Integer.valueOf(ischeak), Integer.valueOf(animation.getMode()),
						Integer.valueOf(animation.getEffect()), Integer.valueOf(animation.getSpeed()), Integer.valueOf(animation.getInterval()),
						newFrameIds, animation.getSettingBytes(), Integer.valueOf(animation.getPacketId()) });
	}

	/**
	 * Frames are deleted through the batch's frame id list before the animation row itself is
	 * deleted.
	 */
	public synchronized void deleteAnimation(PacketBatch info) {
		// Uses the id list carried by the passed batch as loaded, rather than re-reading the row.
		String frameIdStr = info.getFrameIds();
		String[] ids = frameIdStr.split(",");
		for (int i = 0; i < ids.length; i++) {
			if (!ids[i].equals(""))
				deleteFrame(Integer.valueOf(ids[i]));
		}
		this.writeDb.execSQL("delete from animation_info where _id = ?", new Object[] { Integer.valueOf(info.getPacketId()) });
	}
}
