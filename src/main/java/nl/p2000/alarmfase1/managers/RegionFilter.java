/*
 * Region filter made only of Filter's name and keywords, which getAvailableRegions in CallsManager
 * matches against REGIONS; its CREATOR rebuilds instances through the Parcel constructor.
 */
package nl.p2000.alarmfase1.managers;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class RegionFilter extends Filter implements Parcelable {

    public RegionFilter(){
        super();
    }
    public RegionFilter(JSONObject json){
        super(json);
    }
    public RegionFilter(Parcel read){
        super(read);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public RegionFilter createFromParcel(Parcel parcel) {
            return new RegionFilter(parcel);
        }

        @Override
        public RegionFilter[] newArray(int size) {
            return new RegionFilter[size];
        }
    };
}
