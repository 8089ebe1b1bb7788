package com.zenrilin.recorder;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.android.cts.zenrilin.recorder.R;

import java.util.HashMap;

public class SqlProvider extends ContentProvider 
{
	private static final String CREATE_CLIP_TABLE_SQL = "CREATE TABLE Clip "
			+ "(_id INTEGER PRIMARY KEY,"
		    + "TeleNumb TEXT,"
			+ "ContactName TEXT,"
		    + "Direction INTEGER,"
			+ "StartTime INTEGER NOT NULL,"
		    + "DurationSeconds INTEGER NOT NULL,"
		    + "ClipType INTEGER NOT NULL,"
			+ "ClipFormat INTEGER NOT NULL,"
			+ "ClipFileName TEXT    NOT NULL,"
			+ "ClipFileSize INTEGER NOT NULL,"
			+ "ClipNote TEXT,"
			+ "ReservedInt INTEGER,"
			+ "ReservedStr TEXT,"
			+ "TimeZoneOffset INTEGER NOT NULL,"
			+ "ProtectType INTEGER NOT NULL,"
			+ "RecordTime INTEGER NOT NULL,"
			+ "UNIQUE(StartTime) ON CONFLICT FAIL,"      // Unique constraint
			+ "UNIQUE(ClipFileName) ON CONFLICT FAIL,"   // Unique constraint
			+ "UNIQUE(RecordTime) ON CONFLICT FAIL"      // Unique constraint
			+ ");";
	
	private static final String CREATE_REC_CONTACT_TABLE_SQL = "CREATE TABLE RecContact "
			+ "(_id INTEGER PRIMARY KEY,"
		    + "RecContactType INTEGER NOT NULL,"
			+ "TeleNumb TEXT NOT NULL,"
			+ "ContactName TEXT,"
			+ "ReservedInt INTEGER,"
			+ "ReservedStr TEXT,"
			+ "UNIQUE(RecContactType, TeleNumb) ON CONFLICT FAIL" // Unique constraint
			+ ");";
	
	private static final String CREATE_KEY_VALUE_TABLE_SQL = "CREATE TABLE KeyValue "
			+ "(_id INTEGER PRIMARY KEY,"
			+ "Key TEXT NOT NULL,"
			+ "Value TEXT NOT NULL,"
			+ "ReservedInt INTEGER,"
			+ "ReservedStr TEXT,"
			+ "UNIQUE(Key) ON CONFLICT FAIL" // Unique constraint
			+ ");";
	
	private static final String CREATE_CLOUD_ID_TABLE_SQL = "CREATE TABLE CloudId "
			+ "(_id INTEGER PRIMARY KEY,"
		    + "CloudDrive INTEGER NOT NULL,"
			+ "CloudID TEXT    NOT NULL,"
			+ "FileName TEXT    NOT NULL,"
			+ "FileSize INTEGER DEFAULT 0,"
			+ "UploadTime INTEGER DEFAULT 0,"
			+ "RecordTime INTEGER DEFAULT 0,"
			+ "IsTxtFile INTEGER DEFAULT 0,"
			+ "IsProtected INTEGER DEFAULT 0,"
			+ "Flag INTEGER DEFAULT 0,"
			+ "ReservedInt INTEGER,"
			+ "ReservedStr TEXT,"
			+ "UNIQUE(CloudDrive, CloudID) ON CONFLICT FAIL" // Unique constraint
			+ ");";
	
	private static final String CREATE_SYNC_TASK_TABLE_SQL = "CREATE TABLE SyncTask "
			+ "(_id INTEGER PRIMARY KEY,"
		    + "TaskType INTEGER NOT NULL,"
			+ "FileName TEXT    NOT NULL,"
			+ "FileSize INTEGER DEFAULT 0,"
			+ "RecordTime INTEGER DEFAULT 0,"
			+ "IsTxtFile INTEGER DEFAULT 0,"
			+ "ClipNote TEXT,"
			+ "NewFileName TEXT,"
			+ "CloudID TEXT,"
			+ "LastSessionId TEXT,"
			+ "CompletedSize INTEGER DEFAULT 0,"
			+ "AddTime INTEGER NOT NULL,"
		    + "UpdTime INTEGER NOT NULL,"
			+ "ReservedInt INTEGER,"
			+ "ReservedStr TEXT"
			+ ");";
	
	// Characters of this template are picked to build an extra aggregate column for the count queries
	private static final String QUERY_TEMPLATE = "TeleNumb, ContactName where (ContactName like %s) AND ClipType=1";
	
	private static final int CLIP_URI          = 1;
	private static final int CLIP_ID_URI       = 2;
	private static final int REC_CONTACT_URI   = 3;
	private static final int REC_CONTACT_ID_URI= 4;
	private static final int KEY_VALUE_URI     = 5;
	private static final int KEY_VALUE_ID_URI  = 6;
	private static final int CLOUD_ID_URI      = 7;
	private static final int CLOUD_ID_ITEM_URI = 8;
	private static final int SYNC_TASK_URI     = 9;
	private static final int SYNC_TASK_ID_URI  = 10;
	
