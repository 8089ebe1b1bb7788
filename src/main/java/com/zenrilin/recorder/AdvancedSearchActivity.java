/*
 * Collects search filters for recorded clips from a form and returns them to the caller as an SQL
 * selection string, its positional arguments and an ORDER BY string. Condition fields are not
 * typed into: tapping one opens ListItemChooseActivity with parallel label and code lists, and
 * onActivityResult stores the chosen code in the field's tag and shows or hides the value boxes to
 * match. When the search button is pressed, buildWhere asks each build*Clause method for a
 * WhereClause and ANDs the non-empty ones onto a fixed ClipType test, while buildOrderBy picks the
 * sort column. The result is only sent back when isPro() is true; otherwise a dialog is shown.
 */
package com.zenrilin.recorder;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.cts.zenrilin.recorder.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AdvancedSearchActivity extends ActionBarFragmentActivity {
	
    /**
     * Extras keys of the result intent that the search button sets: selection text, String[]
     * arguments in placeholder order, and the ORDER BY text.
     */
    public static final String EXTRA_RESULT_WHERE 			= "result_wh";
    public static final String EXTRA_RESULT_ARGS 			= "result_ar";
    public static final String EXTRA_RESULT_SORT 			= "result_sb";
    public static final String EXTRA_CLIP_TYPE 				= "ct";

	/**
	 * Shared by DateSetListener when writing a picked date and by buildStartTimeClause when
	 * parsing it back, so both sides must use the same pattern and locale.
	 */
	private static final String DATE_PATTERN 				= "yyyy-MM-dd";
	
	/**
	 * TYPE_FLAG and TYPE_ENUM share the value 1; buildClause only tests for TYPE_TEXT, so any
	 * other type gets the plain NULL tests.
	 */
	private static final int TYPE_FLAG						= 1;
    private static final int TYPE_ENUM						= 1;
    private static final int TYPE_NUMERIC					= 2;
    private static final int TYPE_TEXT						= 3;
    
    /**
     * Condition codes are used as array indexes into CONDITION_ARITY and conditionLabels and are
     * passed as integers through the chooser intent, so they must stay dense from 0 up to
     * COND_COUNT - 1.
     */
    private static final int COND_NONE						= 0;
    private static final int COND_EMPTY 					= 1;
    private static final int COND_NOT_EMPTY 				= 2;
    private static final int COND_EQUAL 					= 3;
    private static final int COND_NOT_EQUAL 				= 4;
    private static final int COND_GREATER					= 5;
    private static final int COND_GREATER_EQUAL				= 6;
    private static final int COND_LESS						= 7;
    private static final int COND_LESS_EQUAL				= 8;
    private static final int COND_BETWEEN					= 9;
    private static final int COND_NOT_BETWEEN				= 10;
    private static final int COND_CONTAIN					= 11;
    private static final int COND_NOT_CONTAIN				= 12;
    private static final int COND_START_WITH				= 13;
    private static final int COND_NOT_START_WITH			= 14;
    private static final int COND_END_WITH					= 15;
    private static final int COND_NOT_END_WITH				= 16;
    /**
     * Number of condition codes; also the size of conditionLabels and the upper bound checked
     * before any code is used as an index.
     */
    private static final int COND_COUNT						= 17;
    
    /**
     * Number of value boxes each condition code needs, indexed by code: 0 for none, empty and not
     * empty, 2 for between and not between, 1 for the rest. It drives both which boxes are visible
     * and when a clause builder gives up because a needed value is blank.
     */
    private static final int[] CONDITION_ARITY 				= {
		0,
		0,
		0,
		1,
		1,
		1,
		1,
		1,
		1,
		2,
		2,
		1,
		1,
		1,
		1,
		1,
		1
		
	};
    
    /**
     * Clip kind taken from the ct extra, defaulting to 1; it is the first selection argument, and
     * 0 adds the telephone, contact and direction sort keys while 1 hides those filter rows.
     */
    private int clipType = 1;

    private LinearLayout teleNumbLayout;
    private LinearLayout contactLayout;
    private LinearLayout directionLayout;
    private EditText teleNumbCond;
    private EditText teleNumbValue;
    private EditText contactCond;
    private EditText contactValue;
    private RadioButton directionAll;
    private RadioButton directionIncoming;
    private RadioButton directionOutgoing;
    private EditText startDateCond;
    private EditText startDateFrom;
    private EditText startDateTo;
    private EditText durationCond;
    private EditText durationMin;
    private EditText durationMax;
    private RadioButton formatAll;
    private RadioButton formatWav;
    private RadioButton format3gp;
    private RadioButton formatMp4;
    private RadioButton formatAmr;
    private RadioButton formatAac;
    private RadioButton formatMp3;
    private EditText fileSizeCond;
    private EditText fileSizeMin;
    private EditText fileSizeMax;
    private RadioButton fileSizeKb;
    private RadioButton fileSizeMb;
    private RadioButton protectedAll;
    private RadioButton protectedYes;
    private RadioButton protectedNo;
    private EditText noteCond;
    private EditText noteValue;
    private RadioGroup sortGroup;
    private RadioButton sortCustom;
    private LinearLayout sortLayout;
    private EditText sortItem;
    private RadioButton sortDescend;
    private TextView proOnlyText;
    
    /**
     * View id of the date box that opened the DatePickerDialog, set before the dialog is shown so
     * onDateSet knows which box to fill.
     */
    private int pickedFieldId = 0;
    /**
     * Display text for each condition code, filled in onCreate; the entry for COND_NONE is empty,
     * while the chooser lists show "-" for it.
     */
    private final String[] conditionLabels = new String[COND_COUNT];
    /**
     * Each Codes/Names pair is parallel: entry i of the names list is shown in the chooser and
     * entry i of the codes list is the condition code it stands for.
     */
    private ArrayList<Integer> numericCondCodes = new ArrayList<Integer>();
    private ArrayList<String> numericCondNames = new ArrayList<String>();
    private ArrayList<Integer> sizeCondCodes = new ArrayList<Integer>();
    private ArrayList<String> sizeCondNames = new ArrayList<String>();
    private ArrayList<Integer> textCondCodes = new ArrayList<Integer>();
    private ArrayList<String> textCondNames = new ArrayList<String>();
    /**
     * Column names offered for sorting, parallel to sortLabels; a chosen key is stored in
     * sortItem's tag and goes directly into the ORDER BY text.
     */
    private ArrayList<String> sortKeys = new ArrayList<String>();
    private ArrayList<String> sortLabels = new ArrayList<String>();
    
    private ClickListener clickListener = new ClickListener();
    private CheckedChangeListener checkedListener = new CheckedChangeListener();
    private DateSetListener dateListener = new DateSetListener();
    
    /**
     * Handles taps on the read-only condition boxes, the sort item box and the two start date
     * boxes, which onCreate made non-focusable so a tap opens a chooser or date picker instead of
     * the keyboard.
     */
    private class ClickListener implements View.OnClickListener {

		public void onClick(View v) {
			
			ArrayList<String> labels = null;
			ArrayList<Integer> codeInts = null;
			ArrayList<String> codeStrs = null;
			
			// Text conditions serve telephone number, contact and note; the numeric list serves
			// start date and duration; file size gets a shorter list without equal and not equal.
			switch (v.getId()) {
			case R.id.editTeleNumbCond:
			case R.id.editContactCond:
			case R.id.editNoteCond:
				labels = textCondNames;
				codeInts = textCondCodes;
				break;
			case R.id.editStartDateCond:
			case R.id.editDurationCond:
				labels = numericCondNames;
				codeInts = numericCondCodes;
				break;
			case R.id.editFileSizeCond:
				labels = sizeCondNames;
				codeInts = sizeCondCodes;
				break;
			// The sort chooser passes string keys instead of integer codes, so codeInts stays null
			// for it.
			case R.id.editSortByItem:
				labels = sortLabels;
				codeStrs = sortKeys;
				break;
			// Date boxes get a DatePickerDialog preset to today instead of the chooser; labels
			// stays null so no chooser is started below.
			case R.id.editStartDateValue1:
			case R.id.editStartDateValue2:
				pickedFieldId = v.getId();
				Calendar t = Calendar.getInstance();
				DatePickerDialog dateDlg = new DatePickerDialog(
						v.getContext(), dateListener, 
						t.get(Calendar.YEAR), t.get(Calendar.MONTH),
						t.get(Calendar.DAY_OF_MONTH));
                dateDlg.show();
				break;
			}
			
			if (labels != null) {
				Intent lcIntent = new Intent(v.getContext(), ListItemChooseActivity.class);

				// The extras carry the labels, one of the two code lists (the other is null) and,
				// under oti, the id of the tapped view so onActivityResult can route the reply.
				lcIntent.putStringArrayListExtra("desc", labels);
	            lcIntent.putIntegerArrayListExtra("codeint", codeInts);
				lcIntent.putStringArrayListExtra("codestr", codeStrs);
				lcIntent.putExtra("oti", v.getId());
	            
	            // Request code 1 is the only one onActivityResult accepts.
	            startActivityForResult(lcIntent, 1);
			}
			
		}
    	
    }
    
    /**
     * Any change in the sort radio group shows the column chooser row only while the custom option
     * is checked; checkedId is ignored and the button state is read directly.
     */
    private class CheckedChangeListener implements RadioGroup.OnCheckedChangeListener {

		public void onCheckedChanged(RadioGroup group, int checkedId) {
			
			if (sortCustom.isChecked())
				sortLayout.setVisibility(View.VISIBLE);
			else
				sortLayout.setVisibility(View.GONE);
				
		}
    	
    }
    
    /**
     * Writes the picked date into whichever start date box opened the dialog, in DATE_PATTERN
     * form.
     */
    private class DateSetListener implements DatePickerDialog.OnDateSetListener {

		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
	           
	         // Calendar months are zero based, and DatePickerDialog also reports months zero
	         // based, so monthOfYear is set as given.
	         Calendar c = Calendar.getInstance();
	         c.set(Calendar.YEAR, year);
	         c.set(Calendar.MONTH, monthOfYear);
	         c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
	         
	         EditText dTxt = null;
	         // Any other pickedFieldId, such as the initial 0, leaves dTxt null and the date is
	         // dropped.
	         if (pickedFieldId == R.id.editStartDateValue1)
	        	 dTxt = startDateFrom;
	         else if (pickedFieldId == R.id.editStartDateValue2)
	        	 dTxt = startDateTo;
	         
	         if (dTxt != null) {
	        	 SimpleDateFormat df = new SimpleDateFormat(DATE_PATTERN, Locale.ENGLISH);
	        	 dTxt.setText(df.format(c.getTime()));
	         }
			
		}
    	
    }
    
    /**
     * Turns one condition into SQL text plus arguments for a single column. Values always travel
     * as ? arguments, never inside the text. A condition that needs a value but gets null or an
     * empty string, and any unknown code including COND_NONE, leaves where empty and args empty,
     * which appendClause then skips.
     */
    private WhereClause buildClause(String fieldName, int fieldType, int condition, String value1, String value2) {
    	WhereClause wc = new WhereClause();
    	switch (condition) {
    	// For text columns an empty string also counts as empty, so the test is NULL or zero
    	// length; the OR is safe inside the AND chain because appendClause wraps each clause in
    	// parentheses.
    	case COND_EMPTY:

    		if (fieldType == TYPE_TEXT)
    			wc.where = fieldName + " IS NULL OR LENGTH(" + fieldName + ")=0";
    		else
    			wc.where = fieldName + " IS NULL";
    		
    		break;
    	case COND_NOT_EMPTY:

    		if (fieldType == TYPE_TEXT)
    			wc.where = fieldName + " IS NOT NULL AND LENGTH(" + fieldName + ")>0";
    		else
    			wc.where = fieldName + " IS NOT NULL";
    		
    		break;
    	case COND_EQUAL:
    		
    		if (value1 != null && value1.length() > 0) {
    			wc.where = fieldName + "=?";
    			wc.args.add(value1);
    		}
    		
    		break;
    	case COND_NOT_EQUAL:

    		if (value1 != null && value1.length() > 0) {
    			wc.where = fieldName + "!=?";
    			wc.args.add(value1);
    		}
    		
    		break;
    	case COND_GREATER:

    		if (value1 != null && value1.length() > 0) {
    			wc.where = fieldName + ">?";
    			wc.args.add(value1);
    		}
    		
    		break;
    	case COND_GREATER_EQUAL:

    		if (value1 != null && value1.length() > 0) {
    			wc.where = fieldName + ">=?";
    			wc.args.add(value1);
    		}
    		
    		break;
    	case COND_LESS:

    		if (value1 != null && value1.length() > 0) {
    			wc.where = fieldName + "<?";
    			wc.args.add(value1);
    		}
    		
    		break;
    	case COND_LESS_EQUAL:

    		if (value1 != null && value1.length() > 0) {
    			wc.where = fieldName + "<=?";
    			wc.args.add(value1);
    		}
    		
    		break;
    	case COND_BETWEEN:

    		if (value1 != null && value1.length() > 0 &&
    			value2 != null && value2.length() > 0) { // both bounds are included
    			wc.where = fieldName + ">=? AND " + fieldName + "<=?";
    			wc.args.add(value1);
    			wc.args.add(value2);
    		}
    		
    		break;
    	case COND_NOT_BETWEEN:

    		if (value1 != null && value1.length() > 0 &&
        		value2 != null && value2.length() > 0) {
    			// Rows strictly outside the range match; a value equal to either bound is
    			// excluded, the complement of the inclusive BETWEEN above.
    			wc.where = fieldName + "<? OR " + fieldName + ">?";
    			wc.args.add(value1);
    			wc.args.add(value2);
    		}
    			
    		break;
    	case COND_CONTAIN:

    		if (value1 != null && value1.length() > 0) {
    			wc.where = fieldName + " LIKE ?";
    			// The value is wrapped in % wildcards for LIKE, so "12" becomes "%12%"; any % or _
    			// typed by the user keeps its LIKE meaning.
    			wc.args.add("%" + value1 + "%");
    		}

    		break;
    	case COND_NOT_CONTAIN:

    		if (value1 != null && value1.length() > 0) {
    			wc.where = fieldName + " NOT LIKE ?";
    			wc.args.add("%" + value1 + "%");
    		}
    		
    		break;
    	// Start with puts the wildcard only after the value, so "12" becomes "12%"; end with puts
    	// it only before, giving "%12".
    	case COND_START_WITH:

    		if (value1 != null && value1.length() > 0) {
    			wc.where = fieldName + " LIKE ?";
    			wc.args.add(value1 + "%");
    		}
    		
    		break;
    	case COND_NOT_START_WITH:

    		if (value1 != null && value1.length() > 0) {
    			wc.where = fieldName + " NOT LIKE ?";
    			wc.args.add(value1 + "%");
    		}
    		
    		break;
    	case COND_END_WITH:

    		if (value1 != null && value1.length() > 0) {
    			wc.where = fieldName + " LIKE ?";
    			wc.args.add("%" + value1);
    		}
    		
    		break;
    	case COND_NOT_END_WITH:

    		if (value1 != null && value1.length() > 0) {
    			wc.where = fieldName + " NOT LIKE ?";
    			wc.args.add("%" + value1);
    		}
    		
    		break;
    	default:
    		break;
    	}
    	
    	return wc;
    }
    
    /**
     * Combines the fixed clip type test with every field's clause in a fixed order; the order of
     * args must follow the order of ? marks in the text, which holds because each clause's args
     * are appended right after its text.
     */
    private WhereClause buildWhere() {
    	WhereClause result = new WhereClause();
    	// Seeding where with the clip type test means result.where is never empty, so every later
    	// clause is joined with AND.
    	result.where = "ClipType=?";
    	result.args.add(String.valueOf(clipType));
    	
		WhereClause wc;
		
		wc = buildTeleNumbClause();
		appendClause(result, wc);

		wc = buildContactClause();
		appendClause(result, wc);
		
		wc = buildDirectionClause();
		appendClause(result, wc);
		
		wc = buildStartTimeClause();
		appendClause(result, wc);
		
		wc = buildDurationClause();
		appendClause(result, wc);
		
		wc = buildFormatClause();
		appendClause(result, wc);
		
		wc = buildFileSizeClause();
		appendClause(result, wc);

		wc = buildProtectClause();
		appendClause(result, wc);
		
		wc = buildNoteClause();
		appendClause(result, wc);
		
    	return result;
    }
    
    /**
     * Each get*Condition reads the Integer code that the matching apply*Condition stored in the
     * box's tag; a box never given a tag counts as COND_NONE.
     */
    private int getContactCondition() {
    	return (contactCond.getTag()==null)?COND_NONE:((Integer)contactCond.getTag()).intValue();
    }
    
    private int getDurationCondition() {
    	return (durationCond.getTag()==null)?COND_NONE:((Integer)durationCond.getTag()).intValue();
    }
    
    private int getFileSizeCondition() {
    	return (fileSizeCond.getTag()==null)?COND_NONE:((Integer)fileSizeCond.getTag()).intValue();
    }
    
    private int getNoteCondition() {
    	return (noteCond.getTag()==null)?COND_NONE:((Integer)noteCond.getTag()).intValue();
    }
    
    private int getStartDateCondition() {
    	return (startDateCond.getTag()==null)?COND_NONE:((Integer)startDateCond.getTag()).intValue();
    }

    private int getTeleNumbCondition() {
    	return (teleNumbCond.getTag()==null)?COND_NONE:((Integer)teleNumbCond.getTag()).intValue();
    }
    
	/**
	 * Contact name is matched as text; the value is not trimmed, so leading or trailing spaces
	 * take part in the match.
	 */
	private WhereClause buildContactClause() {
		int condition = getContactCondition();
		String value = contactValue.getText().toString();
		// A condition that needs a value but has an empty box yields null, which appendClause
		// ignores, so the field adds no filter.
		if (CONDITION_ARITY[condition] >= 1 && value.length() == 0)
			return null;
		
    	return buildClause("ContactName", TYPE_TEXT, condition, value, null);
	}

	/**
	 * Direction filter from the radio buttons: all gives no clause, incoming tests Direction=0 and
	 * outgoing Direction=1. If the all button is unchecked but neither other is, value stays null
	 * and buildClause returns an empty clause.
	 */
	private WhereClause buildDirectionClause() {
		String value = null;
		int condition = COND_NONE;
		if (!directionAll.isChecked()) {
			condition = COND_EQUAL;
			if (directionIncoming.isChecked())
				value = String.valueOf(0);
			else if (directionOutgoing.isChecked())
				value = String.valueOf(1);
		}
		
    	return buildClause("Direction", TYPE_ENUM, condition, value, null);
	}

	/**
	 * Duration in whole seconds. A box that fails to parse as an integer, including one left blank
	 * when the condition does not need it, stays 0.
	 */
	private WhereClause buildDurationClause() {
		int condition = getDurationCondition();
		String value1 = durationMin.getText().toString().trim();
		String value2 = durationMax.getText().toString().trim();
		// && binds tighter than ||, so this reads: a one-value condition with an empty first box,
		// or a two-value condition with an empty second box, yields null.
		if (CONDITION_ARITY[condition] >= 1 && value1.length() == 0 ||
			CONDITION_ARITY[condition] >= 2 && value2.length() == 0
			)
			return null;
		
		int min = 0, max = 0;
		try {
			min = Integer.valueOf(value1);
		} catch (Exception ex) {}

		try {
			max = Integer.valueOf(value2);
		} catch (Exception ex) {}
		
		// For ranges the bounds are put in order, so entering 90 and 30 becomes 30 to 90 and
		// BETWEEN still matches.
		if (condition == COND_BETWEEN || condition == COND_NOT_BETWEEN) {
			if (min > max) {
				int t = min;
				min = max;
				max = t;
			}
		}
		
    	// Both values are always passed as strings; buildClause ignores value2 for one-value
    	// conditions.
    	return buildClause("DurationSeconds", TYPE_ENUM, condition, String.valueOf(min), String.valueOf(max));
	}

	/**
	 * File size filter. The boxes are whole numbers in the chosen unit and are turned into bytes
	 * before comparison with ClipFileSize, so 5 with MB checked becomes 5 × 1,048,576 = 5,242,880.
	 */
	private WhereClause buildFileSizeClause() {
		int condition = getFileSizeCondition();
		String value1 = fileSizeMin.getText().toString().trim();
		String value2 = fileSizeMax.getText().toString().trim();
		if (CONDITION_ARITY[condition] >= 1 && value1.length() == 0 ||
			CONDITION_ARITY[condition] >= 2 && value2.length() == 0
			)
			return null;
		
		// times is 1024 for KB and 1024 × 1024 for MB; long arithmetic keeps large megabyte values
		// from overflowing int.
		int times = 0;
		if (fileSizeKb.isChecked())
			times = 1024;
		if (fileSizeMb.isChecked())
			times = 1024 * 1024;
		long min = 0, max = 0;
		try {
			min = Long.valueOf(value1)*times;
		} catch (Exception ex) {}

		try {
			max = Long.valueOf(value2)*times;
		} catch (Exception ex) {}
		
		// Same bound ordering as duration, applied after the unit conversion.
		if (condition == COND_BETWEEN || condition == COND_NOT_BETWEEN) {
			if (min > max) {
				long t = min;
				min = max;
				max = t;
			}
		}
		
    	return buildClause("ClipFileSize", TYPE_NUMERIC, condition, String.valueOf(min), String.valueOf(max));
	}

	/**
	 * Maps the checked format button to the number stored in ClipFormat; AAC and MP3 use 6 and 31,
	 * not the next numbers in sequence.
	 */
	private WhereClause buildFormatClause() {
		String value = null;
		int condition = COND_NONE;
		if (!formatAll.isChecked()) {
			condition = COND_EQUAL;
			if (formatWav.isChecked())
				value = String.valueOf(0);
			else if (format3gp.isChecked())
				value = String.valueOf(1);
			else if (formatMp4.isChecked())
				value = String.valueOf(2);
			else if (formatAmr.isChecked())
				value = String.valueOf(3);
			else if (formatAac.isChecked())
				value = String.valueOf(6);
			else if (formatMp3.isChecked())
				value = String.valueOf(31);
		}
		
    	return buildClause("ClipFormat", TYPE_ENUM, condition, value, null);
	}

	/**
	 * Note text filter; like the contact filter it uses the untrimmed box content.
	 */
	private WhereClause buildNoteClause() {
		int condition = getNoteCondition();
		String value = noteValue.getText().toString();
		if (CONDITION_ARITY[condition] >= 1 && value.length() == 0)
			return null;
		
    	return buildClause("ClipNote", TYPE_TEXT, condition, value, null);
	}

	/**
	 * ProtectType is compared with 1 in both cases: yes keeps rows equal to 1, no keeps rows not
	 * equal to 1.
	 */
	private WhereClause buildProtectClause() {
		String value = null;
		int condition = COND_NONE;
		if (!protectedAll.isChecked()) {
			value = String.valueOf(1);
			if (protectedYes.isChecked()) {
				condition = COND_EQUAL;
			} else if (protectedNo.isChecked()) {
				condition = COND_NOT_EQUAL;
			}
		}
		
    	return buildClause("ProtectType", TYPE_FLAG, condition, value, null);
	}

	/**
	 * Start date filter. Dates are whole days in the yyyy-MM-dd boxes but StartTime is compared in
	 * epoch milliseconds, so each day is widened to its first and last millisecond and the
	 * condition is adjusted so it means whole days.
	 */
	private WhereClause buildStartTimeClause() {
		int condition = getStartDateCondition();
		String value1 = startDateFrom.getText().toString().trim();
		String value2 = startDateTo.getText().toString().trim();
		if (CONDITION_ARITY[condition] >= 1 && value1.length() == 0 ||
			CONDITION_ARITY[condition] >= 2 && value2.length() == 0
		)
			return null;
		
		// slice is the length of today, last millisecond minus first, which is 86,399,999 ms on a
		// 24-hour day; it later stretches a day's start to its end.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		long mi1 = c.getTimeInMillis();
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 59);
		c.set(Calendar.MILLISECOND, 999);
		long mi2 = c.getTimeInMillis();
		long slice = mi2 - mi1;
		
		SimpleDateFormat	sdf;
		sdf = new SimpleDateFormat(DATE_PATTERN, Locale.ENGLISH);
		
		Date d1 = null;
		try {
			d1 = sdf.parse(value1);
		} catch (Exception ex) {}
		
		Date d2 = null;
		try {
			d2 = sdf.parse(value2);
		} catch (Exception ex) {}
		
		// For ranges an earlier date in the second box is swapped to the first, so the range runs
		// forward.
		if (condition == COND_BETWEEN || condition == COND_NOT_BETWEEN) {
			if (d1 != null && d2 != null) {
				if (d1.after(d2)) {
					Date t = d2;
					d2 = d1;
					d1 = t;
				}
			}
		}
		
		long min = 0, max = 0;
		
		// min is the first millisecond of the first date and max the last millisecond of the
		// second; a box that does not parse leaves its bound at 0.
		if (d1 != null) {
			c.setTime(d1);
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			min = c.getTimeInMillis(); 
		}
		
		if (d2 != null) {
			c.setTime(d2);
			c.set(Calendar.HOUR_OF_DAY, 23);
			c.set(Calendar.MINUTE, 59);
			c.set(Calendar.SECOND, 59);
			c.set(Calendar.MILLISECOND, 999);
			max = c.getTimeInMillis(); 
		}
		
		// Greater and less-or-equal compare against the end of the day: for day D, min becomes
		// start of D plus 86,399,999, so greater means after D and less-or-equal includes all of
		// D. Greater-or-equal and less keep the start of D.
		if (condition == COND_GREATER || condition == COND_LESS_EQUAL) {
			min += slice;
		} else if (condition == COND_EQUAL) {
			condition = COND_BETWEEN;
			max = min + slice;
		} else if (condition == COND_NOT_EQUAL) {
			condition = COND_NOT_BETWEEN;
			max = min + slice;
		}
		
    	return buildClause("StartTime", TYPE_NUMERIC, condition, String.valueOf(min), String.valueOf(max));
	}

	/**
	 * Telephone number filter, matched as text against TeleNumb like the contact filter.
	 */
	private WhereClause buildTeleNumbClause() {
		int condition = getTeleNumbCondition();
		String value = teleNumbValue.getText().toString();
		if (CONDITION_ARITY[condition] >= 1 && value.length() == 0)
			return null;
		
    	return buildClause("TeleNumb", TYPE_TEXT, condition, value, null);
	}

	/**
	 * The tag holds the column key set by selectSortItem; null when nothing was chosen.
	 */
	private String getSortItem() {
		return (String)((sortItem.getTag()==null)?null:sortItem.getTag());
	}
	
    /**
     * A custom sort adds ASC or DESC to the chosen column; without a custom choice or chosen
     * column, results come newest first by StartTime.
     */
    private String buildOrderBy() {
    	if (sortCustom.isChecked()) {
        	String sItem = getSortItem();
        	if (sItem != null) {
        		return sortDescend.isChecked()?sItem + " DESC":sItem + " ASC";
        	}
    	}
    	
    	return "StartTime DESC";
    }
	
	private boolean isPro() {
		return RecordService.isProVersion();
    }
    
    /**
     * Adds one clause to the running result: a non-empty where is wrapped in parentheses and
     * joined with AND, and its args are appended in order. A null clause or null result changes
     * nothing.
     */
    private void appendClause(WhereClause result, WhereClause clause) {
    	if (result == null || clause == null)
    		return;
    	
    	if (clause.where != null && clause.where.length() > 0) {
    		String where = "(" + clause.where + ")"; 
    		if (result.where.length() == 0)
    			result.where = where;
    		else
    			result.where += " AND " + where;
    	}
    	if (clause.args.size() > 0) {
    		for (String arg:clause.args) {
    			result.args.add(arg);
    		}
    	}
    }
    
    /**
     * Receives the chooser's reply; only request code 1 with RESULT_OK and extras is handled, and
     * the superclass is called in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (resultCode == RESULT_OK && requestCode == 1 && data.getExtras() != null) {
    		
    		// rpos is the chosen row's position, used for the sort list; rcodeint is the chosen
    		// integer code, used for condition lists. getIntExtra gives 0 when either is missing,
    		// which passes the range check below.
    		int pos = data.getIntExtra("rpos", 0);
    		int code = data.getIntExtra("rcodeint", 0);
    		
    		// oti is compared with the view ids that ClickListener put in the request, to decide
    		// which field the choice belongs to.
    		int otherId = data.getIntExtra("oti", 0);
    		
            if (code >= 0 && code < COND_COUNT) {
	            switch(otherId) {
	            case R.id.editContactCond:
	            	applyContactCondition(code);
	            	break;
	            case R.id.editNoteCond:
					applyNoteCondition(code);
	            	break;
	            case R.id.editFileSizeCond:
					applyFileSizeCondition(code);
	            	break;
	            case R.id.editDurationCond:
					applyDurationCondition(code);
	            	break;
	            case R.id.editStartDateCond:
					applyStartDateCondition(code);
	            	break;
	            case R.id.editTeleNumbCond:
					applyTeleNumbCondition(code);
	            	break;
	            case R.id.editSortByItem:
					selectSortItem(pos);
	            	break;
	            }
            }
    	}
    	
    	super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each apply*Condition stores the code in the box's tag for later reading, shows its label and
     * updates the value boxes; an out-of-range code is ignored.
     */
    private void applyContactCondition(int condition) {
    	if (condition < 0 || condition >= COND_COUNT)
    		return;

    	contactCond.setTag(condition);
        contactCond.setText(conditionLabels[condition]);
        applyConditionVisibility(condition, contactValue, null);
    }
    
    private void applyDurationCondition(int condition) {
    	if (condition < 0 || condition >= COND_COUNT)
    		return;

    	durationCond.setTag(condition);
        durationCond.setText(conditionLabels[condition]);
        applyConditionVisibility(condition, durationMin, durationMax);
    }
    
    private void applyFileSizeCondition(int condition) {
    	if (condition < 0 || condition >= COND_COUNT)
    		return;

    	fileSizeCond.setTag(condition);
        fileSizeCond.setText(conditionLabels[condition]);
        applyConditionVisibility(condition, fileSizeMin, fileSizeMax);
    }
    
    private void applyNoteCondition(int condition) {
    	if (condition < 0 || condition >= COND_COUNT)
    		return;

    	noteCond.setTag(condition);
        noteCond.setText(conditionLabels[condition]);
        applyConditionVisibility(condition, noteValue, null);
    }
    
    private void applyStartDateCondition(int condition) {
    	if (condition < 0 || condition >= COND_COUNT)
    		return;

    	startDateCond.setTag(condition);
        startDateCond.setText(conditionLabels[condition]);
        applyConditionVisibility(condition, startDateFrom, startDateTo);
    }

    private void applyTeleNumbCondition(int condition) {
    	if (condition < 0 || condition >= COND_COUNT)
    		return;

    	teleNumbCond.setTag(condition);
        teleNumbCond.setText(conditionLabels[condition]);
        applyConditionVisibility(condition, teleNumbValue, null);
    }

    /**
     * Stores the key at pos in the tag and shows its label; a position outside sortKeys is
     * ignored.
     */
    private void selectSortItem(int pos) {
    	if (pos >= 0 && pos < sortKeys.size()) {
    		sortItem.setTag(sortKeys.get(pos));
    		sortItem.setText(sortLabels.get(pos));
    	}
    }
    
    /**
     * Shows as many value boxes as the condition needs: none, the first only, or both. value2 may
     * be null for single-value fields; the first box takes focus when it becomes visible.
     */
    private void applyConditionVisibility(int condition, EditText value1, EditText value2) {
    	if (condition < 0 || condition >= COND_COUNT)
    		return;
    	
    	int conditionArity = CONDITION_ARITY[condition];
    	if (conditionArity == 0) {
    		value1.setVisibility(View.GONE);
    		if (value2 != null)
    			value2.setVisibility(View.GONE);
    	} else if (conditionArity == 1) {
    		value1.setVisibility(View.VISIBLE);
    		value1.requestFocus();
    		if (value2 != null)
    			value2.setVisibility(View.GONE);
    	} else if (conditionArity == 2) {
    		value1.setVisibility(View.VISIBLE);
    		value1.requestFocus();
    		if (value2 != null)
    			value2.setVisibility(View.VISIBLE);
    	}
    }
    
	@Override
	protected int getActionBarIcon() {
		return AppUtils.resolveThemeAttrResourceId(this, R.attr.img_action_advanced_search);
	}

	/**
	 * Sets up the form: reads the clip type, builds labels and chooser lists, finds the views,
	 * hides rows that do not apply, wires the listeners and sets every condition to none. The
	 * lists must be filled before any listener can open a chooser.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		// Paired with unlockOrientation in onDestroy.
		lockOrientation(Configuration.ORIENTATION_UNDEFINED);

		setContentView(R.layout.layout_advancedsearch_activity);
		
		// Keeps the soft keyboard hidden when the form opens.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		// The key read here matches EXTRA_CLIP_TYPE.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			clipType = extras.getInt("ct", 1);
		}
		
		// Labels are filled before the chooser lists below, which copy from this array.
		conditionLabels[COND_NONE] = "";
		conditionLabels[COND_EMPTY] = getString(R.string.advsearch_cond_empty);
		conditionLabels[COND_NOT_EMPTY] = getString(R.string.advsearch_cond_not_empty);
		conditionLabels[COND_EQUAL] = getString(R.string.advsearch_cond_equal);
		conditionLabels[COND_NOT_EQUAL] = getString(R.string.advsearch_cond_not_equal);
		conditionLabels[COND_GREATER] = getString(R.string.advsearch_cond_bigger);
		conditionLabels[COND_GREATER_EQUAL] = getString(R.string.advsearch_cond_bigger_equal);
		conditionLabels[COND_LESS] = getString(R.string.advsearch_cond_smaller);
		conditionLabels[COND_LESS_EQUAL] = getString(R.string.advsearch_cond_smaller_equal);
		conditionLabels[COND_BETWEEN] = getString(R.string.advsearch_cond_between);
		conditionLabels[COND_NOT_BETWEEN] = getString(R.string.advsearch_cond_not_between);
		conditionLabels[COND_CONTAIN] = getString(R.string.advsearch_cond_contain);
		conditionLabels[COND_NOT_CONTAIN] = getString(R.string.advsearch_cond_not_contain);
		conditionLabels[COND_START_WITH] = getString(R.string.advsearch_cond_startwith);
		conditionLabels[COND_NOT_START_WITH] = getString(R.string.advsearch_cond_not_startwith);
		conditionLabels[COND_END_WITH] = getString(R.string.advsearch_cond_endwith);
		conditionLabels[COND_NOT_END_WITH] = getString(R.string.advsearch_cond_not_endwith);
		
		// Numeric choices for start date and duration; the empty tests are not offered.
		numericCondCodes.add(COND_EQUAL);
		numericCondNames.add(conditionLabels[COND_EQUAL]);
		numericCondCodes.add(COND_NOT_EQUAL);
		numericCondNames.add(conditionLabels[COND_NOT_EQUAL]);
		numericCondCodes.add(COND_GREATER);
		numericCondNames.add(conditionLabels[COND_GREATER]);
		numericCondCodes.add(COND_GREATER_EQUAL);
		numericCondNames.add(conditionLabels[COND_GREATER_EQUAL]);
		numericCondCodes.add(COND_LESS);
		numericCondNames.add(conditionLabels[COND_LESS]);
		numericCondCodes.add(COND_LESS_EQUAL);
		numericCondNames.add(conditionLabels[COND_LESS_EQUAL]);
		numericCondCodes.add(COND_BETWEEN);
		numericCondNames.add(conditionLabels[COND_BETWEEN]);
		numericCondCodes.add(COND_NOT_BETWEEN);
		numericCondNames.add(conditionLabels[COND_NOT_BETWEEN]);
		// Each list ends with COND_NONE shown as "-", which clears the field's filter.
		numericCondCodes.add(COND_NONE);
		numericCondNames.add("-");

		// File size choices leave out equal and not equal.
		sizeCondCodes.add(COND_GREATER);
		sizeCondNames.add(conditionLabels[COND_GREATER]);
		sizeCondCodes.add(COND_GREATER_EQUAL);
		sizeCondNames.add(conditionLabels[COND_GREATER_EQUAL]);
		sizeCondCodes.add(COND_LESS);
		sizeCondNames.add(conditionLabels[COND_LESS]);
		sizeCondCodes.add(COND_LESS_EQUAL);
		sizeCondNames.add(conditionLabels[COND_LESS_EQUAL]);
		sizeCondCodes.add(COND_BETWEEN);
		sizeCondNames.add(conditionLabels[COND_BETWEEN]);
		sizeCondCodes.add(COND_NOT_BETWEEN);
		sizeCondNames.add(conditionLabels[COND_NOT_BETWEEN]);
		sizeCondCodes.add(COND_NONE);
		sizeCondNames.add("-");

		// Text choices include the empty tests and the LIKE patterns but no ordering comparisons.
		textCondCodes.add(COND_EMPTY);
		textCondNames.add(conditionLabels[COND_EMPTY]);
		textCondCodes.add(COND_NOT_EMPTY);
		textCondNames.add(conditionLabels[COND_NOT_EMPTY]);
		textCondCodes.add(COND_EQUAL);
		textCondNames.add(conditionLabels[COND_EQUAL]);
		textCondCodes.add(COND_NOT_EQUAL);
		textCondNames.add(conditionLabels[COND_NOT_EQUAL]);
		textCondCodes.add(COND_CONTAIN);
		textCondNames.add(conditionLabels[COND_CONTAIN]);
		textCondCodes.add(COND_NOT_CONTAIN);
		textCondNames.add(conditionLabels[COND_NOT_CONTAIN]);
		textCondCodes.add(COND_START_WITH);
		textCondNames.add(conditionLabels[COND_START_WITH]);
		textCondCodes.add(COND_NOT_START_WITH);
		textCondNames.add(conditionLabels[COND_NOT_START_WITH]);
		textCondCodes.add(COND_END_WITH);
		textCondNames.add(conditionLabels[COND_END_WITH]);
		textCondCodes.add(COND_NOT_END_WITH);
		textCondNames.add(conditionLabels[COND_NOT_END_WITH]);
		textCondCodes.add(COND_NONE);
		textCondNames.add("-");
		
		// sortPos points at StartTime: 0 when only the common keys are listed, 3 when the three
		// call-related keys come first.
		int sortPos = 0;
		if (clipType == 0) {
			sortKeys.add("TeleNumb");
			sortLabels.add(getString(R.string.advsearch_item_tele_number));
			sortKeys.add("ContactName");
			sortLabels.add(getString(R.string.advsearch_item_contact_name));
			sortKeys.add("Direction");
			sortLabels.add(getString(R.string.advsearch_item_direction));
			sortPos += 3;
		}
		sortKeys.add("StartTime");
		sortLabels.add(getString(R.string.advsearch_item_start_date));
		sortKeys.add("DurationSeconds");
		sortLabels.add(getString(R.string.advsearch_item_duration_seconds));
		sortKeys.add("ClipFormat");
		sortLabels.add(getString(R.string.advsearch_item_format));
		sortKeys.add("ClipFileSize");
		sortLabels.add(getString(R.string.advsearch_item_file_size));
		sortKeys.add("ProtectType");
		sortLabels.add(getString(R.string.advsearch_item_protected));
		sortKeys.add("ClipNote");
		sortLabels.add(getString(R.string.advsearch_item_note));
		
		proOnlyText = (TextView)findViewById(R.id.textProVersionOnly);
		
		teleNumbLayout = (LinearLayout)findViewById(R.id.layoutTeleNumb);
		contactLayout = (LinearLayout)findViewById(R.id.layoutContact);
		directionLayout = (LinearLayout)findViewById(R.id.layoutDirection);
		teleNumbCond = (EditText)findViewById(R.id.editTeleNumbCond);
		teleNumbValue = (EditText)findViewById(R.id.editTeleNumbValue);
		contactCond = (EditText)findViewById(R.id.editContactCond);
		contactValue = (EditText)findViewById(R.id.editContactValue);
		directionAll = (RadioButton)findViewById(R.id.radioDirectionAll);
		directionIncoming = (RadioButton)findViewById(R.id.radioDirectionIncoming);
		directionOutgoing = (RadioButton)findViewById(R.id.radioDirectionOutgoing);
		startDateCond = (EditText)findViewById(R.id.editStartDateCond);
		startDateFrom = (EditText)findViewById(R.id.editStartDateValue1);
		startDateTo = (EditText)findViewById(R.id.editStartDateValue2);
		durationCond = (EditText)findViewById(R.id.editDurationCond);
		durationMin = (EditText)findViewById(R.id.editDurationValue1);
		durationMax = (EditText)findViewById(R.id.editDurationValue2);
		formatAll = (RadioButton)findViewById(R.id.radioFormatAll);
		formatWav = (RadioButton)findViewById(R.id.radioFormatWAV);
		format3gp = (RadioButton)findViewById(R.id.radioFormat3GP);
		formatMp4 = (RadioButton)findViewById(R.id.radioFormatMP4);
		formatAmr = (RadioButton)findViewById(R.id.radioFormatAMR);
		formatAac = (RadioButton)findViewById(R.id.radioFormatAAC);
		formatMp3 = (RadioButton)findViewById(R.id.radioFormatMP3);
		fileSizeCond = (EditText)findViewById(R.id.editFileSizeCond);
		fileSizeMin = (EditText)findViewById(R.id.editFileSizeValue1);
		fileSizeMax = (EditText)findViewById(R.id.editFileSizeValue2);
		fileSizeKb = (RadioButton)findViewById(R.id.radioFileSizeKB);
		fileSizeMb = (RadioButton)findViewById(R.id.radioFileSizeMB);
		protectedAll = (RadioButton)findViewById(R.id.radioProtectedAll);
		protectedYes = (RadioButton)findViewById(R.id.radioProtectedYes);
		protectedNo = (RadioButton)findViewById(R.id.radioProtectedNo);
		noteCond = (EditText)findViewById(R.id.editNoteCond);
		noteValue = (EditText)findViewById(R.id.editNoteValue);
		sortGroup = (RadioGroup)findViewById(R.id.radioGroupSortBy);
		sortCustom = (RadioButton)findViewById(R.id.radioSortCustomize);
		sortLayout = (LinearLayout)findViewById(R.id.layoutSortBy);
		sortItem = (EditText)findViewById(R.id.editSortByItem);
		sortDescend = (RadioButton)findViewById(R.id.radioSortDescend);

		if (isPro()) {
			proOnlyText.setVisibility(View.GONE);
		}
		
		// The AAC format option is hidden when EncoderTable reports no AAC encoder.
		if (!EncoderTable.hasAacEncoder())
			formatAac.setVisibility(View.GONE);
		// Clip type 1 has no telephone number, contact or direction rows.
		if (clipType == 1) {
			teleNumbLayout.setVisibility(View.GONE);
			contactLayout.setVisibility(View.GONE);
			directionLayout.setVisibility(View.GONE);
		}
		
		// Selects StartTime as the initial sort column, after the views it writes to have been
		// found.
		selectSortItem(sortPos);
	
		// Sets the sort row's visibility once here, since the group listener only fires on later
		// changes.
		if (sortCustom.isChecked()) {
			sortLayout.setVisibility(View.VISIBLE);
		} else {
			sortLayout.setVisibility(View.GONE);
		}
		
		sortGroup.setOnCheckedChangeListener(checkedListener);
		
		// Condition and sort boxes are not focusable, so a tap reaches clickListener instead of
		// starting text entry.
		teleNumbCond.setFocusable(false);
		contactCond.setFocusable(false);
		startDateCond.setFocusable(false);
		durationCond.setFocusable(false);
		fileSizeCond.setFocusable(false);
		noteCond.setFocusable(false);
		sortItem.setFocusable(false);

		teleNumbCond.setOnClickListener(clickListener);
		contactCond.setOnClickListener(clickListener);
		startDateCond.setOnClickListener(clickListener);
		durationCond.setOnClickListener(clickListener);
		fileSizeCond.setOnClickListener(clickListener);
		noteCond.setOnClickListener(clickListener);
		sortItem.setOnClickListener(clickListener);

		// Date boxes are filled only through the date picker.
		startDateFrom.setFocusable(false);
		startDateTo.setFocusable(false);
		startDateFrom.setOnClickListener(clickListener);
		startDateTo.setOnClickListener(clickListener);
		
		// Starts every condition at none, which hides all the value boxes.
		applyTeleNumbCondition(COND_NONE);
		applyContactCondition(COND_NONE);
		applyStartDateCondition(COND_NONE);
		applyDurationCondition(COND_NONE);
		applyFileSizeCondition(COND_NONE);
		applyNoteCondition(COND_NONE);
		
		Button btnOk = null;
		Button btnCancel = null;
		
		// Below Android 3.0 the search button is on the left, otherwise on the right
		if (Build.VERSION.SDK_INT < 11) {
			btnOk = (Button)findViewById(R.id.buttonLeft);
			btnCancel = (Button)findViewById(R.id.buttonRight);
		} else {
			btnCancel = (Button)findViewById(R.id.buttonLeft);
			btnOk = (Button)findViewById(R.id.buttonRight);
		}
		
		// Upgrade button of the dialog shown when isPro() is false: opens AboutActivity and closes
		// this screen, ignoring any exception.
		final DialogInterface.OnClickListener alertBoxOkListener = 
			new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int buttonId) {
					try {
						Intent intent = new Intent(AdvancedSearchActivity.this, AboutActivity.class);
						startActivity(intent);
						AdvancedSearchActivity.this.finish();
					} catch (Exception ex) {
					}
				}
				
			};
		
		// Search button: builds and returns the selection, arguments and sort order, then closes
		// the screen; when isPro() is false it shows a dialog instead and stays open.
		View.OnClickListener okListener = new View.OnClickListener() {
			public void onClick(View v) {
				
				String where = null;
				String[] args = null;
		        String orderBy = null;
				if (isPro()) {

					// Build where && args && orderBy
			    	WhereClause result = buildWhere();
			        where = result.where;
			        // Copies the argument list into the String[] the caller receives; it always
			        // has at least the clip type argument.
			        if (result.args.size() > 0) {
			        	args = new String[result.args.size()];
			        	for (int i = 0; i < result.args.size(); i++)
			        		args[i] = result.args.get(i);
			        }
			        orderBy = buildOrderBy();
					
					Intent intent = new Intent();
					intent.putExtra(EXTRA_RESULT_WHERE, where);
					intent.putExtra(EXTRA_RESULT_ARGS, args);
					intent.putExtra(EXTRA_RESULT_SORT, orderBy);
					AdvancedSearchActivity.this.setResult(RESULT_OK, intent);
					AdvancedSearchActivity.this.finish();
					
				} else {
					
					// Dialog offering the upgrade button or cancel; cancel just closes the dialog.
					AlertDialog.Builder	dlg;	
					dlg = new AlertDialog.Builder(AdvancedSearchActivity.this);
					dlg.setTitle(R.string.app_name);
					dlg.setIcon(AppUtils.resolveThemeAttrResourceId(AdvancedSearchActivity.this, R.attr.icon_dialog_error));
					dlg.setMessage(R.string.pro_version_only_long1);
					dlg.setPositiveButton(R.string.pro_version_only_upgrade, alertBoxOkListener);
					dlg.setNegativeButton(R.string.general_cancel, null);
					dlg.show();

				}
			}
		};
		
		// Cancel returns RESULT_CANCELED with an empty intent and closes the screen.
		View.OnClickListener cancelListener = new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				AdvancedSearchActivity.this.setResult(RESULT_CANCELED, intent);
				AdvancedSearchActivity.this.finish();
			}
		};
		
		btnOk.setText(getString(R.string.advsearch_msg_search));
		btnOk.setOnClickListener(okListener);
		btnCancel.setText(getString(R.string.general_cancel));
		btnCancel.setOnClickListener(cancelListener);
		
		// Hides the vertical scroll bar of the form's scroll view.
		ScrollView svInfo = (ScrollView)findViewById(R.id.scrollviewInfo);
		svInfo.setVerticalScrollBarEnabled(false);

	}
	
	@Override
    public void onDestroy() {
    	unlockOrientation(Configuration.ORIENTATION_UNDEFINED);
    	super.onDestroy();
    }
    
    /**
     * Result of building one condition: where is SQL text with ? marks, empty when there is no
     * condition, and args holds their values in the same order.
     */
    private static class WhereClause {
    	public String where = "";
    	public ArrayList<String> args = new ArrayList<String>();
    }
    
}
