package cn.selvenor.alipush;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Local store of pushed messages (SQLite database "push_message.db", table message).
 * getAll returns the messages oldest first; the screens reverse the list to show the newest on top.
 */
public class MessageDao {
	private static final String DB_NAME = "push_message.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE = "message";

	private final DbHelper helper;

	public MessageDao(Context context) {
		helper = new DbHelper(context.getApplicationContext());
	}

	/**
	 * Every stored message in arrival order. The list is a new, modifiable ArrayList (empty, never
	 * null, when nothing is stored).
	 */
	public ArrayList<MessageEntity> getAll() {
		ArrayList<MessageEntity> list = new ArrayList<MessageEntity>();
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query(TABLE, new String[] { "_id", "title", "content", "createtime", "isread" },
				null, null, null, null, "_id ASC");
		try {
			while (cursor.moveToNext()) {
				MessageEntity entity = new MessageEntity();
				entity.id = cursor.getLong(0);
				entity.setMessageTitle(cursor.getString(1));
				entity.setMessageContent(cursor.getString(2));
				entity.setCreateTime(cursor.getString(3));
				entity.setRead(cursor.getInt(4) != 0);
				list.add(entity);
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/**
	 * Stores a new message; the entity gets its row id.
	 */
	public void add(MessageEntity entity) {
		ContentValues values = new ContentValues();
		values.put("title", entity.getMessageTitle());
		values.put("content", entity.getMessageContent());
		values.put("createtime", entity.getCreateTime());
		values.put("isread", entity.isRead() ? 1 : 0);
		entity.id = helper.getWritableDatabase().insert(TABLE, null, values);
	}

	/**
	 * Writes the entity's fields back to its row (matched by row id).
	 */
	public void update(MessageEntity entity) {
		ContentValues values = new ContentValues();
		values.put("title", entity.getMessageTitle());
		values.put("content", entity.getMessageContent());
		values.put("createtime", entity.getCreateTime());
		values.put("isread", entity.isRead() ? 1 : 0);
		helper.getWritableDatabase().update(TABLE, values, "_id = ?",
				new String[] { String.valueOf(entity.id) });
	}

	/**
	 * Deletes the entity's row (matched by row id).
	 */
	public void del(MessageEntity entity) {
		helper.getWritableDatabase().delete(TABLE, "_id = ?",
				new String[] { String.valueOf(entity.id) });
	}

	private static class DbHelper extends SQLiteOpenHelper {

		DbHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " title TEXT, content TEXT, createtime TEXT, isread INTEGER NOT NULL DEFAULT 0)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
