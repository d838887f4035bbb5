/*
 * RecyclerView adapter that lists one collapsible row per PluginTrack, each row hosting that
 * track's PluginListView. Every PluginTrack builds its PluginListView from the adapter's context
 * and its track id, so tracks come from createTrack on an adapter instance. On bind a row moves
 * the track's view into its own holder, first detaching it from any previous parent, and does this
 * once per holder. The track id is both the stable item id and the view type, so a holder only
 * ever serves rows of one track.
 */
package com.velnorel.audioelementsdemo;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.velnorel.audioelementsdemo.plugin.PluginListView;

import java.util.ArrayList;
import java.util.List;

public class PluginAdapter extends RecyclerView.Adapter<PluginAdapter.PluginViewHolder> {

    private ArrayList<PluginTrack> tracks = new ArrayList<>();
    /**
     * Read by PluginTrack to construct its PluginListView.
     */
    private Context context;

    public PluginAdapter(Context context, ArrayList<PluginTrack> tracks) {
        this.context = context;
        this.tracks = tracks;
        setHasStableIds(true);
    }

    public class PluginViewHolder extends RecyclerView.ViewHolder {

        private TextView nameView;
        private FrameLayout pluginHolder;
        private PluginListView plugin;
        /**
         * Per-holder toggle that starts collapsed; each click flips it and swaps the arrow icon to
         * match.
         */
        boolean expanded = false;
        private boolean attached = false;
        private Context context;


        public PluginViewHolder(View v) {
            super(v);
            context = v.getContext();
            nameView = v.findViewById(R.id.plugin_track_name);
            pluginHolder = v.findViewById(R.id.plugin_holder_parent);

            Button showButton = v.findViewById(R.id.plugin_show_btn);
            // Both icons are loaded once per holder and reused by every click.
            Drawable iconDown = ContextCompat.getDrawable(context, android.R.drawable.arrow_down_float);
            Drawable iconUp = ContextCompat.getDrawable(context, android.R.drawable.arrow_up_float);

            showButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    expanded = !expanded;

                    if (expanded) {
                        pluginHolder.setVisibility(View.VISIBLE);
                        showButton.setCompoundDrawablesWithIntrinsicBounds(iconUp, null, null, null);
                    } else {
                        pluginHolder.setVisibility(View.GONE);
                        showButton.setCompoundDrawablesWithIntrinsicBounds(iconDown, null, null, null);
                    }
                }
            });

        }

        public void bind(PluginTrack track) {
            nameView.setText(track.name);

            plugin = track.plugin;

            // attach the plugin view if not attached
            if (!attached) {

                // check if plugin is attached to another parent
                if(plugin.getParent() != null) {
                    ((ViewGroup) plugin.getParent()).removeView(plugin);
                }

                // A View can have only one parent, so it is detached from any earlier parent above
                // before being added here to fill the holder.
                pluginHolder.addView(plugin, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                ));
                // The flag stops later binds of this holder from adding the view again; this
                // relies on the holder always being rebound to the same track, which the per-track
                // view type gives.
                attached = true;
            }
        }


    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    @Override
    public long getItemId(int position) {
        return tracks.get(position).trackId;
    }

    @Override
    public int getItemViewType(int position) {
        // Keeps RecyclerView from handing one track's holder, with its attached plugin view, to
        // another track.
        return tracks.get(position).trackId;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public PluginTrack createTrack(int trackId, String name, PluginListener listener, float volume) {
        return new PluginTrack(trackId, name, listener, volume);
    }

    @Override
    public void onBindViewHolder(PluginViewHolder holder, int position) {
        PluginTrack track = tracks.get(position);

        holder.bind(track);
    }

    @NonNull
    @Override
    public PluginViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.plugin_element, parent, false);
        return new PluginViewHolder(view);
    }

    public class PluginTrack {
        String name = "Track";
        int trackId;

        PluginListView plugin;

        public PluginTrack(int trackId, String name, PluginListener listener, float volume) {
            this.name = name;
            this.trackId = trackId;

            // Each track owns one PluginListView for its whole life; release frees its slots and
            // the save methods pass straight through to it.
            plugin = new PluginListView(context, trackId);
        }
        public void release() {
            plugin.releaseSlots();
        }
        public List<PluginListView.PluginState> getSaveParams() {
            return plugin.getPluginSaveParam();
        }

        public void setSaveParams(ArrayList<PluginListView.PluginState> savedParams) {
            plugin.setPluginSaveParam(savedParams);
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    public interface PluginListener {
    }
}
