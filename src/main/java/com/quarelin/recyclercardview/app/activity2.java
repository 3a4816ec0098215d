/*
 * Lets the user search TVmaze by name and shows the matching shows as cards. A click on the first
 * button reads the text field and starts a background search. Its result replaces the shared
 * static result list, and the list is rebound to a new adapter. The second button goes back to
 * MainActivity and closes this screen.
 */
package com.quarelin.recyclercardview.app;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.quarelin.recyclercardview.R;
import com.quarelin.recyclercardview.adapter.RecyclerAdapter;
import com.quarelin.recyclercardview.model.Show;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class activity2 extends AppCompatActivity {


    /**
     * Adapter now bound to the result list; replaced on every search.
     */
    RecyclerView.Adapter adapter;

    private static Map<String, String> map = new HashMap<>();
    private RecyclerView recyclerView;
    /**
     * Static, so results are shared by all instances of this screen and survive it; each search
     * response clears it before filling it again.
     */
    private static List<Show> data3 = new ArrayList<>();
    /**
     * Last text read from the field; the task below copies it, since a later click overwrites this
     * field.
     */
    String topass = "";




        @Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity2);
            final Button btn = (Button) findViewById(R.id.button);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    final EditText temp = (EditText) findViewById(R.id.editText);
                    topass = temp.getText().toString();
                    // Each task keeps its own query, so a second click does not change the first.
                    final String query = topass;
                    class searchTask extends AsyncTask<Void, Void, String> {

                        private Exception exception;


                        protected void onPreExecute() {
                            Log.v("In Pre","PRE" + query);
                        }

                        protected String doInBackground(Void... urls) {
                            try {
                                // The query is URL-encoded as UTF-8, so "the office" is sent as
                                // "the+office".
                                URL url = new URL("http://api.tvmaze.com/search/shows?q=" + URLEncoder.encode(query, "UTF-8"));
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
                            // "nothing" is the image URL given to any show whose image cannot be
                            // read.
                            String imgurl = "nothing";

                            if(response == null) {
                                response = "THERE WAS AN ERROR";
                            }
                            Log.v("Response:",response);
                            // Results from the previous search are removed when the new ones
                            // arrive.
                            data3.clear();
                            try {
                                // The response is an array of result objects, each with the show
                                // under the key "show".
                                JSONArray object = new JSONArray(new JSONTokener(response));
                                for(int i=0;i<object.length();i++ ) {
                                    // Reset for each item, so a missing image is not replaced by
                                    // the previous show's URL.
                                    imgurl = "nothing";
                                    Show current2 = new Show();
                                    JSONObject show= object.getJSONObject(i).getJSONObject("show");
                                    String titled= show.getString("name");
                                    // A result lacking externals throws out of the whole loop,
                                    // leaving only the shows added before it in the list.
                                    String imdbid=show.getJSONObject("externals").getString("imdb");
                                    try {
                                        JSONObject imageobject = show.getJSONObject("image");
                                        imgurl = imageobject.getString("medium");
                                    }
                                    catch(Exception e){
                                        Log.e("image was null","image was null");
                                    }
                                    current2.setTitle(titled);
                                    current2.setId(imdbid);
                                    current2.setImageUrl(imgurl);
                                    data3.add(current2);
                                }
                                Log.v("Here","now");


                            } catch (JSONException e) {
                                Log.e("UHOH", "We couldn't parse" + e);
                            }
                            // Outside the try, so the list is shown even after a parse error; a
                            // failed fetch therefore shows an empty list, since data3 was cleared
                            // above.
                            setUpRecyclerView(data3);
                        }
                    }


                    new searchTask().execute();
                }
            });
            final Button btn2 = (Button) findViewById(R.id.button2);
            btn2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent2 = new Intent(activity2.this, MainActivity.class);

                    // Start the new activity
                    startActivity(intent2);
                    // Closing this screen means MainActivity, started fresh, reloads all its shows
                    // from preferences.
                    finish();
                }
            });

        }
    // Function to set data to RecyclerView
    private void setUpRecyclerView(List<Show> d) {
        // Called only from onPostExecute, so it always runs on the main thread with the newly
        // filled list.
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // create an Object for Adapter
        adapter = new RecyclerAdapter(this, d,false);
        // set the adapter object to the recyclerview
        recyclerView.setAdapter(adapter);
        // create an object for the linear layout
        LinearLayoutManager mLinearLayoutManagerVertical = new LinearLayoutManager(this);
        // set linear layout to vertical orientation
        mLinearLayoutManagerVertical.setOrientation(LinearLayoutManager.VERTICAL);
        // finally set the layout mode to the recyclerview
        recyclerView.setLayoutManager(mLinearLayoutManagerVertical);
        adapter.notifyDataSetChanged();
    }
}
