/*
 * Keeps the list of track items shown in a horizontal RecyclerView and keeps the adapter in step
 * as tracks are added, removed, renamed or given saved plugin states. Two fixed tracks, Master and
 * Live, are created first, and removeNonDefaultItems keeps only those two. Items are matched by
 * trackId, and lookups, removals and renames act on the first match in list order.
 */
package com.velnorel.audioelementsdemo;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnorel.audioelementsdemo.plugin.PluginListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class TrackListController {
    ArrayList<PluginAdapter.PluginTrack> trackItems = new ArrayList<>();
    private PluginAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Its body is empty. The same instance is passed to every track the adapter creates.
     */
    PluginAdapter.PluginListener itemListener = new PluginAdapter.PluginListener() {
    };

    public TrackListController(Tracks tracks) {
        // tracks.appContext must be an AppCompatActivity whose layout contains plugin_lay, or the
        // cast or the adapter setup fails.
        recyclerView = ((AppCompatActivity) tracks.appContext).findViewById(R.id.plugin_lay);
        adapter = new PluginAdapter(tracks.appContext, trackItems);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(tracks.appContext, RecyclerView.HORIZONTAL, false));
        // Fixed ids of the master and live tracks
        trackItems.add(adapter.createTrack(9867566, "Master", itemListener, 100));
        trackItems.add(adapter.createTrack(9867567, "Live", itemListener, 100));
        adapter.notifyDataSetChanged();
    }

    // Prefers the ".aete" file when it exists, otherwise ".aet"
    static String resolveTrackPath(String filePath) {
        // For example, /a/b yields /a/b.aete if that file exists and /a/b.aet otherwise, without
        // checking that the .aet file exists.
        File file = new File(filePath + ".aete");
        if (file.exists()) return filePath + ".aete";
        return filePath + ".aet";
    }

    public PluginAdapter.PluginTrack findItemById(int trackId) {
        for (PluginAdapter.PluginTrack item : trackItems) {
            if (item.trackId == trackId) {
                return item;
            }
        }
        return null;
    }

    /**
     * Ids are not checked for duplicates, so a second track with the same id is appended, and
     * lookups by id still find only the earlier one.
     */
    public void addItem(int trackId, String name, ProjectManager.ProjectData projectData) {
        PluginAdapter.PluginTrack item = adapter.createTrack(trackId, name, itemListener, 0);
        trackItems.add(item);
        if (projectData != null) {
            ArrayList<PluginListView.PluginState> plugins = projectData.plugins;
            if (plugins != null) {
                // Saved plugin states are applied only when both projectData and its plugin list
                // are non-null.
                item.setSaveParams(plugins);
            }
        }
        adapter.notifyDataSetChanged();
    }

    public void removeItem(int trackId) {
        int index = 0;
        Iterator<PluginAdapter.PluginTrack> it = trackItems.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            if (it.next().trackId == trackId) {
                // The loop breaks right after removing by index, so the iterator is never advanced
                // once the list has changed.
                trackItems.remove(index);
                break;
            }
            index++;
        }
        adapter.notifyDataSetChanged();
    }

    public void removeNonDefaultItems() {
        int size = trackItems.size();
        if (size > 0) {
            // Walking from the end keeps the indexes of unvisited items stable as others are
            // removed. For example, [Master, Live, 5, 7] removes 7 and then 5, notifies for Live,
            // then releases Master, leaving [Master, Live].
            for (int i = size - 1; i >= 0; i--) {
                PluginAdapter.PluginTrack item = trackItems.get(i);
                int trackId = item.trackId;
                // The master track is reset, the live track stays, all others are removed
                if (trackId == 9867566) {
                    item.release();
                }
                else if (trackId == 9867567) {
                    adapter.notifyDataSetChanged();
                }
                else {
                    trackItems.remove(item);
                }
            }
        }
    }

    public void updateItemData(int trackId, ProjectManager.ProjectData projectData) {
        PluginAdapter.PluginTrack item = findItemById(trackId);
        // Unknown ids and null data are ignored.
        if (item == null || projectData == null) return;
        ArrayList<PluginListView.PluginState> plugins = projectData.plugins;
        if (plugins != null) {
            item.setSaveParams(plugins);
        }
    }

    public void renameItem(int trackId, String name) {
        PluginAdapter.PluginTrack item;
        Iterator<PluginAdapter.PluginTrack> it = trackItems.iterator();
        while (true) {
            if (it.hasNext()) {
                item = it.next();
                if (item.trackId == trackId) {
                    break;
                }
            }
            else {
                item = null;
                break;
            }
        }
        // Only the first matching track is renamed, but adapter.notifyDataSetChanged() runs even when none matched.
        if (item != null) {
            item.setName(name);
        }
        adapter.notifyDataSetChanged();
    }
}
