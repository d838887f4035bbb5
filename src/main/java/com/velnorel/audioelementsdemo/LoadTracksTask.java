/*
 * Loads each saved track into the home screen's track list, then marks loading finished, closes
 * the progress dialog and resets the mixer on the UI thread. Each track opens the first subtrack's
 * file, or a fixed default path when it has none, and its callback then adds the subtracks as
 * clips and applies the saved effects.
 */
package com.velnorel.audioelementsdemo;

import android.app.ProgressDialog;

class LoadTracksTask implements Runnable {
    final ProjectManager project;
    final ProjectManager.ProjectData[] trackData;
    final AEHome home;
    /**
     * The caller's one-element array, so the caller sees element 0 set to true here.
     */
    final boolean[] done;
    final ProgressDialog dialog;


    LoadTracksTask(ProjectManager project, ProjectManager.ProjectData[] trackData, AEHome home, boolean[] loadingFinished, ProgressDialog progressDialog) {
        this.project = project;
        this.trackData = trackData;
        this.home = home;
        this.done = loadingFinished;
        this.dialog = progressDialog;
    }

    @Override
    public void run() {
        //iterate over all tracks
        for (int i = 0; i < trackData.length; i++) {
            String songName = "AUD-002Un.aete";
            // The first subtrack's file becomes the track's initial file, yet the callback below
            // still adds every subtrack, the first included, as a clip.
            if(trackData[i].subTrackList.size() > 0){//contains subTracks
                songName = trackData[i].subTrackList.get(0).songPath;
            }

            // Copied to a final local so the anonymous callback can read this iteration's index.
            final int index = i;

            home.tracks.addTrackFromFile(songName, true, trackData[i],new Tracks.FileLoadCallback() {
                @Override
                public void onLoaded(String path, int trackID) {

                    //add subtrack files with their pieces
                    for (ProjectManager.SubTrackData subTrack : trackData[index].subTrackList) {
                        home.tracks.addClipToTrack(subTrack.songPath, trackID, subTrack.pieces);
                    }
                    //apply effects
                    project.applyEffects(trackID,trackData[index]);
                }
            });
        }

        done[0] = true;
        dialog.dismiss();
        // resetMixer is posted through runOnUiThread instead of being called directly here.
        home.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                home.resetMixer();
            }
        });
    }

}
