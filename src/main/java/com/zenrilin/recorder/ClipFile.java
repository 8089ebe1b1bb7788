/*
 * Holds the metadata of one recorded clip, either a call recording or a voice memo, and converts
 * it between a database row (Cursor or ContentValues), an encoded audio file name and an HTML
 * description. buildFileName packs the fields into clipFileName, and load unpacks such a name back
 * into the fields, optionally reading the size and duration from storage. Both use parseUtcTime on
 * the same time text, so recordTime agrees in both directions. Static helpers handle the ".txt"
 * note file kept beside each audio file, and renaming and deleting through StorageManager. Each
 * helper queues a CloudSyncManager task only after its storage step succeeds and only when the
 * cloud reports ready.
 */
package com.zenrilin.recorder;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.Html;
import android.text.Spanned;

import com.android.cts.zenrilin.recorder.R;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The fourteen fields declared first map one-to-one to the column keys used by the Cursor
 * constructor, the ContentValues constructor and toContentValues, so a new persisted field has to
 * be added in all three places.
 */
public class ClipFile
{
	/**
	 * Set to -1 by resetFields. toContentValues writes it only when withId is true.
	 */
	public  long   recordId;
	public  String teleNumber;
	public  String contactName;
	/**
	 * 0 is incoming and 1 is outgoing. Any other value (resetFields uses 2) counts as unknown and
	 * is written as the code "U" in file names.
	 */
	public  int    direction;
	/**
	 * Milliseconds since the epoch. load gets it by parsing the name's time text in the zone given
	 * by timeZoneOffset, or in the default zone when the offset is 9999.
	 */
	public  long   startTime;
	public  int    durationSeconds; //-- seconds
	/**
	 * load sets 0 for call names and 1 for "VoiceMemo_" names. buildFileName writes a call-style
	 * name only for 0 and a memo name for any other value, including the reset value -1.
	 */
	public  int    clipType;
	/**
	 * Takes one of the codes 0, 1, 2, 3, 6 or 31, matched to an extension in extensionForFormat
	 * and in load. Any other code gives an empty extension.
	 */
	public  int    clipFormat;
	public  String clipFileName;
	public  long   clipFileSize;
	public  String clipNote;
	public  int    timeZoneOffset;  //-- minutes; 9999 when the offset is not available
	/**
	 * buildFileName appends "_D" for any non-zero value. load sets 1 when the name body ends in
	 * "_D", and toHtmlDescription shows "yes" only for exactly 1.
	 */
	public  int    protectType;
	public  long   recordTime;      //-- 0 for default value

	private static final String EXT_WAV_UPPER   = ".WAV";
	private static final String EXT_3GP_UPPER   = ".3GP";
	private static final String EXT_MP4_UPPER   = ".MP4";
	private static final String EXT_AMR_UPPER   = ".AMR";
	private static final String EXT_AAC_UPPER   = ".AAC";
	private static final String EXT_MP3_UPPER   = ".MP3";
	private static final String EXT_WAV     = ".wav";
	private static final String EXT_3GP     = ".3gp";
	private static final String EXT_MP4     = ".mp4";
	private static final String EXT_AMR     = ".amr";
	private static final String EXT_AAC     = ".aac";
	private static final String EXT_MP3     = ".mp3";
	private static final String EXT_TXT     = ".txt";

	/**
	 * Its length, 19, is also the exact length a part of a name must have to count as the time
	 * part.
	 */
	private static final String DATE_PATTERN        = "yyyy-MM-dd HH.mm.ss";  //-- pattern string of dates in filenames
	private static final String PREFIX_VOICE_MEMO   = "VoiceMemo_";
	private static final String SEP_UNDERSCORE      = "_";

	private static final String DIR_INCOMING_CODE   = "I";
	private static final String DIR_OUTGOING_CODE   = "O";
	private static final String DIR_UNKNOWN_CODE    = "U";

	/**
	 * A sign letter is placed before the absolute offset in minutes, for example "_N300" for -300,
	 * because '-' already appears inside the time text.
	 */
	private static final char SIGN_POSITIVE = 'P';
	private static final char SIGN_NEGATIVE = 'N';
	private static final char PROTECTED_MARK = 'D';

	/**
	 * Not part of the database row or of the file name. resetFields clears it to "", and nothing
	 * else here reads or writes it.
	 */
	public String mRecordingFileName;

	public ClipFile()
	{
		// Every field starts at its reset value, so timeZoneOffset starts as 9999 rather than 0.
		resetFields();
	}

    public ClipFile(Cursor cursor)
    {
        // When the cursor is not on a row, the constructor returns at once and leaves every field
        // at its Java default (0 or null), not at the resetFields values. So recordId is 0 and
        // timeZoneOffset is 0 here.
        if (cursor.isBeforeFirst() || cursor.isAfterLast())
            return;

    	recordId = cursor.getLong(cursor.getColumnIndex("_id"));
    	teleNumber = cursor.getString(cursor.getColumnIndex("TeleNumb"));
    	contactName = cursor.getString(cursor.getColumnIndex("ContactName"));
    	direction = cursor.getInt(cursor.getColumnIndex("Direction"));
    	startTime = cursor.getLong(cursor.getColumnIndex("StartTime"));
    	durationSeconds = cursor.getInt(cursor.getColumnIndex("DurationSeconds"));
    	clipType = cursor.getInt(cursor.getColumnIndex("ClipType"));
    	clipFormat = cursor.getInt(cursor.getColumnIndex("ClipFormat"));
    	clipFileName = cursor.getString(cursor.getColumnIndex("ClipFileName"));
    	clipFileSize = cursor.getLong(cursor.getColumnIndex("ClipFileSize"));
    	clipNote = cursor.getString(cursor.getColumnIndex("ClipNote"));
    	timeZoneOffset = cursor.getInt(cursor.getColumnIndex("TimeZoneOffset"));
    	protectType = cursor.getInt(cursor.getColumnIndex("ProtectType"));
    	recordTime = cursor.getLong(cursor.getColumnIndex("RecordTime"));
    }

