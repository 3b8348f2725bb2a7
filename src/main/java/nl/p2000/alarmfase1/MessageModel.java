package nl.p2000.alarmfase1;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * A collection of constants that relate to calls.
 */
public final class MessageModel implements BaseColumns {

    // This class cannot be instantiated
    private MessageModel() {}

    /*
     * URI definitions.
     */

    /* Scheme part for URI */
    public static final String SCHEME = "content";

    /* Authority part for URI */
    public static final String AUTHORITY = "nl.alarm";

    /**
     * A content:// style uri to the authority for this table
     */
    public static final Uri CONTENT_URI = Uri.parse(SCHEME + "://" + AUTHORITY);

    /**
     * The table name storing the message data
     */
    public static final String MESSAGE_TABLE_NAME = "PictureUrlData";

    /**
     * The content URI for the message table
     */
    public static final Uri MESSAGE_TABLE_CONTENTURI = Uri.withAppendedPath(CONTENT_URI, MESSAGE_TABLE_NAME);

    /*
     * Database creation data
     */

    /**
     * The database file name
     */
    public static final String DATABASE_NAME = "MessageDataDB";

    /**
     * The database version
     */
    public static final int DATABASE_VERSION = 13;


    /*
     * Call table columns
     */
    
    public static final String ROW_ID = "_id";
    /**
     * Column keys of the message table, used in queries and cursor lookups.
     */
    public static final String MESSAGE_ID = "message_id";
    public static final String DATE_COLUMN = "date";
    public static final String MESSAGE_COLUMN = "message";
    public static final String SERVICE_COLUMN = "service";
    public static final String SERVICE_URL_COLUMN = "service_url";
    public static final String PLACE_COLUMN = "place";
    public static final String ADDRESS_COLUMN = "address";
    public static final String LATITUDE_COLUMN = "latitude";
    public static final String LONGITUDE_COLUMN = "longitude";
    public static final String STREETVIEW_COLUMN = "streetview";
    public static final String REGION_COLUMN = "region";
    public static final String ZIPCODE_COLUMN = "zipcode";
    public static final String PRIO_COLUMN = "prio";
    public static final String URL_COLUMN = "url";
    public static final String CAPCODES_COLUMN = "capcodes";
    public static final String CAPCODES_NAMES_COLUMN = "capcodes_names";

    // Whether the message has been read
    public static final String READ_COLUMN = "read";
    
    /**
     * Helper for generating the associated image for the prio column
     *
     * @return LayerDrawable
     */
    public static LayerDrawable getPrioDrawable(int prio, int color) {
        // Three dots, 22 px wide and 12 px apart, in the given color. The composite is 3*22 + 2*12
        // = 90 px wide.
        int diameter = 22;
        int spacing = 12;
        int length = 3;
        
        Drawable[] d = new Drawable[length];
        for (int i = 0; i < length; i++) {
            ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
            drawable.setIntrinsicHeight(diameter);
            drawable.setIntrinsicWidth(diameter);
            drawable.setBounds(new Rect(0, 0, diameter, diameter));
            drawable.getPaint().setColor(color);
            
            // Dot i is full when prio is at most 3 - i and dim otherwise. Prio 1 lights all three
            // dots, 2 lights two, 3 lights one. Prio 0 or 4 and above dims them all.
            if (prio == 0 || prio > length - i) {
                drawable.setAlpha(75);
            } else {
                drawable.setAlpha(255);
            }
            
            d[i] = drawable;
        }
        
        LayerDrawable composite = new LayerDrawable(d);
        
        for (int i = 0; i < length; i++) {
            // x counts the dots to the right of layer i. Layer 1 gets left inset 34 and right
            // inset 34, so it spans 34..56 of the 90 px.
            int x = (length - i - 1);
            composite.setLayerInset(i, i * diameter + i * spacing, 0, x * diameter + x * spacing, 0);
        }
        
        return composite;
    }
}
