package com.velnorel.audioelementsdemo;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnorel.audioelementsdemo.plugin.PluginListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Holds the tracks shown in a horizontal RecyclerView. The master and live tracks are always
 * created first, with fixed ids, and the other methods treat those two ids specially.
 */
public class TrackListController {
    ArrayList<PluginAdapter.PluginTrack> trackItems = new ArrayList<>();
    private PluginAdapter adapter;
    private RecyclerView recyclerView;
    PluginAdapter.PluginListener itemListener = new PluginAdapter.PluginListener() {
    };

    public TrackListController(Tracks tracks) {
        // tracks.appContext must be an AppCompatActivity whose layout contains plugin_lay,
        // otherwise the cast or setAdapter fails.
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
        File file = new File(filePath + ".aete");
        if (file.exists()) return filePath + ".aete";
        return filePath + ".aet";
    }

    /**
     * Linear search that returns the first track with this id, or null if none has it.
     */
    public PluginAdapter.PluginTrack findItemById(int i) {
        for (PluginAdapter.PluginTrack rvPlugItem : trackItems) {
            if (rvPlugItem.trackId == i) {
                return rvPlugItem;
            }
        }
        return null;
    }

    public void addItem(int i, String str, ProjectManager.ProjectData projectData) {
        // Added tracks pass 0 where the two default tracks pass 100. Saved plugin state is applied
        // only when both projectData and its plugins list are non-null.
        PluginAdapter.PluginTrack createTrack = adapter.createTrack(i, str, itemListener, 0);
        trackItems.add(createTrack);
        if (projectData != null) {
            ArrayList<PluginListView.PluginState> arrayList = projectData.plugins;
            if (arrayList != null) {
                createTrack.setSaveParams(arrayList);
            }
        }
        adapter.notifyDataSetChanged();
    }

    public void removeItem(int i) {
        int i2 = 0;
        // The index is counted alongside the iterator so the match can be removed by position. The
        // break right after the removal keeps the iterator from advancing over a modified list.
        Iterator<PluginAdapter.PluginTrack> it = trackItems.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            if (it.next().trackId == i) {
                trackItems.remove(i2);
                break;
            }
            i2++;
        }
        adapter.notifyDataSetChanged();
    }

    public void removeNonDefaultItems() {
        int size = trackItems.size();
        if (size > 0) {
            // Walks backwards so that removing an element never shifts the ones not yet visited.
            for (int i = size - 1; i >= 0; i--) {
                PluginAdapter.PluginTrack rvPlugItem = trackItems.get(i);
                int i2 = rvPlugItem.trackId;
                // The master track is reset, the live track stays, all others are removed
                if (i2 == 9867566) {
                    rvPlugItem.release();
                }
                else if (i2 == 9867567) {
                    adapter.notifyDataSetChanged();
                }
                else {
                    trackItems.remove(rvPlugItem);
                }
            }
        }
    }

    public void updateItemData(int i, ProjectManager.ProjectData projectData) {
        PluginAdapter.PluginTrack findItemById = findItemById(i);
        // Does nothing if no track has the id, or if projectData or its plugins list is null.
        if (findItemById == null || projectData == null) return;
        ArrayList<PluginListView.PluginState> arrayList = projectData.plugins;
        if (arrayList != null) {
            findItemById.setSaveParams(arrayList);
        }
    }

    public void renameItem(int i, String str) {
        PluginAdapter.PluginTrack rvPlugItem;
        Iterator<PluginAdapter.PluginTrack> it = trackItems.iterator();
        while (true) {
            if (it.hasNext()) {
                rvPlugItem = it.next();
                if (rvPlugItem.trackId == i) {
                    break;
                }
            }
            else {
                rvPlugItem = null;
                break;
            }
        }
        // Only the first matching track is renamed, but adapter.notifyDataSetChanged() runs even when none matched.
        if (rvPlugItem != null) {
            rvPlugItem.setName(str);
        }
        adapter.notifyDataSetChanged();
    }
}
