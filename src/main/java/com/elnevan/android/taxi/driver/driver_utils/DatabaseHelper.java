/*
 * Keeps a local history of orders in one SQLite table, turning Order objects into rows and rows
 * back into Order objects. insert and update write every column from an Order, then schedule a
 * delayed "action_order_data_changed" broadcast on a shared Timer. Each write cancels the task
 * still pending, so a burst of writes ends in one broadcast. query and queryForId fetch one row,
 * by operate id or by row id, and build the Order through getOrder. Any version change drops and
 * recreates the table, so stored history does not survive an upgrade.
 */
package com.elnevan.android.taxi.driver.driver_utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Raising this value makes onUpgrade run on the next open, which deletes every stored row.
	 */
	private static final int VERSION = 9;
	private static final String DB_NAME = "database";

	public static final String TBL_NAME = "history_order";

	/**
	 * Used from the timer thread to send the change broadcast.
	 */
	private Context mContext;

	/**
	 * Only _id is declared integer; every other column is declared text, and getOrder reads
	 * numeric ones back through getInt, getLong and getDouble.
	 */
	public static final String COL_ID = "_id";
	public static final String COL_TIME = "time";
	public static final String COL_TYPE = "type";
	public static final String COL_DRIVER_PHONE_NUM = "driver_phone_num";
	public static final String COL_ADDR_START = "addr_start";
	public static final String COL_ADDR_END = "addr_end";
	public static final String COL_ADDR_START_LATITUDE = "addr_start_latitude";
	public static final String COL_ADDR_START_LONGITUDE = "addr_start_longitude";
	public static final String COL_ADDR_END_LATITUDE = "addr_end_latitude";
	public static final String COL_ADDR_END_LONGITUDE = "addr_end_longitude";
	public static final String COL_FEE = "fee";
	public static final String COL_STATUS = "status";
	public static final String COL_PHONE_NUM = "phone_num";
	public static final String COL_VOICE_URL = "voice_url";
	public static final String COL_OPERATE_ID = "operate_id";
	public static final String COL_DISTANCE = "distance";
	public static final String COL_TIP = "tip";

	public static final String COL_USETIME = "use_time";

	public static final String COL_KM = "km";
    /**
     * Runs the delayed broadcast tasks on its own background thread.
     */
    private Timer mTimer = new Timer();

	/**
	 * Stops any pending broadcast and the timer thread when the helper is finalized.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();

		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}

		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}
    /**
     * The single pending broadcast task; insert and update replace it on every call.
     */
    private TimerTask mTimerTask;

	/**
	 * 重写构造函数
	 * 
	 * @param context
	 * @param name
	 * @param factory
	 * @param version
	 */
	public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
		mContext = context;
	}

	public DatabaseHelper(Context context, String name, int version) {
		this(context, name, null, version);
	}

	public DatabaseHelper(Context context) {
		// Default constructor, opening the file DB_NAME at schema VERSION.
		this(context, DB_NAME, VERSION);
	}

	/**
	 * 创建表
	 * 
	 * @param db
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		System.out.println("create a database");
		// onCreate is called only when the database file has no schema yet, so the table is built
		// exactly once per fresh install or upgrade.
		createTable(db);
	}

	private void createTable(SQLiteDatabase db) {
		String sql = "create table " + TBL_NAME + "(";
		sql += COL_ID + " integer primary key autoincrement,";
		sql += COL_TIME + " text,";
		sql += COL_TYPE + " text,";
		sql += COL_DRIVER_PHONE_NUM + " text,";
		sql += COL_ADDR_START + " text,";
		sql += COL_ADDR_END + " text,";
		sql += COL_ADDR_START_LATITUDE + " text,";
		sql += COL_ADDR_START_LONGITUDE + " text,";
		sql += COL_ADDR_END_LATITUDE + " text,";
		sql += COL_ADDR_END_LONGITUDE + " text,";
		sql += COL_FEE + " text,";
		sql += COL_STATUS + " text,";
		sql += COL_PHONE_NUM + " text,";
		sql += COL_VOICE_URL + " text,";
		sql += COL_OPERATE_ID + " text,";
		sql += COL_DISTANCE + " text,";
		sql += COL_TIP + " text,";
		sql += COL_USETIME + " text,";
		// The last column has no trailing comma, so any column added after it must add one.
		sql += COL_KM + " text";
		sql += ")";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops the table without looking at oldVersion or newVersion, then rebuilds the current
		// schema empty.
		db.execSQL("DROP TABLE IF EXISTS " + TBL_NAME);
		createTable(db);
	}

	/**
	 * Returns the new row id, -1 if SQLite rejects the row, or 0 if an exception is thrown,
	 * including a null order.
	 */
	public long insert(Order order) {
		SQLiteDatabase sqliteDatabase = null;
		long index = 0L;
		try {
			log("----->order.driverPhoneNum:" + order.driverPhoneNum);
			ContentValues cv = new ContentValues();
			// Appending "" turns numbers into decimal text, for example type 2 becomes "2" and fee
			// 12.5 becomes "12.5"; a null phone number becomes the text "null".
			cv.put(COL_DRIVER_PHONE_NUM, order.driverPhoneNum + "");
			cv.put(COL_TYPE, order.type + "");
			cv.put(COL_TIME, order.time + "");
			cv.put(COL_ADDR_START, order.addrStart);
			cv.put(COL_ADDR_END, order.addrEnd);
			cv.put(COL_ADDR_START_LATITUDE, order.addrStartLatitude);
			cv.put(COL_ADDR_START_LONGITUDE, order.addrStartLongitude);
			cv.put(COL_ADDR_END_LATITUDE, order.addrEndLatitude);
			cv.put(COL_ADDR_END_LONGITUDE, order.addrEndLongitude);
			cv.put(COL_FEE, order.fee + "");
			cv.put(COL_STATUS, order.status + "");
			cv.put(COL_PHONE_NUM, order.phoneNum);
			cv.put(COL_OPERATE_ID, order.operateId);
			cv.put(COL_VOICE_URL, order.voiceUrl);
			cv.put(COL_DISTANCE, order.distance);
			cv.put(COL_TIP, order.tipPrice);
			cv.put(COL_USETIME, order.useTime);
			cv.put(COL_KM, order.km);
			sqliteDatabase = getWritableDatabase();
			index = sqliteDatabase.insert(TBL_NAME, null, cv);
			sqliteDatabase.close();
		} catch (Exception e) {
			e.printStackTrace();
			index = 0L;
		} finally {
			// The finally block runs on success and on failure, so a broadcast is scheduled even
			// after a failed insert; cancelling the old task means writes at 0 ms and 100 ms give
			// one broadcast near 300 ms.
			if (mTimerTask != null)
				mTimerTask.cancel();
			mTimerTask = new TimerTask() {
				@Override
				public void run() {
					// Runs on the Timer thread, not the main thread.
					mContext.sendBroadcast(new Intent(
							"action_order_data_changed"));
				}
			};

			mTimer.schedule(mTimerTask, 200);
			if (sqliteDatabase != null)
				sqliteDatabase.close();
		}
		return index;
	}

	/**
	 * 根据operateId查询订单
	 * 
	 * @param operateId
	 * @return
	 */
	public Order query(String operateId) {
		// Returns null when no row matches or an exception is thrown.
		Order order = null;
		SQLiteDatabase db = null;
		Cursor c = null;

		try {
			db = getWritableDatabase();
			String where = COL_OPERATE_ID + " = ? ";
			c = db.query(TBL_NAME, null, where, new String[] { operateId },
					null, null, null);
			// A new cursor sits before the first row, so this reads the first match only;
			// operate_id has no uniqueness rule, and any further matches are ignored.
			if (c.moveToNext()) {
				order = getOrder(c);
			}
			if (c != null) {
				c.close();
				c = null;
			}

			if (db != null) {
				db.close();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
			if (db != null) {
				db.close();
				db.close();
			}
		}
		return order;
	}

	/**
	 * 根据订单id查询历史订单
	 * 
	 * @param orderId
	 * @return
	 */
	public Order queryForId(String orderId) {
		Order order = null;
		SQLiteDatabase db = null;
		Cursor c = null;

		try {
			db = getWritableDatabase();
			// The id is bound as a string argument, for example "5" for row 5.
			String where = COL_ID + " = ? ";
			c = db.query(TBL_NAME, null, where, new String[] { orderId }, null,
					null, null);
			if (c.moveToNext()) {
				order = getOrder(c);
			}
			if (c != null) {
				c.close();
				c = null;
			}

			if (db != null) {
				db.close();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
			if (db != null) {
				db.close();
				db.close();
			}
		}
		return order;
	}

	/**
	 * Reads the cursor's current row, so the caller must position it first; getColumnIndexOrThrow
	 * throws if the cursor lacks any of these columns.
	 */
	public Order getOrder(Cursor c) {
		long nId = c.getLong(c.getColumnIndexOrThrow(COL_ID));
		String driverPhoneNum = c.getString(c
				.getColumnIndexOrThrow(COL_DRIVER_PHONE_NUM));
		// Text such as "2" is converted to the number 2 by SQLite when read with getInt.
		int type = c.getInt(c.getColumnIndexOrThrow(COL_TYPE));
		long time = c.getLong(c.getColumnIndexOrThrow(COL_TIME));
		String addrStart = c.getString(c
				.getColumnIndexOrThrow(COL_ADDR_START));
		String addrEnd = c.getString(c.getColumnIndexOrThrow(COL_ADDR_END));
		double addrStartLatitude = c.getDouble(c
				.getColumnIndexOrThrow(COL_ADDR_START_LATITUDE));
		double addrStartLongitude = c.getDouble(c
				.getColumnIndexOrThrow(COL_ADDR_START_LONGITUDE));
		double addrEndLatitude = c.getDouble(c
				.getColumnIndexOrThrow(COL_ADDR_END_LATITUDE));
		double addrEndLongitude = c.getDouble(c
				.getColumnIndexOrThrow(COL_ADDR_END_LONGITUDE));
		double fee = c.getDouble(c.getColumnIndexOrThrow(COL_FEE));
		int status = c.getInt(c.getColumnIndexOrThrow(COL_STATUS));
		String phoneNum = c.getString(c.getColumnIndexOrThrow(COL_PHONE_NUM));
		String voiceUrl = c.getString(c.getColumnIndexOrThrow(COL_VOICE_URL));

		String distance = c.getString(c.getColumnIndexOrThrow(COL_DISTANCE));
		String tip = c.getString(c.getColumnIndexOrThrow(COL_TIP));
		String useTime = c.getString(c.getColumnIndexOrThrow(COL_USETIME));
		String km = c.getString(c.getColumnIndexOrThrow(COL_KM));

		String operateId = c.getString(c.getColumnIndexOrThrow(COL_OPERATE_ID));

		// The constructor takes only fifteen values; the four extra columns are set on the fields
		// after it, and the long id is narrowed to int.
		Order order = new Order((int) nId, driverPhoneNum, type, time,
				addrStart, addrEnd, addrStartLatitude, addrStartLongitude,
				addrEndLatitude, addrEndLongitude, fee, status, phoneNum,
				operateId, voiceUrl);
		order.distance = distance;
		order.tipPrice = tip;
		order.useTime = useTime;
		order.km = km;
		return order;
	}

	/**
	 * Overwrites every column of the row whose _id equals orderId, ignoring order.id. Returns the
	 * number of rows changed (0 when none match), or 0 on exception.
	 */
	public long update(Order order, int orderId) {
		long index = 0L;
		SQLiteDatabase sqliteDatabase = null;
		try {
			ContentValues cv = new ContentValues();
			cv.put(COL_DRIVER_PHONE_NUM, order.driverPhoneNum + "");
			cv.put(COL_TYPE, order.type + "");
			cv.put(COL_TIME, order.time + "");
			cv.put(COL_ADDR_START, order.addrStart);
			cv.put(COL_ADDR_END, order.addrEnd);
			cv.put(COL_ADDR_START_LATITUDE, order.addrStartLatitude);
			cv.put(COL_ADDR_START_LONGITUDE, order.addrStartLongitude);
			cv.put(COL_ADDR_END_LATITUDE, order.addrEndLatitude);
			cv.put(COL_ADDR_END_LONGITUDE, order.addrEndLongitude);
			cv.put(COL_FEE, order.fee + "");
			cv.put(COL_STATUS, order.status + "");
			cv.put(COL_PHONE_NUM, order.phoneNum);
			cv.put(COL_OPERATE_ID, order.operateId);
			cv.put(COL_VOICE_URL, order.voiceUrl);
			cv.put(COL_DISTANCE, order.distance);
			cv.put(COL_USETIME, order.useTime);
			cv.put(COL_TIP, order.tipPrice);
			cv.put(COL_KM, order.km);

			sqliteDatabase = getWritableDatabase();
			index = sqliteDatabase.updateWithOnConflict(TBL_NAME, cv, COL_ID
					+ "=?", new String[] { orderId + "" },
					SQLiteDatabase.CONFLICT_REPLACE);
			sqliteDatabase.close();
		} catch (Exception e) {
			e.printStackTrace();
			index = 0;
		} finally {
			// Same coalesced broadcast as insert, scheduled whether or not the update succeeded.
			if (mTimerTask != null)
				mTimerTask.cancel();

			mTimerTask = new TimerTask() {
				@Override
				public void run() {
					mContext.sendBroadcast(new Intent(
							"action_order_data_changed"));
				}
			};

			mTimer.schedule(mTimerTask, 200);
			if (sqliteDatabase != null) {
				sqliteDatabase.close();
				sqliteDatabase = null;
			}
		}
		return index;
	}

	private void log(String msg) {
        // getClass gives the runtime class, so the log tag is the simple name of whatever subclass
        // is in use.
        Log.e(DatabaseHelper.this.getClass().getSimpleName(), msg);
	}

}
