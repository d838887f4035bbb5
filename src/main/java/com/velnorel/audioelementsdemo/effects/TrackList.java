/*
 * Connects a RecyclerView of track names to the EffectScrollView host. TrackList and its inner
 * adapter share the tracks list. The adapter inserts, removes and renames entries and rebinds
 * rows, while TrackList selects entries and passes the chosen track to host.switchTrack. Adding,
 * clicking, selecting and removing each end by handing a track to the host.
 */
package com.velnorel.audioelementsdemo.effects;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnorel.audioelementsdemo.EffectScrollView;
import com.velnorel.audioelementsdemo.R;

import java.util.ArrayList;

/**
 * Keeps the track rows in a vertical RecyclerView and tells the host which track is current. A
 * track's selected flag marks the current one: after an insert, a click or a refresh exactly one id
 * carries it, and bound rows show it in blue.
 */
public class TrackList {
    private Context context;
    private TrackAdapter adapter;
    /**
     * Backs the adapter directly, so an index here is the row position in the RecyclerView.
     */
    public ArrayList<EffectScrollView.TrackState> tracks;
    private EffectScrollView host;

    public TrackList(EffectScrollView host, RecyclerView view) {
        tracks = new ArrayList<EffectScrollView.TrackState>();
        context = view.getContext();
        this.host = host;
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        view.setLayoutManager(layoutManager);

        this.adapter = new TrackAdapter();
        view.setAdapter(adapter);
    }

    /**
     * The track is loaded from the host's effect views before it is inserted as the selected row
     * and handed to the host.
     */
    public void addTrack(int trackId, String label) {
        EffectScrollView.TrackState track = new EffectScrollView.TrackState(label, trackId);
        track.loadEffects(host.effectViews);
        adapter.insertTrack(track);
        dispatchTrack(track);

    }

    /**
     * Linear scan that returns the first track with this id, or null when none has it.
     */
    public EffectScrollView.TrackState findTrack(int trackId) {
        for (EffectScrollView.TrackState cur : tracks) {
            if (cur.trackId == trackId)
                return cur;
        }
        return null;
    }

    /**
     * Needs at least one track, since an empty list makes the index -1.
     */
    public void refreshSelection() {
        // The last track in the list becomes the selected one
        EffectScrollView.TrackState last = tracks.get(tracks.size() - 1);
        for (EffectScrollView.TrackState cur : tracks) {
            if (last.trackId == cur.trackId)
                cur.selected = true;
            else
                cur.selected = false;
            // Only the track matching the last id is handed to the host.
            if (cur.selected)
                dispatchTrack(cur);
        }
    }

    public void removeTrack(int trackId) {
        adapter.removeTrack(trackId);
    }

    /**
     * trackId must be listed, because findTrack returns null otherwise. That track becomes the
     * only selected one, the rows are rebound and the host is switched to it.
     */
    public void selectTrack(int trackId) {
        EffectScrollView.TrackState track = findTrack(trackId);
        // Unlike a row click, selecting from code reloads the track from the host's effect views
        // first.
        track.loadEffects(host.effectViews);
        for (EffectScrollView.TrackState cur : tracks)
            cur.selected = cur.trackId == trackId;
        adapter.notifyDataSetChanged();
        dispatchTrack(track);
    }

    public void dispatchTrack(EffectScrollView.TrackState track) {
        host.switchTrack(track);
    }

    public void renameTrack(int trackId, String label) {
        adapter.renameTrack(trackId, label);
    }

    public class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public class TrackHolder extends RecyclerView.ViewHolder {
            TextView label;
            EffectScrollView.TrackState track;

            public TrackHolder(View itemView) {
                super(itemView);
                label = itemView.findViewById(R.id.track_textview_id);
                // The handler reads track at click time, and onBindViewHolder sets it, so a
                // recycled holder acts on whichever row it currently shows.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        for (EffectScrollView.TrackState cur : tracks) {
                            cur.selected = track.trackId == cur.trackId;
                        }
                        // Rebinds every row so the blue highlight moves to the clicked track; the
                        // track is not reloaded from the effect views here.
                        TrackAdapter.this.notifyDataSetChanged();
                        dispatchTrack(track);
                    }
                });
            }
        }


        @Override
        public int getItemCount() {

            return tracks.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            TrackHolder trackHolder = (TrackHolder) holder;
            EffectScrollView.TrackState track = tracks.get(i);
            // The holder remembers its track for the click handler.
            trackHolder.track = track;
            trackHolder.label.setText(track.name);
            // The selected row gets the blue color and every other row gets the compressor_bg
            // drawable.
            if (track.selected)
                trackHolder.label.setBackgroundColor(context.getResources().getColor(R.color.blue));
            else
                trackHolder.label.setBackground(context.getResources().getDrawable(R.drawable.compressor_bg));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            // Inflate the custom layout
            View buttonView = inflater.inflate(R.layout.effect_track_buttonlist, viewGroup, false);

            // Return a new holder instance
            return new TrackHolder(buttonView);
        }


        /**
         * Appends the track and makes it the only selected one; addTrack then dispatches it to the
         * host.
         */
        public void insertTrack(EffectScrollView.TrackState track) {
            tracks.add(track);
            for (EffectScrollView.TrackState cur : tracks) {
                cur.selected = track.trackId == cur.trackId;
            }
            notifyDataSetChanged();
        }

        public void removeTrack(int trackId) {
            // Removing inside the for-each works only because the loop breaks at once, before the
            // iterator advances again. Only the first track with the id is removed.
            for (EffectScrollView.TrackState cur : tracks) {
                if (cur.trackId == trackId) {
                    tracks.remove(cur);
                    break;
                }
            }
            // After a removal the last track in the list becomes selected and goes to the host,
            // whether or not the removed track was the selected one.
            refreshSelection();
            this.notifyDataSetChanged();
        }

        public void renameTrack(int trackId, String label) {
            // Only the first track with this id is renamed; then every row is rebound to show the
            // new label.
            for (EffectScrollView.TrackState cur : tracks) {
                if (cur.trackId == trackId) {
                    cur.name = label;
                    break;
                }
            }
            this.notifyDataSetChanged();
        }
    }
}