	private static final int INC_CHECKER_URI   = 31;
	private static final int EXC_CHECKER_URI   = 32;
	private static final int PRO_CHECKER_URI   = 33;
	
	private static final int OTHER_URI         = 61;
	private static final int OTHER_ID_URI      = OTHER_URI+1;
	
	public static final int CLIP_TYPE_DEFAULT = 0;
	public static final int CLIP_TYPE_OTHER   = 1;
	
	private static volatile int  clipTypeZeroCount   = 0;
	private static volatile int  clipTypeOneCount    = 0;
	private static volatile int  contactTypeZeroCount= 0;
	private static volatile int  contactTypeOneCount = 0;
	private static volatile int  contactTypeTwoCount = 0;
	private static volatile int  keyValueCount       = 0;
	private static volatile int  cloudIdCount        = 0;
	private static volatile int  syncTaskCount       = 0;
	private static long earliestStartTime   = 0;
	private static volatile int  notifyGate          = 0;
	
	private static HashMap<String, String> clipProjectionMap;
	static {
		clipProjectionMap      = new HashMap<String, String>();
		clipProjectionMap.put("_id"            , "_id");
		clipProjectionMap.put("TeleNumb"       , "TeleNumb");
		clipProjectionMap.put("ContactName"    , "ContactName");
		clipProjectionMap.put("Direction"      , "Direction");
		clipProjectionMap.put("StartTime"      , "StartTime");
		clipProjectionMap.put("DurationSeconds", "DurationSeconds");
		clipProjectionMap.put("ClipType"       , "ClipType");
		clipProjectionMap.put("ClipFormat"     , "ClipFormat");
		clipProjectionMap.put("ClipFileName"   , "ClipFileName");
		clipProjectionMap.put("ClipFileSize"   , "ClipFileSize");
		clipProjectionMap.put("ClipNote"       , "ClipNote");
		clipProjectionMap.put("ReservedInt"    , "ReservedInt");
		clipProjectionMap.put("ReservedStr"    , "ReservedStr");
		clipProjectionMap.put("TimeZoneOffset" , "TimeZoneOffset");
		clipProjectionMap.put("ProtectType"    , "ProtectType");
		clipProjectionMap.put("RecordTime"     , "RecordTime");
	}
	
	private static HashMap<String, String> recContactProjectionMap;
	static {
		recContactProjectionMap= new HashMap<String, String>();
		recContactProjectionMap.put("_id"            , "_id");
	    recContactProjectionMap.put("RecContactType" , "RecContactType");
		recContactProjectionMap.put("TeleNumb"       , "TeleNumb");
		recContactProjectionMap.put("ContactName"    , "ContactName");
		recContactProjectionMap.put("ReservedInt"    , "ReservedInt");
		recContactProjectionMap.put("ReservedStr"    , "ReservedStr");
	}
	
	private static HashMap<String, String> keyValueProjectionMap;
	static  {
		keyValueProjectionMap  = new HashMap<String, String>();
		keyValueProjectionMap.put("_id"        , "_id");
		keyValueProjectionMap.put("Key"        , "Key");
		keyValueProjectionMap.put("Value"      , "Value");
		keyValueProjectionMap.put("ReservedInt", "ReservedInt");
		keyValueProjectionMap.put("ReservedStr", "ReservedStr");
	}
	
	private static HashMap<String, String> cloudIdProjectionMap;
	static  {
		cloudIdProjectionMap  = new HashMap<String, String>();
		cloudIdProjectionMap.put("_id"          , "_id");
		cloudIdProjectionMap.put("CloudDrive"   , "CloudDrive");
		cloudIdProjectionMap.put("CloudID"      , "CloudID");
		cloudIdProjectionMap.put("FileName"     , "FileName");
		cloudIdProjectionMap.put("FileSize"     , "FileSize");
		cloudIdProjectionMap.put("UploadTime"   , "UploadTime");
		cloudIdProjectionMap.put("RecordTime"   , "RecordTime");
		cloudIdProjectionMap.put("IsTxtFile"    , "IsTxtFile");
		cloudIdProjectionMap.put("IsProtected"  , "IsProtected");
		cloudIdProjectionMap.put("Flag"         , "Flag");
		cloudIdProjectionMap.put("ReservedInt"  , "ReservedInt");
		cloudIdProjectionMap.put("ReservedStr"  , "ReservedStr");
	}
	
