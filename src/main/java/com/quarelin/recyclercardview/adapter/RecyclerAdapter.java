/*
 * Feeds a RecyclerView with Show items in one of two modes fixed at construction. In plain mode
 * each row's add icon appends the show's ID to a comma-separated "listdisplay" string in the
 * "imdblist" shared preferences. In countdown mode each row shows the time to or since airing, and
 * its delete icon removes the ID from that string and the row from the list. In countdown mode a
 * Timer posts a runnable to a Handler once a second, and the runnable redraws every registered
 * holder from the Show it was last bound to. The shared holder list is locked both by that tick
 * and by countdown binding, and the timer stops when the adapter is detached.
 */
package com.quarelin.recyclercardview.adapter;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.v7.app.NotificationCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.quarelin.recyclercardview.R;
import com.quarelin.recyclercardview.model.Show;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.MyViewHolder> {

    /**
     * The list passed to the constructor is kept, not copied, so removeItem and removeItems change
     * the caller's list as well.
     */
    private List<Show> mData;
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Chooses the row layout, which icon gets the click listener, and whether the one-second timer
     * runs.
     */
    private boolean countdownMode;

    /**
     * Only countdown-mode holders are added, and nothing in this class removes them. The list
     * therefore holds every holder RecyclerView has asked this adapter to create.
     */
    ArrayList<MyViewHolder> viewHoldersList = new ArrayList<MyViewHolder>();

    /**
     * Created without a Looper argument, so it posts to the thread that builds the adapter. The
     * adapter must be built on the UI thread for the tick to touch views.
     */
    private Handler handler = new Handler();
    private Timer tmr;

    /**
     * Runs on the handler's thread and reads each holder's current Show. A holder is expected to
     * be bound by setData before a tick reaches it. The lock is the one onBindViewHolder holds, so
     * a holder is never redrawn while it is being rebound.
     */
    private Runnable updateRemainingTimeRunnable = new Runnable() {
                public void run() {
                    synchronized (viewHoldersList) {
                        for (MyViewHolder holder : viewHoldersList) {
                            holder.updateTimeRemaining(holder.current.getTime());
                        }
                    }
                }
    };

    /**
     * data must not be null, since its size is logged first. The timer may start before mContext
     * and mData are set because its first tick comes a second later.
     */
    public RecyclerAdapter(Context context, List<Show> data, Boolean countdown) {
        Log.v("data is this big",Integer.toString(data.size()));
        Log.v("is mData null?",Boolean.toString(mData==null));
        if(mData!=null){
            mData.clear();
        }
        this.countdownMode=countdown;
        if(countdownMode)
            startUpdateTimer();
        this.mContext = context;
        this.mData = data;
        mInflater = LayoutInflater.from(mContext);
    }
    /**
     * The first tick comes after 1 s, then one every second. The Timer thread only posts to the
     * handler and never touches views itself. It runs until the adapter leaves its RecyclerView.
     */
    private void startUpdateTimer() {
        tmr = new Timer();
        tmr.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(updateRemainingTimeRunnable);
            }
        }, 1000, 1000);
    }

    /**
     * tmr stays null in plain mode. A cancelled Timer cannot be rescheduled, and only the
     * constructor starts one, so the countdown does not resume if the adapter is attached again.
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        if(tmr!=null)
            tmr.cancel();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Countdown holders are registered here, at creation, so the tick reaches recycled holders
        // too and redraws them from whatever Show they were last bound to.
        if(countdownMode) {

            View view = mInflater.inflate(R.layout.list_item2, parent, false);
            final MyViewHolder viewHolder = new MyViewHolder(view);
            viewHoldersList.add(viewHolder);
            return viewHolder;
        }
        else {

            // Plain-mode holders are never registered, so updateTimeRemaining is never called on
            // them. That matters because views missing from this layout leave their holder fields
            // null.
            View view = mInflater.inflate(R.layout.list_item, parent, false);
            final MyViewHolder viewHolder = new MyViewHolder(view);
            return viewHolder;
        }


    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        // Binding under the tick's lock means a tick sees either the old Show or the new one on a
        // holder, never a half-set pair.
        if(countdownMode) {
            Show currentObj = mData.get(position);

            synchronized (viewHoldersList) {
                holder.setData(currentObj, position);
            }
        }
        else {
            Show currentObj = mData.get(position);
            holder.setData(currentObj, position);
        }

        // Runs on every bind, so a recycled holder re-sets the same listener on the icon for this
        // mode.
        holder.setListeners();

    }

    @Override
    public int getItemCount() {
        return mData.size();
    }


    /**
     * notifyItemRemoved animates the row away. The range change makes the following rows rebind,
     * which refreshes the position field their delete clicks pass back here. For example, deleting
     * row 1 of [A, B, C] moves C to index 1, and its holder stores 1 on rebind.
     */
    public void removeItem(int position) {
        mData.remove(position);
        // notify the item removed by position
        // to perform recycler view delete animations
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, mData.size());
    }
    /**
     * Sends no notification, so a caller has to notify RecyclerView itself before the cleared list
     * is drawn.
     */
    public void removeItems() {
        mData.clear();

    }

    /**
     * The holder is its own click listener; onClick tells the add and delete icons apart by view
     * ID.
     */
    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        TextView title,timeleft,time1,time2,time3,h,m,s;
        ImageView imgThumb,addTV;
        ImageView deleteTV;
        /**
         * The adapter position at the last bind; the delete click passes it to removeItem.
         */
        int position;
        Show current;

        public MyViewHolder(View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.tvTitle);
            imgThumb = (ImageView) itemView.findViewById(R.id.img_row);
            addTV = (ImageView) itemView.findViewById(R.id.img_row_add);
            timeleft=(TextView) itemView.findViewById(R.id.tvDescription);
            deleteTV=(ImageView)itemView.findViewById(R.id.img_row_deleteit);
            this.time1=(TextView)itemView.findViewById(R.id.tvDescription0);
            this.time2=(TextView)itemView.findViewById(R.id.tvDescription1);
            this.time3=(TextView)itemView.findViewById(R.id.tvDescription2);
            this.h=(TextView)itemView.findViewById(R.id.h);
            this.m=(TextView)itemView.findViewById(R.id.m);
            this.s=(TextView)itemView.findViewById(R.id.s);



        }

        /**
         * Picasso loads the thumbnail asynchronously into imgThumb. position and current are what
         * the tick and the click handler read later.
         */
        public void setData(Show current, int position) {
            this.title.setText(current.getTitle());

            Picasso.with(mContext).load(current.getImageUrl()).
                    into(this.imgThumb);
            this.position = position;
            this.current = current;


        }

        public void updateTimeRemaining(String airDate) {
            // The pattern must match the format of the air-date string. Parsing uses the device's
            // default time zone.
            SimpleDateFormat ft =
                    new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");

            Date oAckTimeStamp = new Date();
            int timetoshow = 0;
            String seconds = "";
            String hours = "";
            String minutes = "";
            String days = "";
            String moddedhours="";
            String years = "";
            String months = "" ;
            String moddeddays= "";
            Date now = new Date();


            try{
                Date t = ft.parse(airDate);
                // minutes until airing, with the air time shifted back two hours
                timetoshow = (int) (((((t.getTime()-7200000) - now.getTime()) / (60 * 1000))));
                Log.v("tts",Integer.toString(timetoshow));

                // The extra test on the seconds remainder narrows the 30-minute match to a single
                // second, so at one tick per second the notification fires about once. Example:
                // shifted air time 18:00:00 and now 17:29:59 give 1801000 ms, which is 30 minutes
                // with 1 second left over.
                if(timetoshow==30 && (int) Math.abs((((t.getTime()-7200000) - now.getTime()) / (1000)) % 60)==1){
                    // notify 30 minutes before airing
                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(mContext);

                    mBuilder.setSmallIcon(R.drawable.tvshowcountdownsmaller);
                    mBuilder.setContentTitle("This Show is Airing In 30 Minutes!: "+this.title.getText().toString());
                    mBuilder.setContentText("This Show is Airing In 30 Minutes!: "+this.title.getText().toString());

                    NotificationManager mnot = (NotificationManager) mContext.getSystemService(mContext.NOTIFICATION_SERVICE);
                    // Every notification uses ID 0, so a newer one replaces whatever this adapter
                    // showed before.
                    mnot.notify(0,mBuilder.build());
                }
                if(timetoshow==0 && (int) Math.abs((((t.getTime()-7200000) - now.getTime()) / (1000)) % 60)==1){
                    // notify when the show starts airing
                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(mContext);

                    mBuilder.setSmallIcon(R.drawable.tvshowcountdownsmaller);
                    mBuilder.setContentTitle("This Show is Airing Right Now!: "+this.title.getText().toString());
                    mBuilder.setContentText("This Show is Airing Right Now!: "+this.title.getText().toString());

                    NotificationManager mnot = (NotificationManager) mContext.getSystemService(mContext.NOTIFICATION_SERVICE);
                    mnot.notify(0,mBuilder.build());
                }


                // Every value is an absolute magnitude, so past and future look alike; only
                // timeleft shows the sign. years is whole days divided by 365. months divides by
                // 2628000000 ms, which is 365/12 days, and wraps at 12.
                years = Integer.toString(Math.abs((timetoshow/(60*24))/365));
                months = Integer.toString((int) Math.abs((((t.getTime()-7200000) - now.getTime()) / 2628000000L) % 12));
                days = Integer.toString(Math.abs(timetoshow/(60*24)));
                // Example for a show 400 days away: years 1, months 13 % 12 = 1, moddeddays 400 %
                // 365 = 35.
                moddeddays = Integer.toString((int) Math.abs((((t.getTime()-7200000) - now.getTime()) / (24 * 60 * 60 * 1000)) % 365));
                seconds = Integer.toString((int) Math.abs((((t.getTime()-7200000) - now.getTime()) / (1000)) % 60));
                hours = Integer.toString(Math.abs(timetoshow/60));
                moddedhours = Integer.toString((int) Math.abs((((t.getTime()-7200000) - now.getTime()) / (60 * 60 * 1000)) % 24));
                minutes = Integer.toString((int) Math.abs((((t.getTime()-7200000) - now.getTime()) / (60 * 1000)) % 60));
            }
            catch(ParseException e){}

            // A holder may have shown another range before, for another show or an earlier tick, so
            // each range starts from the layout's own labels and sizes.
            this.h.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            this.time2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            this.time3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            this.h.setText("h");
            this.m.setText("m");
            this.s.setText("s");
            // Beyond 525000 minutes (about 364.6 days) the row shows years, months and days.
            // Between 7200 minutes (5 days) and 525000 it shows days, hours and minutes. Otherwise
            // it shows total hours, minutes and seconds. Exactly 525000 or 7200 falls to the last
            // branch. If parsing failed, timetoshow is 0 and the strings are empty, so the last
            // branch shows blank numbers.
            if(Math.abs(timetoshow)>525000){
                this.time1.setText(years);


                // Widens h in pixels to fit the longer "years" label. The reset at the top of the
                // method undoes this on the next tick.
                this.h.setLayoutParams(new LinearLayout.LayoutParams(150, 50));
                this.h.setText("years");
                this.time2.setText(months);
                this.time2.setLayoutParams(new LinearLayout.LayoutParams(50, 120));
                this.m.setText("m");
                this.time3.setLayoutParams(new LinearLayout.LayoutParams(160, 600));
                this.time3.setText(moddeddays);
                this.s.setText("d");
                if(timetoshow<0) {
                    timeleft.setText("Since an episode came out");
                }

                else{
                    timeleft.setText("Until we get to see this episode!");
                }



            }
            else if(Math.abs(timetoshow)> 60*120 && Math.abs(timetoshow)<525000){

                this.time1.setText(days);
                this.h.setText("d");
                this.time2.setText(moddedhours);
                this.m.setText("h");
                this.time3.setText(minutes);
                this.s.setText("m");
                if(timetoshow<0) {
                    timeleft.setText("Since an episode came out");
                }
                else{
                    timeleft.setText("Until we get to see this episode!");
                }

            }
            else {
                // hours is total hours, not wrapped at 24. Three days out, for example, shows 72
                // here.
                this.time1.setText(hours);
                this.time2.setText(minutes);
                this.time3.setText(seconds);
                if(timetoshow<0) {
                    timeleft.setText("Since a new episode came out");
                }
                else{
                    timeleft.setText("Until we get to see this episode!");
                }
            }


        }


        public void setListeners() {

            // Only the icon for the current mode gets a listener; the other icon may not exist in
            // this layout.
            if(!countdownMode)
                this.addTV.setOnClickListener(this);
            else
                this.deleteTV.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Saved IDs live as one comma-joined string under "listdisplay". Add and delete both
            // parse and rewrite that whole string.
            SharedPreferences imdblist = mContext.getSharedPreferences("imdblist", Context.MODE_PRIVATE);
            SharedPreferences.Editor editthis = imdblist.edit();

            Log.v("inside delete click", Integer.toString(view.getId()));

            switch (view.getId()) {
                case R.id.img_row_add:
                    // The show's ID is compared with the literal text "null".
                    if(this.current.getId().equals("null")){
                        Toast.makeText(mContext,"This show doesn't have an ID. Not adding.",Toast.LENGTH_SHORT).show();
                        break;
                    }
                    Log.v("title",this.title.getText().toString());
                    if(imdblist.contains("listdisplay")){
                        String[] tempresults = imdblist.getString("listdisplay", "").split(",");// split the stored IDs

                        for(int j = 0; j <= tempresults.length - 1; j++){
                            // Compares whole IDs, so an ID that is only a prefix of a stored one
                            // is not taken for a duplicate.
                            if(tempresults[j].equals(current.getId())){
                                Toast.makeText(mContext,"We don't want to add duplicates, trust me",Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                        Log.v("currentID", current.getId());
                        String appendto = imdblist.getString("listdisplay", "");
                        // The comma goes before the new ID, so "a" becomes "a,b" and no trailing
                        // comma is stored.
                        appendto += ","+current.getId();

                        editthis.putString("listdisplay",appendto);
                        editthis.commit();
                        Log.v("view",view.toString());
                        Log.v("listdisplay",imdblist.getString("listdisplay",""));

                        Toast.makeText(mContext,"Successfully added: "+this.current.getId(),Toast.LENGTH_SHORT).show();
                    }

                    else {
                        editthis.putString("listdisplay",this.current.getId());
                        editthis.commit();
                        Log.v("listdisplay",imdblist.getString("listdisplay",""));

                        Toast.makeText(mContext,"Successfully added: "+this.current.getId(),Toast.LENGTH_SHORT).show();
                    }


                    break;
                case R.id.img_row_deleteit:
                    String searchID = this.current.getId();
                    String[] results = imdblist.getString("listdisplay", "").split(",");// split the stored IDs
                    String buildnewstring = "";
                    // Keeps every entry that differs from this ID, each followed by a comma. For
                    // example, "a,b,c" with b deleted becomes "a,c,", then "a,c" after the trim
                    // below.
                    for(int k = 0; k<=results.length-1; k++){// rebuild the list without this ID
                        Log.v("equal?",Boolean.toString(results[k]==searchID));

                        if(!results[k].equals(searchID)) {


                            buildnewstring+=results[k]+",";
                        }
                    }
                    // Empty means this ID was the only entry. The key is removed so that the add
                    // branch's contains() check starts a fresh list.
                    if(buildnewstring.isEmpty()){
                        editthis.remove("listdisplay");
                        editthis.commit();
                        Toast.makeText(mContext,"Successfully deleted: "+this.title.getText().toString(),Toast.LENGTH_SHORT).show();
                        // Removes the row at the position stored at the last bind; removeItem
                        // notifies RecyclerView of the change.
                        removeItem(position);

                        return;
                    }
                    if(buildnewstring.charAt(buildnewstring.length()-1)==','){
                        buildnewstring = buildnewstring.substring(0,buildnewstring.length()-1);///lop off the last comma;
                    }
                    Log.v("Were putting string",buildnewstring);
                    editthis.putString("listdisplay",buildnewstring);///and put it back into storage
                    editthis.commit();
                    Toast.makeText(mContext,"Successfully deleted: "+this.title.getText().toString(),Toast.LENGTH_SHORT).show();
                    removeItem(position);

                    break;
            }

        }
    }

    private static final String TAG = RecyclerAdapter.class.getSimpleName();
}
