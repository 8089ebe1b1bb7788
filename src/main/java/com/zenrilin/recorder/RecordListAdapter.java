/*
 * Fills list rows describing recordings from a cursor. loadResources() loads themed icons, the
 * unknown-contact text and a small-screen flag into static fields once per process; newView()
 * inflates a row and caches its child views in a ViewHolder tag, and bindView() reads the current
 * cursor row and writes into those cached views. The row icon comes from a table indexed by
 * direction and protect type.
 */
package com.zenrilin.recorder;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.cts.zenrilin.recorder.R;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

/**
 * Binds recording rows from a cursor. The column lists given to super are empty because bindView() fills
 * every view itself.
 */
public class RecordListAdapter extends SimpleCursorAdapter
{
    /**
     * Row is the Direction value, column the ProtectType value: row 0 holds the in icons, row 1
     * the out icons, row 2 only the protect icon. Example: dir 1, pt 1 gives
     * directionOutProtectIcon; dir 2, pt 0 gives null, so the image is cleared. Values outside
     * 0..2 and 0..1 throw.
     */
    private static Bitmap[][] iconGrid = null;
    public static Bitmap protectIcon = null;
    private static Bitmap directionInIcon = null;
    private static Bitmap directionInProtectIcon = null;
    private static Bitmap directionOutIcon = null;
    private static Bitmap directionOutProtectIcon = null;
    private static String unknownName = null;
    /**
     * True when the shorter screen side is below 320 px; stays false if the display cannot be
     * read.
     */
    private static boolean smallScreen = false;

    private int layoutResId = 0;
    /**
     * Whether rows show their checkbox.
     */
    private boolean multipleChoice = false;
    
    public RecordListAdapter(Context c, int layoutResId, Cursor cursor, int flags,
                             boolean multipleChoice)
    {
        super(c, layoutResId, cursor, new String[0], new int[0], flags);
        this.layoutResId = layoutResId;
        this.multipleChoice = multipleChoice;
        loadResources(c);
    }

    static public void loadResources(Context c)
    {
        // protectIcon doubles as the loaded flag, so this block runs once; later calls, even with
        // another theme, reuse the first icons.
        if (protectIcon == null)
        {
            protectIcon = AppUtils.loadBitmap(AppUtils.resolveThemeAttrResourceId(c, R.attr.img_app_protect));
            directionInIcon = AppUtils.loadBitmap(AppUtils.resolveThemeAttrResourceId(c, R.attr.img_app_direction_in));
            directionInProtectIcon = AppUtils.loadBitmap(AppUtils.resolveThemeAttrResourceId(c, R.attr.img_app_direction_in_protect));
            directionOutIcon = AppUtils.loadBitmap(AppUtils.resolveThemeAttrResourceId(c, R.attr.img_app_direction_out));
            directionOutProtectIcon = AppUtils.loadBitmap(AppUtils.resolveThemeAttrResourceId(c, R.attr.img_app_direction_out_protect));

            iconGrid =
                new Bitmap[][]{new Bitmap[]{directionInIcon, directionInProtectIcon},
                               new Bitmap[]{directionOutIcon, directionOutProtectIcon},
                               new Bitmap[]{null, protectIcon}};
                    
            unknownName = c.getString(R.string.contact_name_unknown);

            /*
             * Window manager and display initialization
             */
            int w = 0;
            Display d = null;
            WindowManager wm =
                (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);

            try
            {
                // A failure leaves d null and skips the size check.
                d = wm.getDefaultDisplay();
            }
            catch (Exception e)
            {
            }

            if (d != null)
            {
                DisplayMetrics m = new DisplayMetrics();
                d.getMetrics(m);
                w = m.widthPixels;
                // Uses the shorter side so orientation does not matter: 480x800 gives 480, not
                // small; 240x320 gives 240, small.
                int h = m.heightPixels;
                if (w >= h)
                    w = h;
                smallScreen = (w < 320);
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) 
    {
        // Inflated against parent for its layout params but not attached; the list view adds the
        // returned row itself.
        View v =
            LayoutInflater.from(context).inflate(layoutResId, parent, false);
        
        // Child views are looked up once per row view and read back from the tag in bindView,
        // since the adapter reuses row views.
        ViewHolder holder = new ViewHolder();
        holder.rowNumber = (TextView) v.findViewById(R.id.textRowNumber);
        holder.icon = (ImageView) v.findViewById(R.id.imageInfo);
        holder.time = (TextView) v.findViewById(R.id.textTime);
        holder.duration = (TextView) v.findViewById(R.id.textDuration);
        holder.desc1 = (TextView) v.findViewById(R.id.textDesc1);
        holder.desc2 = (TextView) v.findViewById(R.id.textDesc2);
        v.setTag(holder);
        
        if (multipleChoice)
        {
            // Only multiple-choice lists make the checkbox visible; otherwise its layout
            // visibility stands.
            BBCheckBoxUsedInListView checkBox = (BBCheckBoxUsedInListView) v.findViewById(R.id.checkBox);
            checkBox.setVisibility(View.VISIBLE);
        }
        
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        // Cursor positions are zero-based, so the first row shows 1.
        int rowNumber = cursor.getPosition() + 1;
        String id =
            cursor.getString(cursor.getColumnIndex("TeleNumb"));
        String contactName =
            cursor.getString(cursor.getColumnIndex("ContactName"));
        int dir =
            cursor.getInt(cursor.getColumnIndex("Direction"));
        long time =
            cursor.getLong(cursor.getColumnIndex("StartTime"));
        int duration =
            cursor.getInt(cursor.getColumnIndex("DurationSeconds"));
        String desc =
            cursor.getString(cursor.getColumnIndex("ClipNote"));
        int tzo =
            cursor.getInt(cursor.getColumnIndex("TimeZoneOffset"));
        int pt =
            cursor.getInt(cursor.getColumnIndex("ProtectType"));

        // An empty number becomes the "00000000" placeholder, which the note branch below checks
        // for.
        if (id == null || id.length() == 0)
            id = "00000000";

        // Missing names show the unknown-contact text loaded in loadResources.
        if (contactName == null || contactName.length() == 0)
            contactName = unknownName;

        Bitmap icon = iconGrid[dir][pt];

        ViewHolder holder = (ViewHolder) view.getTag();
        TextView rowNumberView = holder.rowNumber;
        ImageView imageView = holder.icon;
        TextView textMain = holder.time;
        TextView textBelow = holder.duration;
        TextView textDesc1 = holder.desc1;
        TextView textDesc2 = holder.desc2;

        rowNumberView.setText(String.valueOf(rowNumber));
        imageView.setImageBitmap(icon);
        textMain.setText(AppUtils.formatDateTime(time, tzo, true, true));
        textBelow.setText(AppUtils.formatDuration(duration, false));

        textDesc1.setText(contactName);

        // Without a note the second line is the number. With one, the note takes that line, and an
        // unknown contact with a real number shows the number as the first line instead: unknown
        // contact, number "12345", note "meeting" gives "12345" above "meeting".
        if (desc == null || desc.length() == 0)
            textDesc2.setText(id);
        else
        {
            if (contactName.equals(unknownName) &&
                !id.equals("00000000"))
                textDesc1.setText(id);
            textDesc2.setText(desc);
        }
    }
    
    private static class ViewHolder
    {
        TextView rowNumber;
        ImageView icon;
        TextView time;
        TextView duration;
        TextView desc1;
        TextView desc2;
    }
}
