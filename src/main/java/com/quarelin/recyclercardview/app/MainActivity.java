/*
 * Shows a countdown list of the shows whose ids are kept as one comma-separated string in private
 * preferences, or a hint text when none are kept. onCreate starts a chain of background tasks, one
 * per stored id. Each task looks the show up on TVmaze and then starts a second task that fetches
 * its next episode, or its previous one if no next episode is listed. Each finished episode is
 * appended to data2, and the whole list is rebound to a fresh adapter. The toolbar menu swaps this
 * screen for activity2.
 */
package com.quarelin.recyclercardview.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quarelin.recyclercardview.R;
import com.quarelin.recyclercardview.adapter.RecyclerAdapter;
import com.quarelin.recyclercardview.model.Show;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MainActivity extends AppCompatActivity implements Toolbar.OnMenuItemClickListener   {
    private Toolbar toolbar;
    /**
     * Stored show ids in saved order, split from the preference string; read by index by each
     * FirstTask.
     */
    String[] values;
    Context context = this;
    /**
     * Position in values of the lookup now running; only FirstTask.onPostExecute advances it, just
     * before it starts the next task, so lookups go one at a time in stored order.
     */
    int i=0;
   private static String innerHREF;
    private static Map<String, String> map = new HashMap<>();
    private RecyclerView recyclerView2;
    /**
     * Cards built so far; it grows by one per successful episode fetch and is handed whole to each
     * new adapter.
     */
    private List<Show> data2 = new ArrayList<>();
    private String imdbid;
    boolean setvalues = true;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // The map is static, so it outlives this activity, and is cleared here. The show list
        // belongs to this activity, so a reopened screen starts with none.
        map.clear();
        data2.clear();


        final SharedPreferences imdblist = context.getSharedPreferences("imdblist", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editthis = imdblist.edit();
        final TextView text = (TextView) findViewById(R.id.ifnot);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("TV Show Countdown");
        toolbar.inflateMenu(R.menu.menu_main);
        toolbar.setOnMenuItemClickListener(this);


        Log.v("sharedpref",Boolean.toString(imdblist.contains("listdisplay")));
        // Splitting an empty or missing value yields one empty string, so the loop below runs once
        // and matches nothing; if any entry is the literal text "null", the whole key is dropped.
        String[] tempvalues= imdblist.getString("listdisplay","").split(",");
        for(int l=0;l<tempvalues.length;l++){
            if(tempvalues[l].equals("null")) {
                editthis.remove("listdisplay");
                // commit writes synchronously, so the contains check below already sees the
                // removal and falls through to the hint text.
                editthis.commit();
            }
        }
        if(imdblist.contains("listdisplay")) {
          text.setVisibility(View.GONE);
          values= imdblist.getString("listdisplay","").split(",");

            // Looks up each stored show in turn, then fetches its next (or previous) episode
            class FirstTask extends AsyncTask<Void, Void, String> {

                private Exception exception;
                /**
                 * Each FirstTask owns one Show: this task fills in the image, and its SecondTask
                 * adds the time, title and id before appending it.
                 */
                Show current=new Show();

                protected void onPreExecute() {
                }

                /**
                 * Reads values[i] when the background work starts; i is not changed again until
                 * this task's onPostExecute.
                 */
                protected String doInBackground(Void... urls) {
                    try {
                        URL url = new URL("http://api.tvmaze.com/lookup/shows?imdb=" +values[i]);
                        Log.d("MY",url.toString());
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                        try {
                            BufferedReader bufferedReader=new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                            StringBuilder stringBuilder=new StringBuilder();
                            String line=null;
                            while((line=bufferedReader.readLine())!=null){
                                stringBuilder.append(line).append("\n");
                            }
                            bufferedReader.close();
                            return stringBuilder.toString();
                        }
                        finally {
                            urlConnection.disconnect();
                        }
                    }
                    catch(Exception e) {
                        Log.e("ERROR", e.getMessage(), e);

                        return null;
                    }
                }

                protected void onPostExecute(String response) {
                    if(map.size()>0){
                        map.clear();
                    }
                    // A failed fetch is replaced by text that is not JSON, so the parse below
                    // throws, gets logged, and this show gets no card, though the chain still
                    // moves on.
                    if(response == null) {
                        response = "THERE WAS AN ERROR";
                    }
                    Log.v("Response:",response);
                    try {
                        JSONObject object = new JSONObject(new JSONTokener(response));

                        // Field that SecondTask reads when its own response arrives, not when it
                        // was started.
                        imdbid=object.getJSONObject("externals").getString("imdb") ;
                        JSONObject object2 = object.getJSONObject("_links");
                        // Only the href of the chosen episode is kept; a show with neither link
                        // throws here and gets no card.
                        if(object2.has("nextepisode")) {
                            JSONObject showobject = object2.getJSONObject("nextepisode");
                            innerHREF = showobject.getString("href");
                        }
                        else{
                            Toast.makeText(context,"No data for next show. Added previous",Toast.LENGTH_SHORT ).show();
                            JSONObject showobject = object2.getJSONObject("previousepisode");
                            innerHREF = showobject.getString("href");
                        }

                        String imgurl;
                        // A show without an image object throws before SecondTask starts, so it is
                        // left out of the list.
                        JSONObject imageobject = object.getJSONObject("image");
                        imgurl = imageobject.getString("medium");
                        current.setImageUrl(imgurl);

                        class SecondTask extends AsyncTask<Void, Void, String> {

                            private Exception exception;
                            String href;

                            public SecondTask(String hrefpass){
                                href = hrefpass;
                            }

                            protected String doInBackground(Void... urls) {
                                try {
                                    URL url = new URL(href);
                                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                                    try {
                                        BufferedReader bufferedReader=new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                                        StringBuilder stringBuilder=new StringBuilder();
                                        String line=null;
                                        while((line=bufferedReader.readLine())!=null){
                                            stringBuilder.append(line).append("\n");
                                        }
                                        bufferedReader.close();
                                        return stringBuilder.toString();
                                    }
                                    finally {
                                        urlConnection.disconnect();
                                    }
                                }
                                catch(Exception e) {
                                    Log.e("ERROR", e.getMessage(), e);

                                    return null;
                                }
                            }

                            /**
                             * Runs on the main thread once the episode JSON arrives, so it can
                             * change data2 and the views directly.
                             */
                            protected void onPostExecute(String response) {

                                if(response == null) {
                                    response = "THERE WAS AN ERROR";
                                }
                                Log.v("Response:",response);
                                try {
                                    JSONObject object = new JSONObject(new JSONTokener(response));
                                    String airtime;
                                    // An empty airtime becomes "00:01" so the time string always
                                    // has an hour and minute part.
                                    if(object.getString("airtime").equals(""))
                                        airtime="00:01";
                                    else
                                        airtime=object.getString("airtime");

                                    // Built as airdate, a space, the airtime, then ":00"; an
                                    // airtime of "21:30" ends the string in "21:30:00".
                                    String timecurr= object.getString("airdate") + " " + airtime + ":00";
                                    String name = object.getString("name");

                                    current.setTime(timecurr);
                                    current.setTitle(name);
                                    current.setId(imdbid);
                                    data2.add(current);

                                    // The list is rebound after every episode, so the cards appear
                                    // one by one, ordered by when each episode response arrived
                                    // rather than by stored order.
                                    setUpRecyclerView2(data2);

                                } catch (JSONException e) {
                                    Log.e("UHOH", "We couldn't parse" + e);
                                }
                            }
                        }
                        // The episode fetch runs alongside the next lookup, which is why a later
                        // FirstTask can overwrite imdbid and innerHREF while it is pending.
                        new SecondTask(innerHREF).execute();
                    } catch (JSONException e) {
                        Log.e("UHOH", "We couldn't parse" + e);
                    }
                    Log.v("Here we are", "here");
                    // Reached whether or not parsing succeeded, so one bad show does not stop the
                    // rest; with three ids the chain runs for i = 0, 1 and 2 and then stops.
                    if(i<values.length-1) {
                        i++;
                        new FirstTask().execute();
                    }
                }
            }
            // Starts the chain at index 0.
            new FirstTask().execute();
        }
        else{
            text.setText("\n Looks like you don't have any counters yet! \n \n Try setting one at the top right!");
        }


    }

    /**
     * Builds a new adapter over the shared list on each call instead of updating the old one, so
     * the view always shows the full current contents of d2.
     */
    private void setUpRecyclerView2(List<Show> d2) {
        recyclerView2 = (RecyclerView) findViewById(R.id.recyclerViewMain);
        // create an Object for Adapter
        RecyclerAdapter adapter2 = new RecyclerAdapter(this, d2,true);
        // set the adapter object to the recyclerview
        recyclerView2.setAdapter(adapter2);
        // create an object for the linear layout
        LinearLayoutManager mLinearLayoutManagerVertical = new LinearLayoutManager(this);
        // set linear layout to vertical orientation
        mLinearLayoutManagerVertical.setOrientation(LinearLayoutManager.VERTICAL);
        // finally set the layout mode to the recyclerview
        recyclerView2.setLayoutManager(mLinearLayoutManagerVertical);
        adapter2.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Taking the adapter off stops its countdown timer.
        if(recyclerView2!=null)
            recyclerView2.setAdapter(null);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        Log.v("POOP","POOP");
        int id = item.getItemId();

        switch (id) {
            case R.id.linearViewVertical:
                Intent intent = new Intent(this, activity2.class);

                // Start the new activity
                startActivity(intent);
                // Finishing here means this screen is rebuilt, with fresh lookups, when activity2
                // starts it again.
                finish();
                Log.v("Inside","inside");
                break;
            default:
                break;
        }
        return true;
    }
}
