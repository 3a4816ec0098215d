/*
 * Holds one show's title, image URL, id and time, and turns a map of titles to image URLs into
 * Show objects. getData is the only code here that builds Shows, and it sets only the title and
 * image URL.
 */
package com.quarelin.recyclercardview.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Show {
    private static List<Show> data = new ArrayList<Show>();

    private  String imageURL;
    private String title;
    private String imdbid;
    private String time;

    public static String searchQuery;

    public void setId(String id){
        imdbid = id;
    }

    public String getId(){
        return imdbid;
    }

    public String getTime(){
        return time;
    }

    public void setTime(String time){
        this.time = time;
    }

    public  String getTitle() {
        return title;
    }

    public  void setTitle(String title) {
        this.title = title;
    }

    public  String getImageUrl() { return imageURL;}

    public  void setImageUrl(String imageURL) { this.imageURL = imageURL;}

    /**
     * Appends one Show per map entry to the caller's list and returns that same list, so repeated
     * calls accumulate entries in the map's iteration order.
     */
    public  static  List<Show> getData(Map<String,String>showData, List<Show> data){
        for(Map.Entry m:showData.entrySet()){
            Log.v("Values", ""+m.getKey()+m.getValue());

            Show current = new Show();
            // A null key or value makes toString throw NullPointerException.
            current.setTitle(m.getKey().toString());
            current.setImageUrl(m.getValue().toString());

            data.add(current);
        }
        return data;
    }

    private static Map<String, String> map = new HashMap<String, String>();
}