    public ClipFile(ContentValues values)
    {
        // Only keys present in the map are copied. Missing keys leave Java defaults (0 or null)
        // rather than the resetFields values.
        if (values.containsKey("_id"))
        	recordId = values.getAsLong("_id");
        if (values.containsKey("TeleNumb"))
        	teleNumber = values.getAsString("TeleNumb");
        if (values.containsKey("ContactName"))
        	contactName = values.getAsString("ContactName");
        if (values.containsKey("Direction"))
        	direction = values.getAsInteger("Direction");
        if (values.containsKey("StartTime"))
        	startTime = values.getAsLong("StartTime");
        if (values.containsKey("DurationSeconds"))
        	durationSeconds = values.getAsInteger("DurationSeconds");
        if (values.containsKey("ClipType"))
        	clipType = values.getAsInteger("ClipType");
        if (values.containsKey("ClipFormat"))
        	clipFormat = values.getAsInteger("ClipFormat");
        if (values.containsKey("ClipFileName"))
        	clipFileName = values.getAsString("ClipFileName");
        if (values.containsKey("ClipFileSize"))
        	clipFileSize = values.getAsLong("ClipFileSize");
        if (values.containsKey("ClipNote"))
        	clipNote = values.getAsString("ClipNote");
        if (values.containsKey("TimeZoneOffset"))
        	timeZoneOffset = values.getAsInteger("TimeZoneOffset");
        if (values.containsKey("ProtectType"))
        	protectType = values.getAsInteger("ProtectType");
        if (values.containsKey("RecordTime"))
        	recordTime = values.getAsLong("RecordTime");
    }

    public static void uploadIfCloudReady(String txtOrSndFileName)
    {
        // When the cloud is not ready, nothing is queued and no later retry is set up here.
        if (CloudSyncManager.isCloudReady())
        	CloudSyncManager.addUploadTask(txtOrSndFileName);
    }

	public static boolean deleteFileAndCloud(TaskItem taskItem)
	{
	    // A null taskItem counts as success, so a missing file reports true.
	    boolean ret = true;
	    if (taskItem != null)
	    {
	        // The display name is read before delete() is called, and the cloud update task uses
	        // that name.
	        String cloudFile = taskItem.getDisplayName();
		    ret = taskItem.delete();
		    // A cloud update with an empty second argument is queued only when the local delete
		    // succeeded, the cloud is ready and the "pref_item_backup_auto_delete" preference is
		    // on (off by default).
		    if (ret && CloudSyncManager.isCloudReady() && BBApplication.getPreferences().getBoolean("pref_item_backup_auto_delete", false))
		    	CloudSyncManager.addUpdateTask(cloudFile, "");
	    }
	    return ret;
	}

	public static boolean deleteFileByName(String fileName)
	{
		// Looks the item up by name. A null result flows into deleteFileAndCloud, which then
		// returns true.
		TaskItem taskItem = StorageManager.getInstance().findFile(fileName);
		return deleteFileAndCloud(taskItem);
	}

	//-- parses a file-name time string as UTC, returns 0 on failure
	private static long parseUtcTime(String strTime)
	{
		long valueTime = 0;
		Date date = null;
		// A new formatter is built for every call because SimpleDateFormat is not thread-safe. A
		// UTC zone is used so that the wall-clock text turns into milliseconds with no zone shift.
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN, Locale.ENGLISH);
		TimeZone tz = TimeZone.getTimeZone("UTC");
		tz.setRawOffset(0);
		sdf.setTimeZone(tz);

		try
		{
			// A parse error is swallowed, leaving date null, and the method returns 0.
			date = sdf.parse(strTime);
		}
		catch (Exception e)
		{
		}

		if (date != null)
			valueTime = date.getTime();