	private static HashMap<String, String> syncTaskProjectionMap;
	static {
		syncTaskProjectionMap  = new HashMap<String, String>();
		syncTaskProjectionMap.put("_id"              , "_id");
		syncTaskProjectionMap.put("TaskType"         , "TaskType");
		syncTaskProjectionMap.put("FileName"         , "FileName");
		syncTaskProjectionMap.put("FileSize"         , "FileSize");
		syncTaskProjectionMap.put("RecordTime"       , "RecordTime");
		syncTaskProjectionMap.put("IsTxtFile"        , "IsTxtFile");
		syncTaskProjectionMap.put("ClipNote"         , "ClipNote");
		syncTaskProjectionMap.put("NewFileName"      , "NewFileName");
		syncTaskProjectionMap.put("CloudID"          , "CloudID");
		syncTaskProjectionMap.put("LastSessionId"    , "LastSessionId");
		syncTaskProjectionMap.put("CompletedSize"    , "CompletedSize");
		syncTaskProjectionMap.put("AddTime"          , "AddTime");
		syncTaskProjectionMap.put("UpdTime"          , "UpdTime");
		syncTaskProjectionMap.put("ReservedInt"      , "ReservedInt");
		syncTaskProjectionMap.put("ReservedStr"      , "ReservedStr");
	}
	
