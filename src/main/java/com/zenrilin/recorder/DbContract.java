package com.zenrilin.recorder;

import android.net.Uri;

/**
 * Authority, content URIs and projections of the tables that SqlProvider serves.
 * Each CONTENT_URI has the table name as its only path segment.
 */
public final class DbContract {
	public static final String AUTHORITY = "com.zenrilin.recorder.sqlprovider";
	
	private static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);
	
	private DbContract() {
	}
	
	/**
	 * The Other URI: item counts are read with getType() of Other/<code>.
	 */
	public static final class BaseContract {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "Other");
	}
	
	public static final class ClipContract {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "Clip");
		public static final String[] PROJECTION = {
			"_id", "TeleNumb", "ContactName", "Direction", "StartTime", "DurationSeconds",
			"ClipType", "ClipFormat", "ClipFileName", "ClipFileSize", "ClipNote",
			"ReservedInt", "ReservedStr", "TimeZoneOffset", "ProtectType", "RecordTime"
		};
		
		public static final class Media {
			public static final Uri CONTENT_URI = ClipContract.CONTENT_URI;
		}
	}
	
	/**
	 * The RecContact table: include, exclude and protect numbers told apart by RecContactType.
	 */
	public static final class ContactsTable {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "RecContact");
		public static final String[] PROJECTION = {
			"_id", "RecContactType", "TeleNumb", "ContactName", "ReservedInt", "ReservedStr"
		};
	}
	
	public static final class TeleNumbEntry {
		public static final Uri CONTENT_URI = ContactsTable.CONTENT_URI;
	}
	
	public static final class KeyValueContract {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "KeyValue");
		public static final String[] PROJECTION = {
			"_id", "Key", "Value", "ReservedInt", "ReservedStr"
		};
	}
	
	public static final class CloudIdContract {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "CloudId");
		public static final String[] PROJECTION = {
			"_id", "CloudDrive", "CloudID", "FileName", "FileSize", "UploadTime", "RecordTime",
			"IsTxtFile", "IsProtected", "Flag", "ReservedInt", "ReservedStr"
		};
	}
	
	/**
	 * The SyncTask table.
	 */
	public static final class SyncTaskContract {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "SyncTask");
		public static final String[] PROJECTION = {
			"_id", "TaskType", "FileName", "FileSize", "RecordTime", "IsTxtFile", "ClipNote",
			"NewFileName", "CloudID", "LastSessionId", "CompletedSize", "AddTime", "UpdTime",
			"ReservedInt", "ReservedStr"
		};
	}
}
