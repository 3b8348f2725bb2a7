/*
 * Base of the three filter kinds: it holds a name and a keyword list. It converts to and from a
 * JSON object with "name" and "keywords", and to and from a Parcel with the name first. Subclasses
 * add their own fields after these in both forms.
 */
package nl.p2000.alarmfase1.managers;

import android.os.Parcel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Filter {

    public String name;
    public ArrayList<String> keywords;

    public ArrayList<String> getKeywords() {
        return keywords;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setKeywords(ArrayList<String> keywords) {
        this.keywords = keywords;
    }

    /**
     * A null keyword list is written as an empty array. A JSONException is only printed, and the
     * object built so far is returned.
     */
    public JSONObject getJSON(){
        JSONObject json = new JSONObject();
        try {
            json.put("name", getName());
            JSONArray jsonArray = new JSONArray();
            if(keywords!=null)
            for (String keyword : keywords) {
                jsonArray.put(keyword);
            }
            json.put("keywords", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
    public int describeContents() {
        // A filter holds no file descriptors, so no content flags are set.
        return 0;
    }


    public Filter(){

    }
    /**
     * If "name" is missing, keywords stays null; if only "keywords" is missing, it becomes an
     * empty list. Either error is only printed.
     */
    public Filter(JSONObject json){
        try {
            name = json.getString("name");
            keywords = new ArrayList<String>();
            JSONArray json_array = json.getJSONArray("keywords");
            for (int x = 0; x < json_array.length(); x++) {
                keywords.add(json_array.getString(x));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Must read in the same order writeToParcel writes: name, then keywords.
     */
    public Filter(Parcel in){
        setName(in.readString());
        setKeywords(in.createStringArrayList());
    }

    public void writeToParcel(Parcel out, int i) {
        out.writeString(getName());
        out.writeStringList(getKeywords());
    }
}