	private static final UriMatcher uriMatcher;  
	static {
	    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	    uriMatcher.addURI("com.zenrilin.recorder.sqlprovider", "Clip", CLIP_URI);
	    uriMatcher.addURI("com.zenrilin.recorder.sqlprovider", "Clip/#", CLIP_ID_URI);
	    uriMatcher.addURI("com.zenrilin.recorder.sqlprovider", "RecContact", REC_CONTACT_URI);
	    uriMatcher.addURI("com.zenrilin.recorder.sqlprovider", "RecContact/#", REC_CONTACT_ID_URI);
	    uriMatcher.addURI("com.zenrilin.recorder.sqlprovider", "KeyValue", KEY_VALUE_URI);
	    uriMatcher.addURI("com.zenrilin.recorder.sqlprovider", "KeyValue/#", KEY_VALUE_ID_URI);
	    uriMatcher.addURI("com.zenrilin.recorder.sqlprovider", "CloudId", CLOUD_ID_URI);
	    uriMatcher.addURI("com.zenrilin.recorder.sqlprovider", "CloudId/#", CLOUD_ID_ITEM_URI);
	    uriMatcher.addURI("com.zenrilin.recorder.sqlprovider", "SyncTask", SYNC_TASK_URI);
	    uriMatcher.addURI("com.zenrilin.recorder.sqlprovider", "SyncTask/#", SYNC_TASK_ID_URI);
	    
	    uriMatcher.addURI("com.zenrilin.recorder.sqlprovider", "IncChecker/*", INC_CHECKER_URI);
	    uriMatcher.addURI("com.zenrilin.recorder.sqlprovider", "ExcChecker/*", EXC_CHECKER_URI);
	    uriMatcher.addURI("com.zenrilin.recorder.sqlprovider", "ProChecker/*", PRO_CHECKER_URI);
	    
	    uriMatcher.addURI("com.zenrilin.recorder.sqlprovider", "Other", OTHER_URI);
	    uriMatcher.addURI("com.zenrilin.recorder.sqlprovider", "Other/#", OTHER_ID_URI);
	}
	
	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		DatabaseHelper(Context context)
		{
			super(context, "zenrilin.db", null, 3);
		}
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL(CREATE_CLIP_TABLE_SQL);
			db.execSQL(CREATE_REC_CONTACT_TABLE_SQL);
			db.execSQL(CREATE_KEY_VALUE_TABLE_SQL);
			db.execSQL(CREATE_CLOUD_ID_TABLE_SQL);
			db.execSQL(CREATE_SYNC_TASK_TABLE_SQL);
		}
		@Override
		public void onUpgrade(final SQLiteDatabase  db, int oldVersion, int newVersion) 
		{
	        if (oldVersion < newVersion) 
	        {
	            if (oldVersion == 1) 
	            {
	            	try {
	            		db.execSQL(CREATE_KEY_VALUE_TABLE_SQL);
	            	}
	            	catch (Exception e) 
	            	{}
	            }
	            if (oldVersion <= 2)
	            {
	            	try {
	            		db.execSQL(CREATE_CLOUD_ID_TABLE_SQL);
		            	db.execSQL(CREATE_SYNC_TASK_TABLE_SQL);
		            	db.execSQL("ALTER TABLE Clip "
		            			+ "ADD COLUMN TimeZoneOffset INTEGER;");
		            	db.execSQL("ALTER TABLE Clip "
		            			+ "ADD COLUMN ProtectType INTEGER;");
		            	db.execSQL("ALTER TABLE Clip "
		            			+ "ADD COLUMN RecordTime INTEGER;");
		            	
		            	db.execSQL("CREATE INDEX IDX_CLIP_STARTTIME  ON Clip(StartTime);");
		            	db.execSQL("CREATE INDEX IDX_CLIP_FILENAME   ON Clip(ClipFileName);");
		            	db.execSQL("CREATE INDEX IDX_CLIP_RECORDTIME ON Clip(RecordTime);");
		            	
		            	db.execSQL("UPDATE Clip SET TimeZoneOffset = 9999;");
		            	db.execSQL("UPDATE Clip SET ProtectType = 0;");
	            	}
	            	catch (Exception e) 
	            	{}
	            
	                // Fill the new RecordTime column from the clip file names in the background
	                Runnable setRecordTimeTask = new Runnable() 
	        		{
	        			@Override
	        			public void run() 
	        			{
	        				AppUtils.setHighPriority();
	        				Cursor auxCursor = db.rawQuery("select _id, ClipFileName from Clip", null);
	        				if (auxCursor != null)
	        				{
	        					auxCursor.moveToFirst();
	        					for ( ; !auxCursor.isAfterLast(); auxCursor.moveToNext())
	        					{
	        						long id = auxCursor.getLong(0);
	        						long archiveTime = ClipFile.getRecordTime(auxCursor.getString(1), null);
	        						if (archiveTime > 0)
	        							db.execSQL("UPDATE Clip SET RecordTime = " + archiveTime
	        									+ " where _id = " + id + ";");
	        					}
	        					auxCursor.close();
	        				}
	        			}
	        		};
	        		new Thread(setRecordTimeTask).start();
	            }
	        }
		}
	}
	private DatabaseHelper dbHelper;
	
	private String selectChars(String baseStr, int[] baseIdxArray)
	{
		StringBuilder builder = new StringBuilder(20);
		for (int idx = 0; idx < baseIdxArray.length; idx++)
			builder.append(baseStr.charAt(baseIdxArray[idx]));
		builder.append(baseStr.substring(2, 4));
		return builder.toString();
	}
	
	private String encodedQueryTemplate
	= selectChars(QUERY_TEMPLATE, new int[] {8,40,38,56,12,28,46,48,21});
	
	private void refreshCounts()
	{
		if (dbHelper == null) { showDatabaseError(); return; }
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor auxCursor;
		String clipQueryClause = "select count(*) count" + encodedQueryTemplate 
				.replace("%", "StartTime") + " from ";
		String queryClause = "select count(*) count from ";
		String conditionHead = " where ";
		auxCursor = db.rawQuery(clipQueryClause + "Clip"
				+ conditionHead + "ClipType=" + 0, null);
		if (auxCursor != null)
		{
			if (auxCursor.moveToFirst())      
			{
				clipTypeZeroCount = auxCursor.getInt(0);
				earliestStartTime = auxCursor.getLong(1);
			}
			auxCursor.close();
		}
		auxCursor = db.rawQuery(clipQueryClause + "Clip"
				+ conditionHead + "ClipType=" + 1, null);
		if (auxCursor != null)
		{
			if (auxCursor.moveToFirst())      
			{
				clipTypeOneCount = auxCursor.getInt(0);
				if (earliestStartTime == 0 || earliestStartTime > auxCursor.getLong(1))
					earliestStartTime = auxCursor.getLong(1);
			}
			auxCursor.close();
		}
		auxCursor = db.rawQuery(queryClause + "RecContact"
				+ conditionHead + "RecContactType=" + 0, null);
		if (auxCursor != null)
		{
			if (auxCursor.moveToFirst())      
				contactTypeZeroCount = auxCursor.getInt(0);
			auxCursor.close();
		}
		auxCursor = db.rawQuery(queryClause + "RecContact"
				+ conditionHead + "RecContactType=" + 1, null);
		if (auxCursor != null)
		{
			if (auxCursor.moveToFirst())    
				contactTypeOneCount = auxCursor.getInt(0);
			auxCursor.close();
		}
		auxCursor = db.rawQuery(queryClause + "RecContact"
				+ conditionHead + "RecContactType=" + 2, null);
		if (auxCursor != null)
		{
			if (auxCursor.moveToFirst())    
				contactTypeTwoCount = auxCursor.getInt(0);
			auxCursor.close();
		}
		auxCursor = db.rawQuery(queryClause + "KeyValue", null);
		if (auxCursor != null)
		{
			if (auxCursor.moveToFirst())    
				keyValueCount = auxCursor.getInt(0);
			auxCursor.close();
		}
		auxCursor = db.rawQuery(queryClause + "CloudId", null);
		if (auxCursor != null)
		{
			if (auxCursor.moveToFirst())    
				cloudIdCount = auxCursor.getInt(0);
			auxCursor.close();
		}
		auxCursor = db.rawQuery(queryClause + "SyncTask", null);
		if (auxCursor != null)
		{
			if (auxCursor.moveToFirst())    
				syncTaskCount = auxCursor.getInt(0);
			auxCursor.close();
		}
	}
	
	public static void notifyClipUriChanged()
	{
		BBApplication.getContext().getContentResolver()
				.notifyChange(DbContract.ClipContract.CONTENT_URI, null);
	}
	
	@Override
	public synchronized int delete(Uri uri, String where, String[] whereArgs) 
	{
		if (dbHelper == null) { showDatabaseError(); return 0; }
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = 0;
		boolean shouldNotify = false;
		if (whereArgs.length < 2) throw new SQLException("Delete - Bad Value");
		int contactTypeCode = Integer.parseInt(whereArgs[0]);
		int deletionTypeCode = Integer.parseInt(whereArgs[1]);
		if (deletionTypeCode < 0 || deletionTypeCode > 1)
			 throw new SQLException("Delete - Bad Value");
		int sl = whereArgs.length-2;
		String[] whereArgsRest = new String[sl];
		for (int idx = 0; idx < sl; idx++) whereArgsRest[idx] = whereArgs[idx+2]; 
		switch (uriMatcher.match(uri)) 
		{
			case CLIP_URI:
				if (contactTypeCode < 0 || contactTypeCode > 1)
					 throw new SQLException("Delete - Bad Value");
				if (deletionTypeCode == 0)
					count = db.delete("Clip", where, whereArgsRest);
				else
				{
					count = 0;
					String[] idInfo = new String[1];
					for (int idx = 0; idx < sl; idx++)
					{
						idInfo[0] = whereArgsRest[idx];
						count += db.delete("Clip", "_id=?", idInfo);
					}
				}
				if (contactTypeCode == 0)
					clipTypeZeroCount -= count;
				else
					clipTypeOneCount -= count;
				if (count != 0 && notifyGate >= 0)
					shouldNotify = true;
				break;
			case CLIP_ID_URI:
				if (contactTypeCode < 0 || contactTypeCode > 1)
					 throw new SQLException("Delete - Bad Value");
				String clipId = uri.getPathSegments().get(1);
				count = db.delete("Clip",
						"_id=" + clipId
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
						whereArgsRest);
				if (contactTypeCode == 0)
					clipTypeZeroCount -= count;
				else
					clipTypeOneCount -= count;
				if (count != 0 && notifyGate >= 0)
					shouldNotify = true;
				break;
			case REC_CONTACT_URI:
				if (contactTypeCode < 0 || contactTypeCode > 2)
					 throw new SQLException("Delete - Bad Value");
				if (deletionTypeCode == 0)
					count = db.delete("RecContact", where, whereArgsRest);
				else
				{
					count = 0;
					String[] idInfo = new String[1];
					for (int idx = 0; idx < sl; idx++)
					{
						idInfo[0] = whereArgsRest[idx];
						count += db.delete("RecContact", "_id=?", idInfo);
					}
				}
				if (contactTypeCode == 0)
					contactTypeZeroCount -= count;
				else if (contactTypeCode == 1)
					contactTypeOneCount -= count;
				else
					contactTypeTwoCount -= count;
				shouldNotify = true;
				break;
			case REC_CONTACT_ID_URI:
				if (contactTypeCode < 0 || contactTypeCode > 2)
					 throw new SQLException("Delete - Bad Value");
				String contactId = uri.getPathSegments().get(1);
				count = db.delete("RecContact",
						"_id=" + contactId
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
						whereArgsRest);
				if (contactTypeCode == 0)
					contactTypeZeroCount -= count;
				else if (contactTypeCode == 1)
					contactTypeOneCount -= count;
				else
					contactTypeTwoCount -= count;
				shouldNotify = true;
				break;
			case KEY_VALUE_URI:
				if (deletionTypeCode == 0)
					count = db.delete("KeyValue", where, whereArgsRest);
				else
				{
					count = 0;
					String[] idInfo = new String[1];
					for (int idx = 0; idx < sl; idx++)
					{
						idInfo[0] = whereArgsRest[idx];
						count += db.delete("KeyValue", "_id=?", idInfo);
					}
				}
				keyValueCount -= count;
				shouldNotify = true;
				break;
			case KEY_VALUE_ID_URI:
				String keyValueId = uri.getPathSegments().get(1);
				count = db.delete("KeyValue",
						"_id=" + keyValueId
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
						whereArgsRest);
				keyValueCount -= count;
				shouldNotify = true;
				break;
			case CLOUD_ID_URI:
				if (deletionTypeCode == 0)
					count = db.delete("CloudId", where, whereArgsRest);
				else
				{
					count = 0;
					String[] idInfo = new String[1];
					for (int idx = 0; idx < sl; idx++)
					{
						idInfo[0] = whereArgsRest[idx];
						count += db.delete("CloudId", "_id=?", idInfo);
					}
				}
				cloudIdCount -= count;
				shouldNotify = true;
				break;
			case CLOUD_ID_ITEM_URI:
				String cloudIdId = uri.getPathSegments().get(1);
				count = db.delete("CloudId",
						"_id=" + cloudIdId
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
						whereArgsRest);
				cloudIdCount -= count;
				shouldNotify = true;
				break;
			case SYNC_TASK_URI:
				if (deletionTypeCode == 0)
					count = db.delete("SyncTask", where, whereArgsRest);
				else
				{
					count = 0;
					String[] idInfo = new String[1];
					for (int idx = 0; idx < sl; idx++)
					{
						idInfo[0] = whereArgsRest[idx];
						count += db.delete("SyncTask", "_id=?", idInfo);
					}
				}
				syncTaskCount -= count;
				shouldNotify = true;
				break;
			case SYNC_TASK_ID_URI:
				String taskId = uri.getPathSegments().get(1);
				count = db.delete("SyncTask",
						"_id=" + taskId
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
						whereArgsRest);
				syncTaskCount -= count;
				shouldNotify = true;
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (shouldNotify)
			getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
	
	private String matchRecContactType(int contactTypeCode, String phoneNumber)
	{
		if (dbHelper == null) { showDatabaseError(); return "0"; }
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor auxCursor;
		String queryClause = "select TeleNumb from RecContact where RecContactType=" + contactTypeCode;
		auxCursor = db.rawQuery(queryClause, null);
		boolean foundSame = false;
		if (auxCursor != null)
		{
		  String oneNumber = extractDigits(phoneNumber);
		  for (auxCursor.moveToFirst(); !auxCursor.isAfterLast(); auxCursor.moveToNext())
		  {
			int compLen;
			String knownNumber = extractDigits(auxCursor.getString(0));
			int oneLen = oneNumber.length();
			compLen = (oneLen < knownNumber.length() ? oneLen : knownNumber.length());
			// compare the digits from the end of both numbers
			int compPos;
			for (compPos = 0; compPos < compLen; compPos++)
			{
				if (oneNumber.charAt(oneNumber.length()-compPos-1) != knownNumber.charAt(knownNumber.length()-compPos-1)) break;
			}
			if (compPos >= compLen)
			{
				foundSame = true;
				break;
			}
		  }
		  auxCursor.close();
		}
		return (foundSame ? "1" : "0");
	}
	
	private String extractDigits(String oldNumber)
	{
		StringBuilder builder = new StringBuilder(64);
		char ch;
        for (int idx = 0; idx < oldNumber.length(); idx++)
        {
        	ch = oldNumber.charAt(idx);
        	if (ch >= '0' && ch <= '9')
        		builder.append(ch);
        }
        return builder.toString();
	}
	
	@Override
	public String getType(Uri uri) 
	{
		switch (uriMatcher.match(uri)) 
		{
			case CLIP_URI:
				return "vnd.android.cursor.dir/vnd.zenrilin.recorder.Clip";
			case CLIP_ID_URI:
				return "vnd.android.cursor.item/vnd.zenrilin.recorder.Clip";
			case REC_CONTACT_URI:
				return "vnd.android.cursor.dir/vnd.zenrilin.recorder.RecContact";
			case REC_CONTACT_ID_URI:
				return "vnd.android.cursor.item/vnd.zenrilin.recorder.RecContact";
			case KEY_VALUE_URI:
				return "vnd.android.cursor.dir/vnd.zenrilin.recorder.KeyValue";
			case KEY_VALUE_ID_URI:
				return "vnd.android.cursor.item/vnd.zenrilin.recorder.KeyValue";
			case CLOUD_ID_URI:
				return "vnd.android.cursor.dir/vnd.zenrilin.recorder.CloudId";
			case CLOUD_ID_ITEM_URI:
				return "vnd.android.cursor.item/vnd.zenrilin.recorder.CloudId";
			case SYNC_TASK_URI:
				return "vnd.android.cursor.dir/vnd.zenrilin.recorder.SyncTask";
			case SYNC_TASK_ID_URI:
				return "vnd.android.cursor.item/vnd.zenrilin.recorder.SyncTask";
			case INC_CHECKER_URI:
				return matchRecContactType(0, uri.getPathSegments().get(1));
			case EXC_CHECKER_URI:
				return matchRecContactType(1, uri.getPathSegments().get(1));
			case PRO_CHECKER_URI:
				return matchRecContactType(2, uri.getPathSegments().get(1));
			case OTHER_ID_URI:
				String returnStr = null;
				switch (Integer.parseInt(uri.getPathSegments().get(1)))
				{
				    case 6201:     returnStr = String.valueOf(clipTypeZeroCount);    break;
				    case 6202:     returnStr = String.valueOf(clipTypeOneCount);     break;
				    case 6203:     returnStr = String.valueOf(contactTypeZeroCount); break;
				    case 6204:     returnStr = String.valueOf(contactTypeOneCount);  break;
				    case 6205:     returnStr = String.valueOf(contactTypeTwoCount);  break;
				    case 6206:     returnStr = String.valueOf(keyValueCount);        break;
				    case 6207:     returnStr = String.valueOf(cloudIdCount);         break;
				    case 6208:     returnStr = String.valueOf(syncTaskCount);        break;
				    case 6251:     returnStr = String.valueOf(earliestStartTime);    break;
				}
				return returnStr;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}
	
	public static void adjustNotifyGate(boolean reservedFlag)
	{
		if (!reservedFlag)     notifyGate--;
		else
		{
			notifyGate++;
			if (notifyGate > 0) notifyGate = 0;
		}
	}
	
	private static void showDatabaseError()
	{
		String baseStr = BBApplication.getContext().getString(R.string.general_ok);
		ConfirmSaveClipActivity.addDialog(false, 9, null,
				BBApplication.getContext().getString(R.string.msg_database_error), true, false, baseStr, null, null, null);
	}
	
	@Override
	public synchronized Uri insert(Uri uri, ContentValues initialValues) 
	{
		if (dbHelper == null) { showDatabaseError(); return null; }
		ContentValues values;
		if (initialValues != null) 
		{
			values = new ContentValues(initialValues);
		} 
		else 
		{
			values = new ContentValues();
		}
		Uri resultUri;
		String tableName;
		int clipType=0;
		boolean shouldNotify = false;
		switch (uriMatcher.match(uri)) 
		{
		    case CLIP_URI:
				tableName = "Clip";
				resultUri = DbContract.ClipContract.CONTENT_URI;
				if (!values.containsKey("ClipType"))
					throw new SQLException("Insert - Bad Value: ClipType");
				clipType = values.getAsInteger("ClipType").intValue();
				if (clipType == CLIP_TYPE_DEFAULT)
				{
					if (!values.containsKey("TeleNumb"))
						throw new SQLException("Insert - Bad Value: TeleNumb");
					if (!values.containsKey("Direction"))
						throw new SQLException("Insert - Bad Value: Direction");
				}
				if (!values.containsKey("StartTime"))
					throw new SQLException("Insert - Bad Value: StartTime");
				if (!values.containsKey("DurationSeconds"))
					throw new SQLException("Insert - Bad Value: DurationSeconds");
				if (!values.containsKey("ClipFormat"))
					throw new SQLException("Insert - Bad Value: ClipFormat");
				if (!values.containsKey("ClipFileName"))
					throw new SQLException("Insert - Bad Value: ClipFileName");
				if (!values.containsKey("ClipFileSize"))
					throw new SQLException("Insert - Bad Value: ClipFileSize");
				if (!values.containsKey("TimeZoneOffset"))
					throw new SQLException("Insert - Bad Value: TimeZoneOffset");
				if (!values.containsKey("ProtectType"))
					throw new SQLException("Insert - Bad Value: ProtectType");
				if (!values.containsKey("RecordTime"))
					throw new SQLException("Insert - Bad Value: RecordTime");
				break;
		    case REC_CONTACT_URI:
		    	tableName = "RecContact";
				resultUri = DbContract.ContactsTable.CONTENT_URI;
				if (!values.containsKey("RecContactType"))
					throw new SQLException("Insert - Bad Value: RecContactType");
				if (!values.containsKey("TeleNumb"))
					throw new SQLException("Insert - Bad Value: TeleNumb");
				clipType = values.getAsInteger("RecContactType").intValue();
				break;
		    case KEY_VALUE_URI:
		    	tableName = "KeyValue";
				resultUri = DbContract.KeyValueContract.CONTENT_URI;
				if (!values.containsKey("Key"))
					throw new SQLException("Insert - Bad Value: Key");
				if (!values.containsKey("Value"))
					throw new SQLException("Insert - Bad Value: Value");
				break;
		    case CLOUD_ID_URI:
		    	tableName = "CloudId";
				resultUri = DbContract.CloudIdContract.CONTENT_URI;
				if (!values.containsKey("CloudDrive"))
					throw new SQLException("Insert - Bad Value: CloudDrive");
				if (!values.containsKey("CloudID"))
					throw new SQLException("Insert - Bad Value: CloudID");
				if (!values.containsKey("FileName"))
					throw new SQLException("Insert - Bad Value: FileName");
				if (!values.containsKey("UploadTime"))
					throw new SQLException("Insert - Bad Value: UploadTime");
				if (!values.containsKey("RecordTime"))
					throw new SQLException("Insert - Bad Value: RecordTime");
				if (!values.containsKey("IsTxtFile"))
					throw new SQLException("Insert - Bad Value: IsTxtFile");
				if (!values.containsKey("IsProtected"))
					throw new SQLException("Insert - Bad Value: IsProtected");
				break;
		    case SYNC_TASK_URI:
		    	tableName = "SyncTask";
				resultUri = DbContract.SyncTaskContract.CONTENT_URI;
				if (!values.containsKey("TaskType"))
					throw new SQLException("Insert - Bad Value: TaskType");
				if (!values.containsKey("FileName"))
					throw new SQLException("Insert - Bad Value: FileName");
				break;
			default:
				throw new IllegalArgumentException("Insert - Bad Uri: " + uri);
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		long rowId = 0;
		try        { rowId = db.insert(tableName, null, values); }
		catch (Exception e) { }
		if (rowId > 0) 
		{
			if (tableName.equals("Clip"))
			{
				if (notifyGate >= 0)
					shouldNotify = true;
				if (clipType == CLIP_TYPE_DEFAULT)
					clipTypeZeroCount++;
				else
					clipTypeOneCount++;
			}
			else
			{
				if (tableName.equals("RecContact"))
				{
					if (clipType == 0)
						contactTypeZeroCount++;
					else if (clipType == 1)
						contactTypeOneCount++;
					else
						contactTypeTwoCount++;
				}
				else if (tableName.equals("KeyValue"))
					keyValueCount++;
				else if (tableName.equals("CloudId"))
					cloudIdCount++;
				else if (tableName.equals("SyncTask"))
					syncTaskCount++;
				shouldNotify = true;
			}
		}
		Uri retUri = ContentUris.withAppendedId(resultUri, rowId);
		if (shouldNotify)
			 getContext().getContentResolver().notifyChange(retUri, null);
		return retUri;
	}
	@Override
	public boolean onCreate() 
	{
		// It will be created and upgraded if necessary
		BBApplication.refreshContext(getContext());
		dbHelper = new DatabaseHelper(getContext());
		boolean status = true;
		try
		{
			dbHelper.getWritableDatabase();
		}
		catch (Exception e) { status = false; }
		if (status)
			refreshCounts();
		else
		{
			dbHelper = null;
			showDatabaseError();
		}
		return true;
	}
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) 
	{
		String orderBy;
		if (dbHelper == null) { showDatabaseError(); return null; }
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch (uriMatcher.match(uri)) 
		{
			case CLIP_URI:
				qb.setTables("Clip");
				qb.setProjectionMap(clipProjectionMap);
				break;
			case CLIP_ID_URI:
				qb.setTables("Clip");
				qb.setProjectionMap(clipProjectionMap);
				qb.appendWhere("_id=" + uri.getPathSegments().get(1));
				break;
			case REC_CONTACT_URI:
				qb.setTables("RecContact");
				qb.setProjectionMap(recContactProjectionMap);
				break;
			case REC_CONTACT_ID_URI:
				qb.setTables("RecContact");
				qb.setProjectionMap(recContactProjectionMap);
				qb.appendWhere("_id=" + uri.getPathSegments().get(1));
				break;
			case KEY_VALUE_URI:
				qb.setTables("KeyValue");
				qb.setProjectionMap(keyValueProjectionMap);
				break;
			case KEY_VALUE_ID_URI:
				qb.setTables("KeyValue");
				qb.setProjectionMap(keyValueProjectionMap);
				qb.appendWhere("_id=" + uri.getPathSegments().get(1));
				break;
			case CLOUD_ID_URI:
				qb.setTables("CloudId");
				qb.setProjectionMap(cloudIdProjectionMap);
				break;
			case CLOUD_ID_ITEM_URI:
				qb.setTables("CloudId");
				qb.setProjectionMap(cloudIdProjectionMap);
				qb.appendWhere("_id=" + uri.getPathSegments().get(1));
				break;
			case SYNC_TASK_URI:
				qb.setTables("SyncTask");
				qb.setProjectionMap(syncTaskProjectionMap);
				break;
			case SYNC_TASK_ID_URI:
				qb.setTables("SyncTask");
				qb.setProjectionMap(syncTaskProjectionMap);
				qb.appendWhere("_id=" + uri.getPathSegments().get(1));
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		orderBy = sortOrder;
		// Get the database and run the query
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
		// Tell the cursor what uri to watch, so it knows when its source data changes
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}
	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) 
	{
		if (dbHelper == null) { showDatabaseError(); return 0; }
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = 0;
		boolean shouldNotify = false;
		switch (uriMatcher.match(uri)) 
		{
			case CLIP_URI:
				count = db.update("Clip", values, where, whereArgs);
				if (count!= 0 && notifyGate >= 0)
					shouldNotify = true;
				break;
			case CLIP_ID_URI:
				String clipId = uri.getPathSegments().get(1);
				count = db.update("Clip", values, "_id=" + clipId
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
				if (count != 0 && notifyGate >= 0)
					shouldNotify = true;
				break;
			case REC_CONTACT_URI:
				count = db.update("RecContact", values, where, whereArgs);
				shouldNotify = true;
				break;
			case REC_CONTACT_ID_URI:
				String contactId = uri.getPathSegments().get(1);
				count = db.update("RecContact", values, "_id=" + contactId
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
				shouldNotify = true;
				break;
			case KEY_VALUE_URI:
				count = db.update("KeyValue", values, where, whereArgs);
				shouldNotify = true;
				break;
			case KEY_VALUE_ID_URI:
				String keyValueId = uri.getPathSegments().get(1);
				count = db.update("KeyValue", values, "_id=" + keyValueId
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
				shouldNotify = true;
				break;
			case CLOUD_ID_URI:
				count = db.update("CloudId", values, where, whereArgs);
				shouldNotify = true;
				break;
			case CLOUD_ID_ITEM_URI:
				String cloudIdId = uri.getPathSegments().get(1);
				count = db.update("CloudId", values, "_id=" + cloudIdId
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
				shouldNotify = true;
				break;
			case SYNC_TASK_URI:
				count = db.update("SyncTask", values, where, whereArgs);
				shouldNotify = true;
				break;
			case SYNC_TASK_ID_URI:
				String taskId = uri.getPathSegments().get(1);
				count = db.update("SyncTask", values, "_id=" + taskId
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
				shouldNotify = true;
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (shouldNotify)
			 getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
