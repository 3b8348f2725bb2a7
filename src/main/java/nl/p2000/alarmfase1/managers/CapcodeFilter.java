/*
 * Capcode filter made only of the name and keywords it inherits from Filter; its CREATOR rebuilds
 * instances through the Parcel constructor, which reads fields in the order Filter.writeToParcel
 * wrote them.
 */
package nl.p2000.alarmfase1.managers;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class CapcodeFilter extends Filter implements Parcelable {
    public CapcodeFilter(){
        super();
    }
    public CapcodeFilter(JSONObject json){
        super(json);
    }
    public CapcodeFilter(Parcel read){
        super(read);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public CapcodeFilter createFromParcel(Parcel parcel) {
            return new CapcodeFilter(parcel);
        }
        @Override
        public CapcodeFilter[] newArray(int size) {
            return new CapcodeFilter[size];
        }
    };
}