		return valueTime;
	}

	//-- with_point_on: if true, return ".ext", else return "ext"
	private static String extensionForFormat(int    clipFormat,
			                                 boolean with_point_on)
	{
		String fileExt = "";

		// Codes not listed leave fileExt as "", and the flag then has no effect.
		switch (clipFormat)
		{
    		case 0:
    			fileExt = EXT_WAV;
    			break;
    		case 1:
    			fileExt = EXT_3GP;
    			break;
    		case 2:
    			fileExt = EXT_MP4;
    			break;
    		case 3:
    			fileExt = EXT_AMR;
    			break;
            case 6:
    			fileExt = EXT_AAC;
    			break;
            case 31:
    			fileExt = EXT_MP3;
    			break;
		}

		// Removes the leading dot, so clipFormat 31 with the flag false gives "mp3". The length
		// guard keeps "" from reaching substring(1).
		if ((with_point_on == false) && (fileExt.length() > 0))
			fileExt = fileExt.substring(1);

		return fileExt;
	}

	public static String txtNameFor(String sndFileName)
	{
		String txtFileName = "";
		// Replaces the last four characters, which assumes a dot plus three letters, so
		// "a_b_D.mp3" becomes "a_b_D.txt" and the note keeps any protect mark. Null names and
		// names of five characters or fewer give "".
		if ((sndFileName != null) && (sndFileName.length() > 5))
			txtFileName = sndFileName.substring(0, sndFileName.length() - 4) + EXT_TXT;
		return txtFileName;
	}

    public static long getRecordTime(String    fileName,
    		                             StringBuilder sbTimeString)
	{
		// Returns the name's wall-clock time read as UTC, or 0 when no time text is found or it
		// does not parse. Any time zone suffix in the name is ignored.
		long    fileTime = 0;
		String  timeStr  = "";
		String  part     = "";

		// The builder is cleared first, so a caller can tell "no time found" from an empty
		// builder.
		if (sbTimeString != null)
			sbTimeString.setLength(0);

		if (fileName != null)
		{
			if (fileName.startsWith(PREFIX_VOICE_MEMO))
			{
                // "VoiceMemo_" is 10 characters, so the name needs at least 29 and the time text
                // is taken from characters 10 to 28.
                if (fileName.length() >= PREFIX_VOICE_MEMO.length() + DATE_PATTERN.length())
                    timeStr = fileName.substring(PREFIX_VOICE_MEMO.length(), PREFIX_VOICE_MEMO.length() + DATE_PATTERN.length());
			}
			else
			{
			    // Unlike load, this checks neither the number of parts nor the extension, and it
			    // takes the first part of the right shape.
			    String parts[] = AppUtils.splitString(fileName, SEP_UNDERSCORE);
			    if (parts != null)
		        {
			        for (int i = 0; i < parts.length; i++)
			        {
			            part = parts[i];
			            // This matches a 19-character part with '-' at 4 and 7, ' ' at 10, and '.'
			            // at 13 and 16, the same check load uses.
			            if (part.length() == DATE_PATTERN.length()
			                    && part.charAt("yyyy".length())  == '-'
			                    && part.charAt("yyyy-MM".length()) == '-'
			                    && part.charAt("yyyy-MM-dd".length()) == ' '
			                    && part.charAt("yyyy-MM-dd HH".length()) == '.'
			                    && part.charAt("yyyy-MM-dd HH.mm".length()) == '.')
			            {
			                timeStr = parts[i];
			                break;
			            }
			        }
		        }
			}
		}

		// When no part matched, timeStr stays "", the builder stays empty and the result is 0.
		if (timeStr.length() > 0)
		{
			if (sbTimeString != null)
				sbTimeString.append(timeStr);

	        fileTime = parseUtcTime(timeStr);
		}

        return fileTime;
	}

	/**
	 * The start time that load() reads from the name, 0 when the name does not parse.
	 */
	public static long parseStartTime(String fileName)
	{
		ClipFile clip = new ClipFile();
		// With fetchFileSize false, load never touches storage and never uses the null retriever.
		// Every early return in load happens before startTime is set, so a bad name gives 0.
		clip.load(fileName, false, false, null);
		return clip.startTime;
	}

	/**
	 * The extension check ignores case here, but isTxtFile and the VoiceMemo_ prefix checks are
	 * case-sensitive.
	 */
	public static boolean isAudioFile(String fileName)
	{
		boolean ret = false;

		if (fileName != null)
		{
			// Only the local copy is lowercased, so ".MP3" matches. The caller's string is
			// unchanged.
			fileName = fileName.toLowerCase();
			ret = (fileName.endsWith(EXT_WAV) ||
				   fileName.endsWith(EXT_3GP) ||
				   fileName.endsWith(EXT_MP4) ||
				   fileName.endsWith(EXT_AMR) ||
				   fileName.endsWith(EXT_AAC) ||
				   fileName.endsWith(EXT_MP3));
	    }

	    return ret;
	}

	public static boolean isVoiceMemoAudio(String fileName)
	{
		boolean ret = false;

		if (fileName != null)
		{
			// Both the audio extension and the case-sensitive prefix are required.
			ret = (isAudioFile(fileName) && fileName.startsWith(PREFIX_VOICE_MEMO));
	    }

	    return ret;
	}

	public static boolean isTxtFile(String fileName)
	{
		boolean ret = false;

		if (fileName != null)
			ret = fileName.endsWith(EXT_TXT);

	    return ret;
	}

	public static boolean isVoiceMemoText(String fileName)
	{
		boolean ret = false;

		if (fileName != null)
			ret = (isTxtFile(fileName) && fileName.startsWith(PREFIX_VOICE_MEMO));

	    return ret;
	}

	public static boolean isProtected(String sndOrTxtFileName)
	{
		// Looks for "_D" just before a four-character extension. In "..._D.wav", length-6 is '_'
		// and length-5 is 'D'. The 25-character minimum is the same one load uses.
		return (sndOrTxtFileName != null && sndOrTxtFileName.length() >= 25 &&
				sndOrTxtFileName.charAt(sndOrTxtFileName.length() - 6) == '_' &&
				sndOrTxtFileName.charAt(sndOrTxtFileName.length() - 5) == PROTECTED_MARK);
	}

	public static String readNote(String sndFileName)
	{
		String note = "";

		// Returns "" when the name is too short or the note file cannot be opened.
		if ((sndFileName != null) && (sndFileName.length() > 5))
		{
			String txtFileName = txtNameFor(sndFileName);
			InputStream is = StorageManager.getInstance().openInputStream(txtFileName);
			if (is != null)
			{
		        StringBuilder sb = new StringBuilder(512);
				char[] charBuf = new char[512];
				try
				{
					InputStreamReader ins = new InputStreamReader(is, "UTF-8");
					// Reads the whole note as UTF-8 in chunks of 512 characters. read returns -1
					// at the end, and the test also stops on 0.
					while (true)
					{
						int readLen = ins.read(charBuf);
						if (readLen <= 0)
							break;
						sb.append(charBuf, 0, readLen);
					}
					// If reading throws, the text read so far is still returned, and the finally
					// block closes the stream even though the reader was not closed.
					ins.close();
				}
				catch (Exception e)
				{
				}
				finally
				{
					AppUtils.closeQuietly(is);
				}
				note = sb.toString();
			}
		}

		return note;
	}

	public static boolean renameClipFiles(String oldSndFileName,
			                              String newSndFileName)
	{
	    boolean ret = false;

		// Both names must be longer than five characters, the same rule txtNameFor uses.
		if ((oldSndFileName != null) && (oldSndFileName.length() > 5) && (newSndFileName != null) && (newSndFileName.length() > 5))
		{
			String oldTxtFileName = txtNameFor(oldSndFileName);
			String newTxtFileName = txtNameFor(newSndFileName);

			// Only the ".txt" note file is renamed here, not the audio file. The method reports
			// true only when renameFile returns a non-null result.
			if (StorageManager.getInstance().renameFile(oldTxtFileName, newTxtFileName, true) != null)
			{
				if (CloudSyncManager.isCloudReady())
					CloudSyncManager.addRenameTask(oldTxtFileName, newTxtFileName);
				ret = true;
			}
		}

	    return ret;
	}

	public static boolean renameTaskItem(TaskItem   taskItem,
            							 String  newSndOrTxtFileName)
	{
		boolean ret = false;
		String oldTxtOrSndFileName = "";
		
		if (taskItem != null && newSndOrTxtFileName != null)
		{
			// The old name is captured before renameTo changes the item, so the cloud rename task
			// gets both names.
			oldTxtOrSndFileName = taskItem.getDisplayName();
			try
			{
				// An exception from renameTo is treated like a false result, and no cloud task is
				// queued.
				ret = taskItem.renameTo(newSndOrTxtFileName);
			}
			catch (Exception e)
			{
			}
			if (ret && CloudSyncManager.isCloudReady())
				CloudSyncManager.addRenameTask(oldTxtOrSndFileName, newSndOrTxtFileName);
		}
		
		return ret;
	}
	
	public static boolean renameClip(String oldSndOrTxtFileName,
            						 String newSndOrTxtFileName)
	{
		// If findFile returns null, renameTaskItem returns false.
		return renameTaskItem(StorageManager.getInstance().findFile(oldSndOrTxtFileName), newSndOrTxtFileName);
	}
	                        		 
	/**
	 * Every '_' becomes '-' so that a contact name or number can never add an extra field when
	 * load splits on underscores. The two arrays are read in parallel and must stay
	 * the same length. str must not be null.
	 */
	private static String sanitizeFileName(String str)
	{
		//-- replace characters that are illegal in file names or used as separators
		final char charIllegalOld[] = {'<', '>', ':', '"', '/', '|', '\\', '*', '?', '+', '[', ']', '#', '_'};
		// Each replacement is paired with the original at the same index. '<' and '[' become '(',
		// '>' and ']' become ')', and every other listed character becomes '-'. For example,
		// "a_b:c" becomes "a-b-c".
		final char charIllegalNew[] = {'(', ')', '-', '-', '-', '-', '-',  '-', '-', '-', '(', ')', '-', '-'};

		StringBuilder sb = new StringBuilder(128);
		char ch = ' ';

		for (int i = 0; i < str.length(); i++)
		{
			ch = str.charAt(i);
			// The first match wins. No replacement character is itself in the old list, so one
			// pass is enough.
			for (int j = 0; j < charIllegalOld.length; j++)
			{
				if (ch == charIllegalOld[j])
				{
					ch = charIllegalNew[j];
					break;
				}
			}
			sb.append(ch);
		}

		return (sb.toString());
	}

	public static void saveNote(String sndFileName,
			                    String clipNote)
	{
		if ((sndFileName == null) || (sndFileName.length() <= 5))
			return;

		String txtFileName = txtNameFor(sndFileName);

		TaskItem taskItem = StorageManager.getInstance().findFile(txtFileName);

		boolean ret = false;
		boolean isExisting = false;

		// A null or empty note means "no note": the existing file is deleted, with the same cloud
		// and preference rule as deleteFileAndCloud, and nothing is written.
		if ((clipNote == null) || (clipNote.length() == 0))
		{
		    if (taskItem != null)
		        if (taskItem.delete() && CloudSyncManager.isCloudReady() && BBApplication.getPreferences().getBoolean("pref_item_backup_auto_delete", false))
			    	CloudSyncManager.addUpdateTask(txtFileName, "");
		    return;
		}

		// A new note file is created under "zenrilin/general". An existing one is overwritten in
		// place, and only then is a cloud update queued before the upload.
		if (taskItem != null)
		{
			isExisting = true;
		}
		else
		{
			try
			{
				// If creation throws, taskItem stays null and the method ends without writing or
				// queuing anything.
				taskItem = StorageManager.getInstance().getStorage().createFile("zenrilin/general", txtFileName);
			}
			catch (Exception e)
			{
			}
		}

		if (taskItem != null)
		{
	    	ret = false;
	    	OutputStream dataOut = null;
	    	try
	    	{
	    		// Mode "wt" opens for writing with truncation, so a shorter note fully replaces a
	    		// longer one.
	    		dataOut = BBApplication.getContext().getContentResolver().openOutputStream(taskItem.getUri(), "wt");
	    	}
	    	catch (Exception e)
	    	{
	    	}
	    	if (dataOut != null)
	    	{
		    	try
		    	{
					OutputStreamWriter writer = new OutputStreamWriter(dataOut,"UTF-8");
					writer.write(clipNote);
					writer.close();
					// ret becomes true only after writer.close() returns, so the text has been
					// flushed before the cloud tasks are queued.
					ret = true;
				}
		    	catch (Exception e1)
		    	{
				}
		    	finally
		    	{
		    		AppUtils.closeQuietly(dataOut);
		    	}
	    	}
	    	if (ret)
			{
				if (CloudSyncManager.isCloudReady())
				{
		   	   	    if (isExisting)
		   	   	    	CloudSyncManager.addUpdateTask(txtFileName, "");
		   	   	    CloudSyncManager.addUploadTask(txtFileName);
				}
			}
	    	// refresh runs only after a successful write.
	    	if (ret)
	    		taskItem.refresh();
	    }
	}

	public CharSequence toHtmlDescription(boolean isForIdView)
	{
		// The isForIdView flag adds the record id line and leaves out the colored font tags around
		// the contact name.
		String fontColor = "";
    	Context context = BBApplication.getContext();
    	StringBuilder sb = new StringBuilder(256);
    	String s = "";

    	if (isForIdView)
    	{
			sb.append(context.getString(R.string.clip_id));
    		sb.append(": ");
    		sb.append(recordId);
    		sb.append("<br>");
    	}

    	// Contact, number and direction lines appear only for call clips (clipType 0). Voice memos
    	// start at the date.
    	if (clipType == 0)
    	{
	        fontColor = AppUtils.colorToHex(true, AppUtils.resolveThemeAttrData(null, R.attr.BBGreenColor));
	    	sb.append(context.getString(R.string.clip_contact_name));
	    	sb.append(": ");
	    	if (!isForIdView)
	    		sb.append("<font color=" + fontColor + ">");
	    	if ((contactName == null) || (contactName.length() == 0))
	        {
	    		sb.append(context.getString(R.string.contact_name_unknown));
	    		sb.append("<br>");
	        }
	    	else
	        {
	    		// The contact name and the note are passed through Html.escapeHtml, so characters
	    		// such as '<' in them show as text.
	    		sb.append(Html.escapeHtml(contactName));
	    		sb.append("<br>");
	        }
	    	if (!isForIdView)
	    		sb.append("</font>");

	    	sb.append(context.getString(R.string.clip_tele_number));
	        sb.append(": ");
	        sb.append(teleNumber);
	        sb.append("<br>");

	    	sb.append(context.getString(R.string.clip_direction));
	        sb.append(": ");
	        if (direction == 0)
	        	s = context.getString(R.string.direction_incoming);
	        else if (direction == 1)
	        	s = context.getString(R.string.direction_outgoing);
	        else
	        	s = context.getString(R.string.direction_unknown);

	        sb.append(s);
	        sb.append("<br>");
    	}

        // The two substrings below assume the formatted text has a 10-character date, one
        // separator character, then the time.
        java.lang.String strStartTime = AppUtils.formatDateTime(startTime, timeZoneOffset, true, true);

    	sb.append(context.getString(R.string.clip_start_date));
        sb.append(": ");
        sb.append(strStartTime.substring(0, 10));
        sb.append("<br>");

    	sb.append(context.getString(R.string.clip_start_time));
        sb.append(": ");
        sb.append(strStartTime.substring(11));
        sb.append("<br>");
        
        // 9999 means the offset is unknown, and the time zone line is left out.
        if (timeZoneOffset != 9999)
        {
        	char hourSign;
        	if (timeZoneOffset >= 0)
        		hourSign = '+';
        	else
        		hourSign = '-';
        	// For example, -330 gives sign '-', hours 5 and minutes 330 - 300 = 30, which is shown
        	// as "UTC-05:30".
        	int hours = Math.abs(timeZoneOffset)/60;
        	int minutes = Math.abs(timeZoneOffset) - hours*60;
        	sb.append(context.getString(R.string.clip_time_zone));
            sb.append(": ");
            sb.append("UTC" + String.format("%c%02d:%02d", hourSign, hours , minutes));
            sb.append("<br>");
        }

        sb.append(context.getString(R.string.clip_duration_seconds));
        sb.append(": ");
        sb.append(AppUtils.formatDuration(durationSeconds, false));
        sb.append("<br>");

    	sb.append(context.getString(R.string.clip_format));
        sb.append(": ");
        // Shows the extension without its dot, such as "wav". An unknown format code shows an
        // empty value.
        sb.append(extensionForFormat(clipFormat, false));
        sb.append("<br>");

    	sb.append(context.getString(R.string.clip_file_size));
        sb.append(": ");
        sb.append(AppUtils.formatFileSize(clipFileSize));
        sb.append("<br>");

    	sb.append(context.getString(R.string.clip_protected));
        sb.append(": ");
        if (protectType == 1)
        	sb.append(context.getString(R.string.general_yes));
        else
        	sb.append(context.getString(R.string.general_no));

        // The note line comes last and only when it is non-empty. No "<br>" follows it, so the
        // text has no trailing line break.
        if (clipNote != null)
        {
        	if (clipNote.length() > 0)
        	{
        		sb.append("<br>");
            	sb.append(context.getString(R.string.clip_note));
                sb.append(": ");
                sb.append(Html.escapeHtml(clipNote));
        	}
        }

        CharSequence csDesc;
        // From API 24 the flag option is used. Older versions use the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
    	{
        	csDesc = Html.fromHtml(sb.toString(), Html.FROM_HTML_OPTION_USE_CSS_COLORS);
    	}
        else
        {
			@SuppressWarnings("deprecation")
			Spanned spanned = Html.fromHtml(sb.toString());
			csDesc = spanned;
        }

        return csDesc;
    }

	public void buildFileName()
	{
		// When timeZoneOffset is 9999, the formatter keeps the device's default zone, so the name
		// shows local time with no zone suffix.
		Date dateStartTime = new Date(startTime);
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN, Locale.ENGLISH);
		if (timeZoneOffset != 9999)
		{
			TimeZone tz = TimeZone.getTimeZone("UTC");
			// Minutes to milliseconds: 330 becomes 19,800,000. A raw offset on the UTC zone gives
			// a fixed offset with no daylight saving, which load builds the same way.
			tz.setRawOffset(timeZoneOffset*60*1000);
			sdf.setTimeZone(tz);
		}
		String timeString = sdf.format(dateStartTime);

		String fileExt = extensionForFormat(clipFormat, true);

		StringBuilder sbFileName = new StringBuilder(100);

		if (clipType == 0)
		{
			//-- direction
    		String dirCode = DIR_UNKNOWN_CODE;
    		if (direction == 0)
    			dirCode = DIR_INCOMING_CODE;
    		else
    			if (direction == 1)
    				dirCode = DIR_OUTGOING_CODE;

    		//-- tele number
    		String teleNum = (teleNumber == null) ? "" : teleNumber;

    		//-- contact name
    		String contName = (contactName == null) ? "" : contactName;

    		// Underscores in the name or number become '-', so they cannot add parts that load
    		// would miscount.
    		teleNum = sanitizeFileName(teleNum);
    		contName = sanitizeFileName(contName);

    		// Values other than 1, 2 and 3 fall through to the default layout. A value that is not
    		// an integer makes Integer.parseInt throw NumberFormatException.
    		int formatID = Integer.parseInt(BBApplication.getPreferences().getString("pref_item_file_name_format", String.valueOf(0)));

    		// Layout: time, contact, number, direction, for example "T_Ann_123_I". Empty contact
    		// or number fields are dropped together with their underscore.
    		if (formatID == 1)
    		{
        		sbFileName.append(timeString);
        		sbFileName.append(SEP_UNDERSCORE);
        		sbFileName.append(contName);
        		sbFileName.append((contName.length() == 0) ? "" : SEP_UNDERSCORE);
        		sbFileName.append(teleNum);
        		sbFileName.append((teleNum.length() == 0) ? "" : SEP_UNDERSCORE);
        		sbFileName.append(dirCode);
    		}
    		else if (formatID == 2)
    		{
        		// Layout: direction, contact, number, time, for example "O_Ann_123_T".
        		sbFileName.append(dirCode);
        		sbFileName.append(SEP_UNDERSCORE);
        		sbFileName.append(contName);
        		sbFileName.append((contName.length() == 0) ? "" : SEP_UNDERSCORE);
        		sbFileName.append(teleNum);
        		sbFileName.append((teleNum.length() == 0) ? "" : SEP_UNDERSCORE);
        		sbFileName.append(timeString);
    		}
    		else if (formatID == 3)
    		{
        		// Layout: direction, time, contact, number, for example "I_T_Ann_123".
        		sbFileName.append(dirCode);
        		sbFileName.append(SEP_UNDERSCORE);
        		sbFileName.append(timeString);
        		sbFileName.append(SEP_UNDERSCORE);
        		sbFileName.append(contName);
        		sbFileName.append((contName.length() == 0) ? "" : SEP_UNDERSCORE);
        		sbFileName.append(teleNum);
    		}
    		else //-- default format: contact, number, time, direction
    		{
        		// For example, contact "Ann", number "123" and an incoming call give
        		// "Ann_123_T_I", or "123_T_I" with no contact.
        		sbFileName.append(contName);
        		sbFileName.append((contName.length() == 0) ? "" : SEP_UNDERSCORE);
        		sbFileName.append(teleNum);
        		sbFileName.append((teleNum.length() == 0) ? "" : SEP_UNDERSCORE);
        		sbFileName.append(timeString);
        		sbFileName.append(SEP_UNDERSCORE);
        		sbFileName.append(dirCode);
    		}
		}
		else
		{
			// Memo names are the prefix and the 19-character time, with no underscore between
			// them.
			sbFileName.append(PREFIX_VOICE_MEMO);
			sbFileName.append(timeString);
		}

	    //-- time zone offset
	    if (timeZoneOffset != 9999)
	    {
	        // For example, -300 adds "_N300" and 0 adds "_P0". load strips this suffix only after
	        // it has stripped "_D".
	        sbFileName.append(SEP_UNDERSCORE);
	        if (timeZoneOffset < 0)
		        sbFileName.append(SIGN_NEGATIVE);
	        else
		        sbFileName.append(SIGN_POSITIVE);
	        sbFileName.append(Math.abs(timeZoneOffset));
	    }

	    //-- protect mark
	    if (protectType != 0)
	    {
	        // The protect mark goes after the offset and right before the extension, the spot
	        // isProtected and load check.
	        sbFileName.append(SEP_UNDERSCORE);
	        sbFileName.append(PROTECTED_MARK);
	    }

	    clipFileName = sbFileName.toString();
	    // An unknown clipFormat leaves the name with no extension.
	    clipFileName = clipFileName + fileExt;

	    // timeString was formatted in the clip's own zone, so recordTime holds that local wall
	    // time read as if it were UTC, which matches what load computes from the same
	    // name.
	    recordTime = parseUtcTime(timeString);
	}

	public ContentValues toContentValues(boolean withId)
	{
		ContentValues values = new ContentValues();
		// With withId false the map has no "_id" key.
		if (withId)
			values.put("_id", recordId);
        values.put("TeleNumb", teleNumber);
        values.put("ContactName", contactName);
        values.put("Direction", direction);
        values.put("StartTime", startTime);
        values.put("DurationSeconds", durationSeconds);
        values.put("ClipType", clipType);
        values.put("ClipFormat", clipFormat);
        values.put("ClipFileName", clipFileName);
        values.put("ClipFileSize", clipFileSize);
        values.put("ClipNote", clipNote);
        values.put("TimeZoneOffset", timeZoneOffset);
        values.put("ProtectType", protectType);
        values.put("RecordTime", recordTime);
        return values;
	}

    public void resetFields()
    {
    	// These values are also what load leaves in any field it has not yet reached when it
    	// returns early.
    	recordId = -1L;
    	teleNumber = "";
    	contactName = "";
    	direction = 2;
    	startTime = 0;
    	durationSeconds = 0;
    	clipType = -1;
    	clipFormat = -1;
    	clipFileName = "";
    	clipFileSize = 0;
    	clipNote = "";
    	timeZoneOffset = 9999;
    	protectType = 0;
    	recordTime = 0;
    	mRecordingFileName = "";
    }

    public boolean load(String  fileName,
                                    boolean fetchFileSize,
                                    boolean fetchDuration,
                                    MediaMetadataRetriever mediaMetadata)
    {
    	boolean ret = false;
    	// Every call starts from reset values, so nothing from an earlier load or a constructor
    	// remains.
    	resetFields();

    	//-- file name
    	clipFileName = fileName;
    	// 25 is the shortest name accepted here and in isProtected. An early return leaves ret
    	// false, with the fields set so far kept and the rest at their reset values.
    	if ((clipFileName == null) || (clipFileName.length() < 25))
    	{
    		return ret;
    	}

    	// The last four characters are compared ignoring case, so ".MP3" maps to format 31. Any
    	// other extension returns false.
    	String fileExt = clipFileName.substring(clipFileName.length() - 4);

    	//-- clip format
    	if (fileExt.equalsIgnoreCase(EXT_WAV))
    		clipFormat = 0;
    	else if (fileExt.equalsIgnoreCase(EXT_3GP))
    		clipFormat = 1;
    	else if (fileExt.equalsIgnoreCase(EXT_MP4))
    		clipFormat = 2;
    	else if (fileExt.equalsIgnoreCase(EXT_AMR))
    		clipFormat = 3;
        else if (fileExt.equalsIgnoreCase(EXT_AAC))
    		clipFormat = 6;
        else if (fileExt.equalsIgnoreCase(EXT_MP3))
    		clipFormat = 31;
        else
        	return ret;

    	//-- the name without ext
    	String fileNameBody = clipFileName.substring(0, clipFileName.length() - 4);

    	//-- check the protection mark in the file name
    	if ((fileNameBody.charAt(fileNameBody.length() - 2) == '_') &&
    			(fileNameBody.charAt(fileNameBody.length() - 1) == PROTECTED_MARK))
    	{
    		// For example, body "Ann_123_T_I_N300_D" becomes "Ann_123_T_I_N300".
    		protectType = 1;
    		fileNameBody = fileNameBody.substring(0, fileNameBody.length() - 2);
    	}

        //-- check if there is a valid time zone at the end
        int lastUnderlinePos = fileNameBody.lastIndexOf(SEP_UNDERSCORE);
    	// The underscore must not be the first character, and at least a sign letter and one digit
    	// must follow it.
    	if ((lastUnderlinePos > 0) && (lastUnderlinePos < fileNameBody.length() - 2))
    	{
    		char charSign = fileNameBody.charAt(lastUnderlinePos + 1);
    		if ((charSign == SIGN_POSITIVE) || (charSign == SIGN_NEGATIVE))
    		{
    			int signIntValue = 1;
    			if (charSign == SIGN_NEGATIVE)
    				signIntValue = -1;

    			int endPos = lastUnderlinePos + 2;
    			while (endPos < fileNameBody.length())
    			{
    				char  charBit  = fileNameBody.charAt(endPos);
    				if ((charBit >= '0') && (charBit <= '9'))
    					endPos ++;
    				else
    					break;
    			}
    			// Every character after the sign must be a digit. Otherwise the offset stays 9999
    			// and the suffix is left in the body as an extra part.
    			if (endPos == fileNameBody.length())
                {
        			String strOffset = fileNameBody.substring(lastUnderlinePos + 2);
        			// Accepts 1 to 4 digits. For example, "N300" sets the offset to -300 and cuts
        			// the body back to "Ann_123_T_I".
        			if ((strOffset.length() > 0) && (strOffset.length() <= 4))
        			{
                        try
                        {
                        	timeZoneOffset = signIntValue * Integer.valueOf(strOffset);
                            fileNameBody = fileNameBody.substring(0, lastUnderlinePos);
                        }
                        catch (Exception e)
                        {
                        }
                	}
                }
    		}
    	}

    	String timeStr = "";
    	// The prefix check is case-sensitive, so "voicememo_" is parsed as a call name.
    	boolean isVoiceMemo = fileNameBody.startsWith(PREFIX_VOICE_MEMO);

        if (!isVoiceMemo)
    	{
    		clipType = 0;

    	    //-- parse the name body with "_"
    	    if (fileNameBody.length() < 21)
    	    	return ret;

    		// After the offset and protect suffixes are removed, a call name must split into
    		// exactly 3 or 4 parts.
    		String parts[] = AppUtils.splitString(fileNameBody, SEP_UNDERSCORE);

	        if ((parts.length != 3) && (parts.length != 4))
		    	return ret;

	        //-- find the time part
	        int timeIndex = -1;
	        // The first part that is 19 characters long with the pattern's separators at indexes
	        // 4, 7, 10, 13 and 16 is taken as the time.
	        for (int i = 0; i < parts.length; i++)
	        {
	        	String part = parts[i];
	        	if (part.length() == DATE_PATTERN.length() &&
                    part.charAt("yyyy".length())  == '-' &&
	        	    part.charAt("yyyy-MM".length()) == '-' &&
	        	    part.charAt("yyyy-MM-dd".length()) == ' ' &&
	        	    part.charAt("yyyy-MM-dd HH".length()) == '.' &&
	        	    part.charAt("yyyy-MM-dd HH.mm".length()) == '.')
	        	{
	        		timeIndex = i;
	        		break;
	        	}
	        }
	        if (timeIndex < 0)
	        	return ret;

	        int dirIndex;
	        // Time first matches layout 1: [T, number, dir] or [T, contact, number, dir].
	        if (timeIndex == 0)
	        {
		        if (parts.length == 3)
		        {
		        	contactName = "";
		        	teleNumber = parts[1];
		        	dirIndex = 2;
		        }
		        else
		        {
		        	contactName = parts[1];
		        	teleNumber = parts[2];
		        	dirIndex = 3;
		        }
	        }
	        else if (timeIndex == parts.length - 1)
	        {
		        if (parts.length == 3)
		        {
		        	contactName = "";
		        	teleNumber = parts[1];
		        	dirIndex = 0;
		        }
	        	else
		        {
		        	contactName = parts[1];
		        	teleNumber = parts[2];
		        	dirIndex = 0;
		        }
	        }
	        else
	        {
	        	// With the time in the middle, a direction code in the last part means the default
	        	// layout, [number, T, dir] or [contact, number, T, dir]. Otherwise it is layout 3,
	        	// [dir, T, number] or [dir, T, contact, number].
	        	String lastPart = parts[parts.length - 1];
	        	if (lastPart.equalsIgnoreCase(DIR_INCOMING_CODE)||
			        lastPart.equalsIgnoreCase(DIR_OUTGOING_CODE)||
			        lastPart.equalsIgnoreCase(DIR_UNKNOWN_CODE))
	        	{
			        if (parts.length == 3)
			        {
			        	contactName = "";
			        	teleNumber = parts[0];
			        	dirIndex = 2;
			        }
		        	else
		        	{
			        	contactName = parts[0];
			        	teleNumber = parts[1];
			        	dirIndex = 3;
		        	}
	        	}
		        else if (parts.length == 3)
		        {
		        	contactName = "";
		        	teleNumber = parts[2];
		        	dirIndex = 0;
		        }
		        else
		        {
		        	contactName = parts[2];
		        	teleNumber = parts[3];
		        	dirIndex = 0;
		        }
	        }

		    teleNumber = AppUtils.normalizePhoneNumber(teleNumber);

		    //-- call direction code
		    String dirPart = parts[dirIndex];
		    // Codes match ignoring case. A part that is not I, O or U makes load return false with
		    // the contact and number already set.
		    if (dirPart.equalsIgnoreCase(DIR_INCOMING_CODE))
		    	direction = 0;
		    else if (dirPart.equalsIgnoreCase(DIR_OUTGOING_CODE))
		    	direction = 1;
		    else if (dirPart.equalsIgnoreCase(DIR_UNKNOWN_CODE))
		    	direction = 2;
		    else
		    	return ret;

		    timeStr = parts[timeIndex];
    	}
    	else
    	{
    		clipType = 1;

    		// The body needs at least 10 + 19 = 29 characters.
    		if (fileNameBody.length() < DATE_PATTERN.length() + PREFIX_VOICE_MEMO.length())
		    	return ret;

    	    // Any text after the 19 time characters is kept. DateFormat.parse(String) reads from
    	    // the start and does not need the whole string to be used.
    	    timeStr = fileNameBody.substring(PREFIX_VOICE_MEMO.length());
    	}

        SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN, Locale.ENGLISH);
        // Uses the same zone rule as buildFileName, so a name it built parses back to the same
        // startTime.
        if (timeZoneOffset != 9999)
		{
			TimeZone tz = TimeZone.getTimeZone("UTC");
			tz.setRawOffset(timeZoneOffset*60*1000);
			sdf.setTimeZone(tz);
		}
	    Date startDate = null;
        try
        {
            startDate = sdf.parse(timeStr);
        }
        catch (Exception e)
        {
        }
        if (startDate == null)
	    	return ret;
        startTime = startDate.getTime();

        // Reads the same text with no zone, matching what buildFileName stores in recordTime.
        recordTime = parseUtcTime(timeStr);

        //-- fetch data from the file
        if (fetchFileSize)
        {
    	    //-- file info
        	TaskItem taskItem = StorageManager.getInstance().findFile(clipFileName);
            // A missing file returns false, but every field taken from the name is already filled
            // in.
            if (taskItem == null)
            	return ret;
            
            clipFileSize = taskItem.getSize();

            if (fetchDuration)
            {
                long duration = 0;
        	    try
        	    {
        	        ParcelFileDescriptor myImgParFileD = null;
        	        myImgParFileD = BBApplication.getContext().getContentResolver().openFileDescriptor(taskItem.getUri(), "r");
        	        // The descriptor's stat size replaces the size from taskItem.getSize().
        	        clipFileSize = myImgParFileD.getStatSize();
        	        try
        	        {
        	            mediaMetadata.setDataSource(myImgParFileD.getFileDescriptor());
        	        }
        	        finally
        	        {
        	            // The descriptor is closed in finally even when setDataSource throws.
        	            myImgParFileD.close();
        	        }
        	        // The duration key holds milliseconds as text. For example, "65432" becomes 65
        	        // seconds after the integer division below, and a missing value gives 0.
        	        String durationStr = mediaMetadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        	        if (durationStr != null)
        	        	duration = Integer.parseInt(durationStr);
        	    }
        	    catch (Exception e)
        	    {
        	    }
        	    //-- milliseconds to whole seconds
        	    durationSeconds = (int) (duration/1000);
            }

	        // Files under 1024 bytes return false, whether or not the duration was read. The
	        // fields stay filled in.
	        if (clipFileSize < 1024)
	        	return ret;
        }

        // True only when the whole name parsed and, if requested, the file was found and was at
        // least 1024 bytes.
        ret = true;
    	return ret;
    }

}
