/*
 * Shows the stored media rows as a list and refreshes it while conversions run, by listening for
 * ConversionService.BROADCAST_CONVERTING. onResume rebuilds the list from the database and
 * registers the receiver, and onPause unregisters it, so the receiver only acts while the fragment
 * is resumed. On each broadcast the receiver either swaps fresh data into the existing adapter or,
 * if there is no adapter yet, rebuilds the list. A pending position in the shared
 * ConversionPosition is scrolled to once and then cleared.
 */
package grant.flv.to.mp4.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import grant.flv.to.mp4.R;
import grant.flv.to.mp4.adapter.ConversionsAdapter;
import grant.flv.to.mp4.cache.ConversionPosition;
import grant.flv.to.mp4.cache.HomeActivityContext;
import grant.flv.to.mp4.db.MediaDB;
import grant.flv.to.mp4.model.Media;
import grant.flv.to.mp4.service.ConversionService;
import grant.flv.to.mp4.utility.Utility;

import java.util.ArrayList;

public class ConversionsFragment extends Fragment {

    View view;
    Typeface typeface;

    MediaDB db = null;
    ArrayList<Media> medias = null;

    private RecyclerView recyclerView = null;
    boolean reloadConversion = true;

    /**
     * Refreshes the list on each conversion broadcast; the database is read on every broadcast.
     */
    private BroadcastReceiver converter_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(ConversionService.BROADCAST_CONVERTING)){

                if (recyclerView != null){

                    if (recyclerView.getAdapter() != null && db != null) {

                        ConversionsAdapter adapter = (ConversionsAdapter)recyclerView.getAdapter();

                        if (adapter != null) {

                            int total = Utility.reverseMedia(db.getMedias()).size();
                            int last = adapter.getItemCount() - 1;

                            Log.d("fire", last + "   -   " + total);
                            // The compare is against the last index, not the item count: with 3
                            // items last is 2, so 3 rows in the database still triggers a refresh,
                            // and only fewer rows than items skips it.
                            if (total > last) {
                                adapter.setMedias(Utility.reverseMedia(db.getMedias()));
                                adapter.notifyDataSetChanged();
                                view.findViewById(R.id.no_media_prompt).setVisibility(View.GONE);
                            }

                        }

                    } else {
                        // With no adapter yet, the list is built from scratch instead.
                        reloadConversions();
                        Log.d("fire", "reloadConversions()");
                    }

                }

            }

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_conversions, container, false);

        db = new MediaDB(HomeActivityContext.instance().activity);

        typeface =  Typeface.createFromAsset(HomeActivityContext.instance().activity.getAssets(), "fonts/font.ttf");

        recyclerView = (RecyclerView) view.findViewById(R.id.rv);

        recyclerView.setLayoutManager(new LinearLayoutManager(HomeActivityContext.instance().activity));

        recyclerView.setHasFixedSize(true);

        return view;
    }

    /**
     * Reads all rows, orders them through Utility.reverseMedia, replaces the adapter and shows the
     * empty prompt only when there are no rows.
     */
    public void reloadConversions(){

        medias = db.getMedias();

        ArrayList<Media> reversed_medias = Utility.reverseMedia(medias);

        recyclerView.setAdapter(new ConversionsAdapter(ConversionsFragment.this, reversed_medias));

        ((TextView)view.findViewById(R.id.no_media_prompt)).setTypeface(typeface);

        if (reversed_medias.size() >= 1)
            view.findViewById(R.id.no_media_prompt).setVisibility(View.GONE);
        else
            view.findViewById(R.id.no_media_prompt).setVisibility(View.VISIBLE);

        if (ConversionPosition.instance().position != -1){

            // If no row's MEDIA_ID matches, position stays 0, and the call below scrolls to
            // position -1.
            int position = 0;

            for (int i = 0; i < reversed_medias.size(); i++) {

                Media media = reversed_medias.get(i);

                if (media.MEDIA_ID == ConversionPosition.instance().position){
                    position = i;
                    break;
                }

            }

            // Example: a match at index 5 scrolls to index 4, one row above the target.
            recyclerView.getLayoutManager().scrollToPosition(position - 1);

            // Clearing to -1 makes the scroll happen only once per requested position.
            ConversionPosition.instance().position = -1;

        }

    }

    public void refresh(){

        reloadConversions();

    }

    @Override
    public void onPause() {

        super.onPause();

        reloadConversion = true;
        // Unregistering here pairs with the registration in onResume, so the receiver is never
        // left registered while paused.
        HomeActivityContext.instance().activity.unregisterReceiver(converter_receiver);

    }

    @Override
    public void onResume() {

        super.onResume();

        reloadConversion = true;
        reloadConversions();

        // Registered after the list is built, so the first broadcast finds an adapter in place.
        HomeActivityContext.instance().activity.registerReceiver(converter_receiver, new IntentFilter(ConversionService.BROADCAST_CONVERTING));

    }

}
