/*
 * Radius filter: a centre latitude and longitude plus an integer range, added after the base
 * fields in JSON and in a Parcel. The range has three views: the raw int, a slider fraction
 * (setFloatRange, getFloatRange) and a map zoom level (setFloatZoomRange, getZoomRange). A stored
 * range of 0 always reads as 8, and getJSON and writeToParcel both go through getRange.
 */
package nl.p2000.alarmfase1.managers;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class RadiusFilter extends Filter implements Parcelable {

    private double lat;
    private double lng;
    private int range;

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public int getRange() {
        // Writes the default 8 into the field the first time a range of 0 is read, so a new
        // filter, or one whose JSON lacked range, is saved as 8.
        if(range==0) range=8;
        return range;
    }
    /**
     * Fraction to range: 0.5 gives (int)14.0 + 2 = 16, 0 gives 2 and 1 gives 30. The cast
     * truncates, so 0.99 gives 27 + 2 = 29.
     */
    public void setFloatRange(float frange){
        this.range = (int)(frange*28)+2;
    }
    /**
     * Inverse of setFloatRange: range 16 gives (16 - 2) / 28 = 0.5. The cast to float comes before
     * the division, so the result is not truncated to an int.
     */
    public float getFloatRange(){
        return (float) (this.getRange()-2)/28;
    }
    /**
     * Zoom 8 to 12 maps to range 32, 16, 8, 4, 2, halving at each step. Zoom below 8 gives 32 and
     * zoom above 12 gives 2, so this setter only ever stores one of those five values.
     */
    public void setFloatZoomRange(int frange){
        Log.d("Camera Filter in set", String.valueOf(frange));

        switch (frange){
            case 8:
                this.range = 32;
                break;
            case 9:
                this.range = 16;
                break;
            case 10:
                this.range = 8;
                break;
            case 11:
                this.range = 4;
                break;
            case 12:
                this.range = 2;
                break;
            default:
                if(frange>12)
                    this.range = 2;
                else
                    this.range = 32;
                break;
        }
        Log.d("Camera Filter set", String.valueOf(this.range));
    }
    /**
     * Maps the five power-of-two ranges back to zoom 8..12. For example, the default range 8 gives
     * zoom 10. A range between them, such as 10 from the slider, gets the zoom between on the same
     * halving scale.
     */
    public float getZoomRange(){
        float range = 8;
        switch (this.getRange()){
            case 32:
                range = 8;
                break;
            case 16:
                range = 9;
                break;
            case 8:
                range = 10;
                break;
            case 4:
                range = 11;
                break;
            case 2:
                range = 12;
                break;
            default:
                if(this.getRange()>32)
                    range = 8;
                else
                    range = (float) (13 - Math.log(this.getRange()) / Math.log(2));
                break;
        }
        return range;
    }
    public void setRange(int range) {
        this.range = range;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public RadiusFilter(){
        super();
    }
    /**
     * Stops at the first missing key, so the fields after it keep 0; a missing range later reads
     * as 8.
     */
    public RadiusFilter(JSONObject json){
        super(json);
        try {
            lat = json.getDouble("lat");
            lng = json.getDouble("lng");
            range = json.getInt("range");
        } catch (JSONException e) {
            Log.d("RadiusFilter JSONObject",e.getMessage());
            e.printStackTrace();
        }
    }
    /**
     * The base fields come first, then lat, lng and range, the same order writeToParcel uses.
     */
    public RadiusFilter(Parcel read){
        super(read);
        setLat(read.readDouble());
        setLng(read.readDouble());
        setRange(read.readInt());
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        super.writeToParcel(out, i);
        out.writeDouble(getLat());
        out.writeDouble(getLng());
        out.writeInt(getRange());
    }

    @Override
    public JSONObject getJSON(){
        JSONObject json = super.getJSON();
        try {
            json.put("lat", lat);
            json.put("lng", lng);
            json.put("range", getRange());
        } catch (JSONException e) {
            Log.d("RadiusFilter getJSON",e.getMessage());
            e.printStackTrace();
        }
        return json;
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public RadiusFilter createFromParcel(Parcel parcel) {
            return new RadiusFilter(parcel);
        }

        @Override
        public RadiusFilter[] newArray(int size) {
            return new RadiusFilter[size];
        }
    };
}
