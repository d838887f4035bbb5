/*
 * Saves, lists, loads and deletes projects stored as XML files, and wires the project panel's
 * buttons and list. saveProject builds the whole document in memory through the write helpers
 * (project info, metronome, master, then one element per track) and then writes it to disk.
 * loadProject parses a file with DOM and fills one ProjectData for the master and one per track
 * through the read helpers. It passes them to applyLoadedProject, which resets the open project
 * and starts LoadTracksTask on a worker thread. Most readers pick elements and attributes by
 * position rather than by name, so each writer's output order and its reader must change together.
 * The constructor must run before the static folder paths are read, and setProjectListener must be
 * called before any button, load or delete path reaches the listener.
 */
package com.velnorel.audioelementsdemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.util.Xml;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

import com.velnorel.audioelementsdemo.EffectScrollView.ParamState;
import com.velnorel.audioelementsdemo.UI.FileExplorerDialog;
import com.velnorel.audioelementsdemo.UI.TrackEffectsPanel;
import com.velnorel.audioelementsdemo.UI.TrackWaveView;
import com.velnorel.audioelementsdemo.effects.CompressorView;
import com.velnorel.audioelementsdemo.effects.EchoView;
import com.velnorel.audioelementsdemo.plugin.PluginListView;

import org.apache.commons.io.FilenameUtils;

/**
 * Nearly every method casts activity to AEHome, so the activity passed in must be one, or a
 * ClassCastException follows on first use. The instance owns the panel views found in initialize
 * and the current project name that save, save-as, delete and the temp save all read.
 */
public class ProjectManager {

    /**
     * The folder handed to the engine for its own files; set by the constructor.
     */
    public static String instanceName;


    /**
     * These static folder paths are shared by all instances and stay null until the first
     * ProjectManager has been constructed. recordedDir and clipsDir lie inside samplesDir, while
     * the separate projectsDir below holds per-project media.
     */
    public static String samplesDir;
    public static String recordedDir;
    public static String clipsDir;
    /**
     * Each saved project may own a subfolder here named exactly like the project. Save-as copies
     * media into it, and long-press delete removes it when its box is checked.
     */
    static String projectsDir;
    /**
     * It serves twice: as the suffix appended to saved file names, and as the regex that
     * refreshProjectList passes to String.matches, where its leading dot matches any character.
     */
    final private String projectExtension = ".ae";
    private boolean isLoading = false;
    /**
     * Pattern used only on files found in the Projects subfolder, which are then moved up into
     * AEHome.projectDir. It is the same text as projectExtension.
     */
    final private String legacyExtension = ".ae";
    private ProjectListener projectListener;
    private TextView emptyListText;
    /**
     * updateProgressMakePCM reads this field and skips the update while it is null.
     * applyLoadedProject shows its own local dialog instead of setting this one.
     */
    private ProgressAlertDialog progressDialog;
    private Button newProjectButton, loadButton, saveAsButton, exportButton;
    private Button fileActionsButton;
    private ListView projectListView;
    private Context context;
    /**
     * An empty name means no named project is open: saveProjectToTemp then falls back to
     * temp_project.tmp, and the save dialog opens with a blank field. It is set by Save, restored
     * from ProjectMain on load, and cleared by New and by deleting the open project.
     */
    private String currentProjectName = "";
    private Activity activity;

    /**
     * Construction has side effects: it finds the panel views, attaches their listeners, creates
     * the media folders and fills the project list, so the activity's layout must already be set
     * when this runs.
     */
    public ProjectManager(Activity activity) {
        this.activity = activity;
        context = activity;
        initialize();

    }

    /**
     * Writes one EffectsCategory element holding the five effects for a track id or the master id.
     */
    private void writeEffectsCategory(XmlSerializer serializer, int trackId) throws IOException {
        serializer.startTag(null, "EffectsCategory");

        // A null result here is the only way an empty EffectsCategory is produced. For a non-null
        // state, each of the five ids must map to a params array, or indexing it below throws
        // NullPointerException, which saveProject does not catch.
        EffectScrollView.TrackState effectState = ((AEHome) activity).mixer.findTrack(trackId);

        // When no state exists for this id, an empty EffectsCategory is still written. It keeps
        // child position 0 so the reader's indices stay aligned.
        if (effectState == null) {
            serializer.endTag(null, "EffectsCategory");
            return;
        }

        // Ids 1235 to 1239 key both params and states. Each value is written as its 0..100
        // position, which applyEffects reads back. The arrays must hold at least 3, 5, 8, 4
        // and 3 entries, or indexing throws ArrayIndexOutOfBoundsException.
        ParamState[] equalizer = effectState.paramsByEffect.get(1235);
        serializer.startTag(null, "EQUALIZER");
        // Inside each effect element the state attribute comes first and parameters follow in
        // array order. The reader depends on these positions, not on attribute names.
        serializer.attribute("", "equalizerState", String.valueOf(effectState.statesByEffect.get(1235)));
        // Equalizer positions become eqValues entries 1 to 3 on load and are set back as
        // parameters 0 to 2 of id 1235. The state attribute before them becomes entry 0.
        serializer.attribute("", "low", String.valueOf(equalizer[0].position));
        serializer.attribute("", "mid", String.valueOf(equalizer[1].position));
        serializer.attribute("", "high", String.valueOf(equalizer[2].position));
        serializer.endTag(null, "EQUALIZER");

        // The five reverb positions become reverbValues entries 1 to 5 on load, which applyEffects
        // sends back as parameters 0 to 4 of id 1236.
        ParamState[] reverb = effectState.paramsByEffect.get(1236);
        serializer.startTag(null, "REVERB");
        serializer.attribute("", "reverbState", String.valueOf(effectState.statesByEffect.get(1236)));
        serializer.attribute("", "wet", String.valueOf(reverb[0].position));
        serializer.attribute("", "dry", String.valueOf(reverb[1].position));
        serializer.attribute("", "width", String.valueOf(reverb[2].position));
        serializer.attribute("", "roomsize", String.valueOf(reverb[3].position));
        serializer.attribute("", "damp", String.valueOf(reverb[4].position));
        serializer.endTag(null, "REVERB");

        ParamState[] compressor = effectState.paramsByEffect.get(1237);
        // The compressor and echo element names come from the views' NAME constants.
        // readEffectStates picks the target list by child position, not by element name, so these
        // names can change without affecting how effect values load.
        serializer.startTag(null, CompressorView.NAME);
        serializer.attribute("", "compressorState", String.valueOf(effectState.statesByEffect.get(1237)));
        // Compressor writes eight positions, from InputGain at index 0 to CutOff at index 7, which
        // reload as parameters 0 to 7 of id 1237 in this same order.
        serializer.attribute("", "InputGain", String.valueOf(compressor[0].position));
        serializer.attribute("", "OutputGain", String.valueOf(compressor[1].position));
        serializer.attribute("", "Wet", String.valueOf(compressor[2].position));
        serializer.attribute("", "Attack", String.valueOf(compressor[3].position));
        serializer.attribute("", "Release", String.valueOf(compressor[4].position));
        serializer.attribute("", "Ratio", String.valueOf(compressor[5].position));
        serializer.attribute("", "Threshold", String.valueOf(compressor[6].position));
        serializer.attribute("", "CutOff", String.valueOf(compressor[7].position));
        serializer.endTag(null, CompressorView.NAME);

        // Echo writes four positions in the order dry, bmp, beats, decay, which reload as
        // parameters 0 to 3 of id 1238. Reordering these lines would feed each value into a
        // different parameter.
        ParamState[] echo = effectState.paramsByEffect.get(1238);
        serializer.startTag(null, EchoView.NAME);
        serializer.attribute("", "echoDelayState", String.valueOf(effectState.statesByEffect.get(1238)));
        serializer.attribute("", "dry", String.valueOf(echo[0].position));
        serializer.attribute("", "bmp", String.valueOf(echo[1].position));
        serializer.attribute("", "beats", String.valueOf(echo[2].position));
        serializer.attribute("", "decay", String.valueOf(echo[3].position));
        serializer.endTag(null, EchoView.NAME);

        // Flanger is the fifth child, so readEffectStates routes it to flangerValues. Another
        // effect element added after it would fall into the default case and be dropped on load.
        ParamState[] flanger = effectState.paramsByEffect.get(1239);
        serializer.startTag(null, "FLANGER");
        serializer.attribute("", "flangerState", String.valueOf(effectState.statesByEffect.get(1239)));
        serializer.attribute("", "wet", String.valueOf(flanger[0].position));
        serializer.attribute("", "dry", String.valueOf(flanger[1].position));
        serializer.attribute("", "width", String.valueOf(flanger[2].position));
        serializer.endTag(null, "FLANGER");

        // This tag closes the group after the fifth effect child. Any element added before it
        // would become a sixth child that readEffectStates skips entirely.
        serializer.endTag(null, "EffectsCategory");
    }

    /**
     * Master gets fixed volume 100 and panning 50. Its children are EffectsCategory then Plugins,
     * in the positions loadProject expects.
     */
    private void writeMaster(XmlSerializer serializer, AEHome aeHome) throws IOException {
        serializer.startTag(null, "Master");
        serializer.attribute("", "volume", String.valueOf(100));
        serializer.attribute("", "panning", String.valueOf(50));

        //9867566 is the master track id
        writeEffectsCategory(serializer, 9867566);

        // Plugins are written under the same id as the effects so that loading can reapply them
        // with applyPlugins on that id.
        writePlugins(serializer, 9867566);

        serializer.endTag(null, "Master");
    }

    /**
     * An IOException is handled here so the rest of the save continues. loadProject reads these
     * attributes by name.
     */
    private void writeMetronome(XmlSerializer serializer, AEHome aeHome) {
        //write metronome data in xml
        try {
            serializer.startTag(null, "Metronome");

            // Each value is written with String.valueOf and read back with Integer.parseInt. A
            // getter whose text is not a whole number, such as 120.5, would make loadProject throw
            // NumberFormatException.
            serializer.attribute("", "bpm", String.valueOf(aeHome.tracks.effectsPanel.getBpm()));
            serializer.attribute("", "beat", String.valueOf(aeHome.tracks.effectsPanel.getBeat()));
            serializer.attribute("", "volume", String.valueOf(aeHome.tracks.effectsPanel.getVolume()));

            serializer.endTag(null, "Metronome");
        } catch (IOException ex) {
            // The failure is only logged. saveProject then carries on writing Master and the
            // tracks.
            ex.printStackTrace();
        }
    }

    /**
     * Used by the write helpers. It reads the tracks field afresh on every call instead of holding
     * its own reference.
     */
    private Tracks getTracks() {
        return ((AEHome) activity).tracks;
    }

    private void initialize() {
        // findViewById returns null for an id absent from the current layout, and
        // setupClickListeners would then throw NullPointerException on that view.
        newProjectButton = activity.findViewById(R.id.project_new_btn);
        loadButton = activity.findViewById(R.id.project_load_btn);
        saveAsButton = activity.findViewById(R.id.project_saveas_btn);
        exportButton = activity.findViewById(R.id.project_export_btn);
        fileActionsButton = activity.findViewById(R.id.project_files_btn);
        projectListView = activity.findViewById(R.id.project_list);
        emptyListText = activity.findViewById(R.id.project_empty_text);

        // The buttons must be looked up above before listeners are attached to them.
        setupClickListeners();

        // mkdir creates only the last path segment, so Samples must exist before Recorded and
        // Clips are created inside it. The static directory paths are set only once a Project has
        // been constructed.
        File samplesDr = new File(activity.getFilesDir().getAbsolutePath() + File.separator + "Samples");
        // Example: with a files folder of /data/.../files this creates /data/.../files/Samples.
        // The result of mkdir is ignored and the path is recorded either way.
        if (!samplesDr.exists()) {
            samplesDr.mkdir();
        }
        samplesDir = samplesDr.getPath();


        File recordedDr = new File(activity.getFilesDir().getAbsolutePath() + File.separator + "Samples" + File.separator + "Recorded");
        if (!recordedDr.exists()) {
            recordedDr.mkdir();
        }
        recordedDir = recordedDr.getPath();


        File clipsDr = new File(activity.getFilesDir().getAbsolutePath() + File.separator + "Samples" + File.separator + "Clips");
        if (!clipsDr.exists()) {
            clipsDr.mkdir();
        }
        clipsDir = clipsDr.getPath();


        // Projects sits beside Samples directly in the app's files folder, and its path becomes
        // projectsDir, the parent of the per-project media folders.
        File projectsDr = new File(activity.getFilesDir().getAbsolutePath() + File.separator + "Projects");
        if (!projectsDr.exists()) {
            projectsDr.mkdir();
        }
        projectsDir = projectsDr.getPath();
        instanceName = samplesDir;

        // The list is filled last, once the list view and the empty-text view have been found,
        // because refreshProjectList writes to both.
        refreshProjectList();
    }

    /**
     * The element name carries the index (Track0, Track1, ...) because loadProject looks tracks up
     * by "Track" plus index, up to numberOfTracks.
     */
    private void writeTrack(XmlSerializer serializer, int trackIndex) throws IOException {
        serializer.startTag(null, "Track" + trackIndex);

        // trackIndex must lie in 0 to tracks.size()-1. saveProject loops over exactly that range,
        // and the same index appears in the Track element name that loadProject looks up.
        SingleTrack singleTrack = getTracks().tracks.get(trackIndex);
        // Volume and pan come from this mixer item, while mute, fx, solo and name come from the
        // track controller. If findMixerItem returns null, the first getter below throws
        // NullPointerException.
        MixerAdapter.MixerTrack trackItem = getTracks().findMixerItem(singleTrack.trackId);

        writeEffectsCategory(serializer, singleTrack.trackId);

        //track params
        serializer.startTag(null, "Tracks_Params");
        // Tracks_Params stays open until after the subtrack loop, so SubTrack elements become its
        // children. num_subtrack tells readSubTracks how many of those children to read.
        serializer.attribute("", "volume", String.valueOf(trackItem.getVolume()));
        serializer.attribute("", "panning", String.valueOf(trackItem.getPan()));
        // mute, fx and solo are written as true or false text. readSubTracks does not parse them;
        // it only adds them to trackAttributes.
        serializer.attribute("", "mute", String.valueOf(singleTrack.trackController.muted));
        serializer.attribute("", "fx", String.valueOf(singleTrack.trackController.fxEnabled));
        serializer.attribute("", "solo", String.valueOf(singleTrack.trackController.soloed));
        // This count equals the number of SubTrack children written below, so readSubTracks can
        // walk exactly that many.
        serializer.attribute("", "num_subtrack", String.valueOf(singleTrack.subTracks.size()));
        // name is not parsed on load. It only reaches trackAttributes as raw text alongside the
        // other Tracks_Params values.
        serializer.attribute("", "name", String.valueOf(singleTrack.trackController.trackName));

        //subtracks start here
        int subTrackCount = 0;
        // The SubTrack counter restarts for every track, so names such as SubTrack0 repeat across
        // tracks. The reader goes by child position, so the repeats do not collide.
        for (SingleTrack.SubTrack subTrack : singleTrack.subTracks) {
            serializer.startTag(null, "SubTrack" + subTrackCount);
            // songPath is the only SubTrack attribute, read back as attribute 0. Pieces is its
            // only child.
            serializer.attribute("", "songPath", String.valueOf(subTrack.path));

            //pieces start here
            serializer.startTag(null, "Pieces");

            int pieceCount = 0;
            // Pieces are written in list order and read back in child order, so their order in
            // subTrack.pieces survives a save and reload.
            for (TrackWaveView.Piece piece : subTrack.pieces) {
                // left, right and offset are read back by position: 0, 1, and any later position.
                serializer.startTag(null, "Piece_" + pieceCount);
                serializer.attribute("", "left", String.valueOf(piece.trimStart));
                serializer.attribute("", "right", String.valueOf(piece.trimEnd));
                serializer.attribute("", "offset", String.valueOf(piece.offset));
                serializer.endTag(null, "Piece_" + pieceCount);
                pieceCount += 1;
            }
            serializer.endTag(null, "Pieces");

            //pieces end here
            serializer.endTag(null, "SubTrack" + subTrackCount);
            // The counter advances only here, so numbering follows loop position. A subtrack with
            // no pieces still writes an empty Pieces element and gets its number.
            subTrackCount += 1;
        }
        serializer.endTag(null, "Tracks_Params");
        //subtracks end here

        //levels start here
        serializer.startTag(null, "Levels");

        int levelCounter = 0;
        // Levels come from the wave view's automation points rather than from the track object. An
        // empty list writes an empty Levels element, which readLevels turns into an empty
        // levelList.
        for (TrackWaveView.AutomationPoint levelItem : singleTrack.waveView.getAutomationPoints()) {
            // They are read back by position as x1, y1, x2, y2.
            int[] coords = levelItem.toArray();
            serializer.startTag(null, "Level_" + levelCounter);
            serializer.attribute("", "x1", String.valueOf(coords[0]));
            serializer.attribute("", "y1", String.valueOf(coords[1]));
            serializer.attribute("", "x2", String.valueOf(coords[2]));
            serializer.attribute("", "y2", String.valueOf(coords[3]));
            serializer.endTag(null, "Level_" + levelCounter);
            levelCounter += 1;
        }
        serializer.endTag(null, "Levels");
        //levels end here

        //write plugins for track
        writePlugins(serializer, singleTrack.trackId);

        serializer.endTag(null, "Track" + trackIndex);
    }


    /**
     * A Params child is written only when paramCount is above zero. Its attributes p0 to pN-1
     * follow parameter index order.
     */
    private void writePlugins(XmlSerializer serializer, int trackId) throws IOException {
        // If findItemById returns null this throws NullPointerException. None of saveProject's
        // catch clauses handle it, so it reaches the caller of saveProject.
        List<PluginListView.PluginState> pluginSlots = getTracks().projectFiles.findItemById(trackId).getSaveParams();
        //write plugin information for track here
        serializer.startTag(null, "Plugins");

        int pluginCount = 0;
        for (PluginListView.PluginState slotItem : pluginSlots) {
            // The Item_ counter restarts in each Plugins element, and readPlugins reads items by
            // child order, so an item's place in the loaded list is its order in getSaveParams.
            serializer.startTag(null, "Item_" + pluginCount);

            serializer.attribute("", "name", slotItem.name);
            // state holds the enabled flag as true or false text, which readPlugins turns back
            // with Boolean.parseBoolean.
            serializer.attribute("", "state", String.valueOf(slotItem.enabled));
            serializer.attribute("", "index", String.valueOf(slotItem.slot));
            // total_param is written before the Params child exists. readPlugins reads the
            // parameter values at the moment it meets this attribute.
            serializer.attribute("", "total_param", String.valueOf(slotItem.paramCount));

            // write plugin settings here
            if (slotItem.paramCount > 0) {
                serializer.startTag(null, "Params");
                // values must hold at least paramCount entries. Example: paramCount 3 and values
                // 0.2, 0.5, 1.0 give a Params element with p0="0.2" p1="0.5" p2="1.0".
                for (int i = 0; i < slotItem.paramCount; i++) {
                    serializer.attribute("", "p" + i, String.valueOf(slotItem.values[i]));
                }
                serializer.endTag(null, "Params");
            }

            serializer.endTag(null, "Item_" + pluginCount);
            pluginCount += 1;
        }
        serializer.endTag(null, "Plugins");
    }

    /**
     * Every Tracks_Params attribute value is appended to trackAttributes in map order, and
     * num_subtrack is found by name. Subtrack i is taken as child i. A non-numeric num_subtrack
     * throws NumberFormatException.
     */
    private void readSubTracks(ProjectData projectData, Node node) {
        NamedNodeMap nodeMap = node.getAttributes();
        //get number of subtracks
        int numberOfSubTracks = 0;
        for (int i = 0; i < nodeMap.getLength(); i++) {
            Node item = nodeMap.item(i);
            projectData.trackAttributes.add(item.getNodeValue());

            if (item.getNodeName().equals("num_subtrack")) {
                numberOfSubTracks = Integer.parseInt(item.getNodeValue());
            }
        }

        for (int i = 0; i < numberOfSubTracks; i++) {
            // Subtrack i is child i of Tracks_Params. If num_subtrack exceeds the number of
            // children, item(i) returns null and the next line throws NullPointerException.
            Node subNode = node.getChildNodes().item(i);
            String songPath = subNode.getAttributes().item(0).getNodeValue();
            // The existence check uses the resolved path, while SubTrackData keeps the stored
            // string unchanged.
            File songFile = new File(TrackListController.resolveTrackPath(songPath));
            // Each missing media file gets its own dialog and that subtrack is skipped.
            // subTrackList can therefore be shorter than num_subtrack, or empty.
            if (!songFile.exists()) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                alertDialog.setTitle("Info");
                // Only the base name is shown: a resolved file take1.wav is reported as take1.
                alertDialog.setMessage("File name " + FilenameUtils.removeExtension(songFile.getName()) + " not found.");
                alertDialog.setNegativeButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // show does not block, so the loop carries on at once. Three missing files stack
                // three dialogs.
                alertDialog.create().show();
            } else {

                // Pieces is the first child of a SubTrack.
                Node pieces = subNode.getChildNodes().item(0);
                SubTrackData subTrackData = new SubTrackData(songPath);
                // The subtrack is added only after all its pieces are read, so subTrackList never
                // holds a partly filled entry.
                readPieces(subTrackData, pieces);
                projectData.subTrackList.add(subTrackData);

            }
        }
    }

    /**
     * Children are deleted first because File.delete fails on a non-empty directory. The result of
     * each delete is ignored.
     */
    private void deleteRecursively(File file) {
        // Recursively delete the file or folder
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File child : files) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * REPLACE_EXISTING lets save-as overwrite a file of the same name already in the project
     * folder. Without it, Files.copy throws FileAlreadyExistsException.
     */
    private static void copyFile(File from, File to) throws IOException {
        java.nio.file.Files.copy(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * REPLACE_EXISTING lets a project file from Projects replace one of the same name in the
     * destination folder instead of failing with FileAlreadyExistsException.
     */
    private static void moveFile(File from, File to) throws IOException {
        java.nio.file.Files.move(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Maps an EffectsCategory element into the five effect value lists of projectData, one child
     * element per effect, keeping every value as text.
     */
    private void readEffectStates(ProjectData projectData, Node node) {
        NodeList list = node.getChildNodes();
        //go through children
        for (int i = 0; i < list.getLength(); i++) {
            // Each child must be an element. getAttributes returns null for other node kinds, and
            // the next line would then throw NullPointerException.
            NamedNodeMap attributes = list.item(i).getAttributes();

            //get values
            for (int j = 0; j < attributes.getLength(); j++) {
                ArrayList<String> targetList = null;
                // Child index selects the target list in the order writeEffectsCategory writes
                // them: equalizer, reverb, compressor, echo, flanger. An empty EffectsCategory has
                // no children. That leaves all five lists empty, so applyEffects changes nothing.
                switch (i) {
                    case 0://equalizer
                        targetList = projectData.eqValues;
                        break;
                    case 1://reverb
                        targetList = projectData.reverbValues;
                        break;
                    case 2: //compressor
                        targetList = projectData.compressorValues;
                        break;
                    case 3: //echo
                        targetList = projectData.echoValues;
                        break;
                    case 4: //flanger
                        targetList = projectData.flangerValues;
                        break;
                    default:
                        // continue here moves to the next attribute of the same child, so every
                        // attribute of a sixth or later child is skipped and never stored.
                        continue;
                }
                // Values stay raw strings in attribute position order. The first one is the on/off
                // state attribute and the rest are parameters.
                targetList.add(attributes.item(j).getNodeValue());
            }
        }
    }

    /**
     * Builds one LevelData per Level child, in child order, and appends them all to
     * projectData.levelList.
     */
    private void readLevels(ProjectData projectData, Node node) {
        //go through level nodes
        NodeList list = node.getChildNodes();
        // Level children are walked in file order, so levelList keeps the order
        // getAutomationPoints had at save time.
        for (int i = 0; i < list.getLength(); i++) {
            NamedNodeMap attributes = list.item(i).getAttributes();

            // Missing coordinates stay 0, and positions beyond the fourth are ignored.
            int x1 = 0, y1 = 0, x2 = 0, y2 = 0;

            //get values
            for (int j = 0; j < attributes.getLength(); j++) {
                // Every attribute is parsed before its position is checked, so non-numeric text
                // even in a fifth attribute throws NumberFormatException.
                int value = Integer.parseInt(attributes.item(j).getNodeValue());
                if (j == 0) {
                    x1 = value;
                } else if (j == 1) {
                    y1 = value;
                } else if (j == 2) {
                    x2 = value;
                } else if (j == 3) {
                    y2 = value;
                }
            }

            // A Level element without attributes still adds a segment from (0, 0) to (0, 0).
            // Example: x1 0, y1 80, x2 960, y2 20 gives LevelData(0, 80, 960, 20).
            projectData.levelList.add(new LevelData(x1, y1, x2, y2));
        }
    }

    /**
     * Passes false so that a project with no tracks shows a toast.
     */
    private void confirmLoadProject(String projectPath) {
        // Asks before replacing the open project. Only YES loads; Cancel leaves everything as it
        // is.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Info");
        builder.setIcon(activity.getResources().getDrawable(R.drawable.icon_dialog));
        builder.setMessage("Loading it will close current project.\nDo you want to continue. ?");

        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // An IOException, such as for a missing or unreadable file, is only logged
                    // here, so the user sees no message in that case.
                    loadProject(projectPath, false);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * The project file is saved as filesDir/<name>.ae, and its media is copied into
     * projectsDir/<name>. The dialog closes only through Save with a name, or through Cancel.
     */
    private void showSaveAsDialog() {

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated without a parent, and all its views are looked up from it before
        // any listener uses them.
        View saveAsDialog = inflater.inflate(R.layout.save_as_dialog, null, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(saveAsDialog);
        AlertDialog dialog = builder.create();

        Button cancelButton = saveAsDialog.findViewById(R.id.save_as_cancel);
        Button saveButton = saveAsDialog.findViewById(R.id.save_as_save);
        Button trackIcon = saveAsDialog.findViewById(R.id.save_as_track);
        EditText nameInput = saveAsDialog.findViewById(R.id.save_as_name);
        TextView nameError = saveAsDialog.findViewById(R.id.save_as_error);


        // The field opens with the current name, so pressing Save on an open, already saved
        // project takes the overwrite path.
        nameInput.setText(currentProjectName);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String saveName = nameInput.getText().toString();
                // currentProjectName is replaced before the empty check, so pressing Save with an
                // empty field also clears the current name while the dialog stays open.
                currentProjectName = saveName;
                // The .ae file is written under AEHome.projectDir while its media folder is under
                // projectsDir. The two are linked only by sharing the typed name.
                String filesDir = AEHome.projectDir;

                if (!saveName.isEmpty()) {
                    File saveFile = new File(filesDir, nameInput.getText().toString() + projectExtension);

                    //create project directory which will house clips and recorded files
                    File projectDir = new File(projectsDir, saveName);

                    // Only when both the file and the project directory exist is this a plain
                    // overwrite. Otherwise it runs as save-as.
                    if (saveFile.exists() && projectDir.exists()) { //normal mode
                        // The overwrite path copies no media, deletes nothing and does not reload
                        // the open project. It only rewrites the file.
                        saveProject(saveFile);
                    } else { //save as mode

                        try {
                            //hold copies of file to be deleted later
                            ArrayList<File> filesToDelete = new ArrayList<>();

                            // A new empty file is created first so the name exists on disk.
                            // saveProject below fills it.
                            if (!saveFile.exists()) {
                                saveFile.createNewFile();
                            }

                            // Media is copied only when the project directory is newly created. If
                            // the directory already exists but the file does not, the file is
                            // written with the tracks' current paths.
                            if (!projectDir.exists()) {
                                // If mkdir fails, no media is copied and the save continues with
                                // the tracks' existing paths.
                                if (projectDir.mkdir()) {

                                    //check if project has more than 0 tracks created
                                    Tracks tracks = ((AEHome) activity).tracks;

                                    if (tracks.tracks.size() > 0) {
                                        for (SingleTrack track :
                                                tracks.tracks) {

                                            for (SingleTrack.SubTrack subTrack : track.subTracks) {
                                                File sourceFile = new File(TrackListController.resolveTrackPath(subTrack.path));
                                                // Built from subTrack.path before that name is
                                                // rewritten below, so it points at the sidecar
                                                // beside the original file.
                                                File sourcePeaks = new File(subTrack.path + ".aep");

                                                if (sourceFile.exists()) {
                                                    //check parent is either recorded or clips
                                                    String parentName = sourceFile.getParentFile().getName();
                                                    // Only files directly inside a Recorded or Clips
                                                    // folder are copied. Other samples keep their
                                                    // current location.
                                                    if (parentName.equalsIgnoreCase("Recorded") || parentName.equalsIgnoreCase("Clips")) {
                                                        //copy this file into project dir; only a copied original is deleted later
                                                        File copiedFile = new File(projectDir + File.separator + sourceFile.getName());
                                                        try {
                                                            copyFile(sourceFile, copiedFile);
                                                            // The original is queued for deletion only after its
                                                            // copy succeeds. A failed copy is logged and the
                                                            // original stays where it is.
                                                            filesToDelete.add(sourceFile);
                                                        } catch (IOException e) {
                                                            e.printStackTrace();
                                                        }

                                                        // If the copy failed and no file of that name was
                                                        // already in the project folder, subTrack.path stays
                                                        // on the original.
                                                        if (copiedFile.exists()) {
                                                            // subTrack.path keeps the path without its
                                                            // extension. Example: a copy at
                                                            // .../Projects/Song/take1.wav is stored as
                                                            // .../Projects/Song/take1.
                                                            subTrack.path = copiedFile.getPath().substring(0, copiedFile.getPath().lastIndexOf('.'));
                                                        }

                                                        //also check for aep file
                                                        if (sourcePeaks.exists()) {

                                                            // The sidecar copy takes the copied file's base name
                                                            // plus .aep.
                                                            File copiedPeaks = new File(copiedFile.getPath().substring(0, copiedFile.getPath().lastIndexOf('.')) + ".aep");
                                                            try {
                                                                // A failed sidecar copy is only logged. The media
                                                                // copy and the rewritten path remain in effect.
                                                                copyFile(sourcePeaks, copiedPeaks);
                                                                filesToDelete.add(sourcePeaks);
                                                            } catch (IOException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                    }

                                }//end dir created successfully
                            }//end if dir doesn't exist

                            // Save first so the file references the copies, then reset and reload
                            // from it so the open project uses the new paths. The originals are
                            // deleted only after that.
                            saveProject(saveFile);
                            // onResetProject is called even when nothing was copied, so every
                            // save-as closes the open project and rebuilds it from the file just
                            // written.
                            projectListener.onResetProject();
                            // openProjectQuietly passes true as isInternalFile and returns once
                            // the track loading thread has started, before the tracks are rebuilt.
                            openProjectQuietly(saveFile);

                            //then delete files that were copied to ProjectDir
                            for (File toDelete :
                                    filesToDelete) {
                                // Files whose parent folder is Samples are kept.
                                if (toDelete.exists() && !toDelete.getParentFile().getName().equalsIgnoreCase("Samples")) {
                                    // The result of delete is ignored, so a file that cannot be
                                    // removed simply remains in its old folder.
                                    toDelete.delete();
                                }
                            }

                        } catch (IOException e) {
                            // An IOException from createNewFile lands here and skips both the save
                            // and the reload. The list still refreshes and the dialog still closes
                            // below.
                            e.printStackTrace();
                        }

                    }//end save as mode
                    // The list refreshes and the dialog closes only for a non-empty name. An empty
                    // name keeps the dialog open with an error.
                    refreshProjectList();
                    dialog.dismiss();

                } else {
                    nameError.setText("Name is Empty!!");
                    nameError.setVisibility(View.VISIBLE);
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The error text is hidden only when the keyboard's action key is pressed, not while the
        // user types.
        nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false lets the keyboard action proceed as normal after the error is
                // hidden.
                nameError.setVisibility(View.GONE);
                return false;
            }
        });

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

    }

    /**
     * Attribute position decides meaning: 0 left, 1 right, any later position offset. Missing
     * attributes leave the value at 0.
     */
    private void readPieces(SubTrackData subTrackData, Node node) {
        //go through children
        NodeList list = node.getChildNodes();
        // Each Piece_ child becomes one PieceData, appended in child order to the given subtrack.
        for (int i = 0; i < list.getLength(); i++) {
            Node pieceNode = list.item(i);
            NamedNodeMap attributes = pieceNode.getAttributes();

            int left = 0, right = 0, offset = 0;

            //get values
            for (int j = 0; j < attributes.getLength(); j++) {
                if (j == 0) {
                    // Example: left 0, right 4800, offset 1200 gives PieceData(0, 4800, 1200).
                    left = Integer.parseInt(attributes.item(j).getNodeValue());
                } else if (j == 1) {
                    right = Integer.parseInt(attributes.item(j).getNodeValue());
                } else {
                    // Every attribute after the second overwrites offset, so with more than three
                    // attributes the last one wins.
                    offset = Integer.parseInt(attributes.item(j).getNodeValue());
                }
            }

            //create piece with values
            PieceData pieceData = new PieceData(left, right, offset);
            subTrackData.pieces.add(pieceData);
        }
    }

    /**
     * Plugin attributes are matched by name, so their order does not matter. The params array is
     * sized by the attributes present on the first child, not by total_param.
     */
    private void readPlugins(ProjectData projectData, Node node) {
        //get number of plugins for track
        int count = node.getChildNodes().getLength();

        if (count > 0) {
            //go through plugin nodes
            for (int i = 0; i < count; i++) {
                Node pluginNode = node.getChildNodes().item(i);

                // Each child gets a fresh PluginState. Any field whose attribute is missing keeps
                // the value create() gave it.
                PluginListView.PluginState slot = PluginListView.PluginState.create();
                NamedNodeMap attributes = pluginNode.getAttributes();

                int len = attributes.getLength();
                if (len > 0) {
                    //get plugin item values
                    for (int j = 0; j < len; j++) {
                        Node item = attributes.item(j);
                        String itemValue = item.getNodeValue();

                        if (item.getNodeName().equals("name")) {
                            slot.name = itemValue;
                        } else if (item.getNodeName().equals("state")) {
                            // parseBoolean returns false for anything but a case-insensitive true,
                            // so an unexpected state value disables the plugin instead of
                            // throwing.
                            slot.enabled = Boolean.parseBoolean(itemValue);
                        } else if (item.getNodeName().equals("index")) {
                            // index and total_param go through Integer.parseInt and throw
                            // NumberFormatException on non-numeric text.
                            slot.slot = Integer.parseInt(itemValue);
                        } else if (item.getNodeName().equals("total_param")) {
                            slot.paramCount = Integer.parseInt(itemValue);
                            //get its parameters; a plugin without any has no Params child
                            Node paramsNode = pluginNode.getChildNodes().item(0);
                            // The null checks cover an item with no children, where item(0)
                            // returns null, so values becomes an empty array.
                            NamedNodeMap paramAttributes = paramsNode == null ? null : paramsNode.getAttributes();
                            int paramsLen = paramAttributes == null ? 0 : paramAttributes.getLength();

                            slot.values = new float[paramsLen];
                            // Example: total_param 2 with a Params child p0 0.25, p1 0.75 gives
                            // paramCount 2 and values {0.25, 0.75}. With total_param 0 there is no
                            // Params child and values is empty.
                            if (paramsLen > 0) {
                                //read all parameters
                                for (int k = 0; k < paramsLen; k++) {
                                    Node subItem = paramAttributes.item(k);
                                    slot.values[k] = Float.parseFloat(subItem.getNodeValue());
                                }
                            }
                        }
                    }

                }
                // A slot is added for every child, even one with no attributes, so the list length
                // always equals the number of plugin items.
                projectData.plugins.add(slot);
            }
        }
    }

    /**
     * Attributes are written in the order projectName, version, numberOfTracks, and loadProject
     * reads them back by position. The version attribute is left out when the package lookup
     * fails.
     */
    private void writeProjectMain(XmlSerializer serializer, AEHome aeHome) throws IOException {
        //project main
        serializer.startTag(null, "ProjectMain");
        // The saved name is whatever currentProjectName holds when saveProject runs, which the
        // Save dialog sets and loading restores.
        serializer.attribute("", "projectName", currentProjectName);

        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // versionCode is not compared with anything on load.
            serializer.attribute("", "version", String.valueOf(pInfo.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // This count must equal the number of Track elements that saveProject writes after this
        // element, since loadProject looks up Track0 to TrackN-1.
        serializer.attribute("", "numberOfTracks", String.valueOf(getTracks().tracks.size()));

        serializer.endTag(null, "ProjectMain");

    }

    /**
     * Called once from initialize, after all buttons have been found.
     */
    private void setupClickListeners() {

        newProjectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is cleared as soon as New is tapped, even if the user then cancels, so
                // the next save dialog starts empty.
                currentProjectName = "";
                AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                alert.setTitle("Create New Project");
                alert.setIcon(activity.getResources().getDrawable(R.drawable.icon_dialog));

                alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the listener clears the project. This class keeps just the name,
                        // which was already cleared when New was tapped.
                        projectListener.onResetProject();
                    }
                });

                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                alert.create().show();
            }
        });


        loadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }

        });

        // Opens the save dialog only when at least one track exists.
        saveAsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((AEHome) activity).tracks.tracks.size() > 0) {
                    showSaveAsDialog();
                } else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                    alert.setIcon(activity.getResources().getDrawable(R.drawable.icon_dialog));
                    alert.setTitle("Info");
                    alert.setMessage("Track list is empty.\nPlease add track and try again.");
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alert.create().show();
                }
            }
        });

        // The button is hidden, but its listener is still attached.
        fileActionsButton.setVisibility(View.GONE);
        fileActionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens in a folder named by app_name_dir inside the shared Music
                // directory.
                String musicPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath()
                        + File.separator + activity.getString(R.string.app_name_dir);

                FileExplorerDialog picker = new FileExplorerDialog(activity, false);
                picker.loadDirectory(musicPath);
                picker.setSelectionListener(new FileExplorerDialog.FileSelectionListener() {
                    @Override
                    public void onFileSelected(String path, String label) {

                        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View fileActions = inflater.inflate(R.layout.file_action_dialog, null, false);

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setView(fileActions);
                        AlertDialog fileActionsDialog = builder.create();

                        TextView fileNameText = fileActions.findViewById(R.id.file_action_name);
                        TextView filePathText = fileActions.findViewById(R.id.file_action_path);

                        Button openButton = fileActions.findViewById(R.id.file_action_open);
                        Button openFolderButton = fileActions.findViewById(R.id.file_action_folder);
                        Button shareButton = fileActions.findViewById(R.id.file_action_share);
                        Button closeButton = fileActions.findViewById(R.id.file_action_close);

                        // The full path and the file name are both shown. The same File object is
                        // reused by all three actions below.
                        filePathText.setText(path);
                        File file = new File(path);
                        fileNameText.setText(file.getName());

                        openButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // getUriForFile throws IllegalArgumentException for a file
                                    // outside the provider's configured paths. The catch below
                                    // turns that into a toast. The authority is the package name
                                    // plus ".provider".
                                    Uri fileUri = FileProvider.getUriForFile(activity.getApplicationContext(),
                                            activity.getApplicationContext().getPackageName() + ".provider", file);

                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setDataAndType(fileUri, "audio/*");
                                    // Grants read access so the receiving app can open the content
                                    // URI.
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    activity.startActivity(Intent.createChooser(intent, null));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(context, "Something went wrong", Toast.LENGTH_LONG).show();
                                }
                            }
                        });

                        openFolderButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    Uri uri = FileProvider.getUriForFile(activity.getApplicationContext(),
                                            activity.getApplicationContext().getPackageName() + ".provider", file);

                                    // ACTION_GET_CONTENT with the file's content URI hands the
                                    // request to a picker app. Any exception from building the URI
                                    // or starting the activity becomes a toast.
                                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                    intent.setDataAndType(uri, "audio/*");
                                    activity.startActivity(Intent.createChooser(intent, "Open folder"));

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(context, "Couldn't open explorer! ", Toast.LENGTH_LONG).show();
                                }
                            }
                        });

                        shareButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    Uri fileUri = FileProvider.getUriForFile(activity.getApplicationContext(),
                                            activity.getApplicationContext().getPackageName() + ".provider", file);

                                    // The audio is passed as a content URI in EXTRA_STREAM, the
                                    // extra that send targets read for attached data.
                                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("audio/*");
                                    shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);

                                    activity.startActivity(Intent.createChooser(shareIntent, "Share Audio File"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(context, "Something went wrong", Toast.LENGTH_LONG).show();
                                }
                            }
                        });

                        closeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                fileActionsDialog.dismiss();
                            }
                        });

                        fileActionsDialog.show();
                    }
                });

                picker.show();
            }
        });

        exportButton.setOnClickListener(new View.OnClickListener() { //exportButton
            @Override
            public void onClick(View v) {
                //show alert over export limit

                boolean isPro = false;

                if (!isPro) {

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                    alertDialog.setIcon(activity.getResources().getDrawable(R.drawable.icon_dialog));
                    alertDialog.setTitle("Demo Limit");
                    alertDialog.setMessage("Exporting mixdown audio has been turned off in Demo Version.\n\nIf you enjoyed app,Please consider to install pro-version.\n\nThank you.");
                    alertDialog.setPositiveButton("GO-PRO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            (((AEHome) activity).tracks).openProVersionStore();
                        }
                    });

                    alertDialog.create().show();


                } else {
                    projectListener.stopPlayback();
                    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View saveAsDialog = inflater.inflate(R.layout.export_dialog, null, false);
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setView(saveAsDialog);
                    AlertDialog dialog = builder.create();

                    Button cancelButton = saveAsDialog.findViewById(R.id.export_cancel);
                    Button confirmButton = saveAsDialog.findViewById(R.id.export_confirm);
                    EditText titleInput = saveAsDialog.findViewById(R.id.export_title);
                    TextView titleError = saveAsDialog.findViewById(R.id.export_title_error);

                    RadioGroup formats = saveAsDialog.findViewById(R.id.export_formats);
                    RadioButton format1 = saveAsDialog.findViewById(R.id.export_wav);
                    RadioButton format2 = saveAsDialog.findViewById(R.id.export_m4a);
                    CheckBox withMasterCheck = saveAsDialog.findViewById(R.id.export_with_master);


                    confirmButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String itemTitle = titleInput.getText().toString();

                            if (!itemTitle.isEmpty()) {
                                int selectedFormat = 0;
                                if (!format1.isChecked() && format2.isChecked()) {
                                    selectedFormat = 1;
                                }

                                projectListener.export(selectedFormat, itemTitle, withMasterCheck.isChecked());
                                dialog.dismiss();
                            } else {
                                titleError.setText("Title Can't be Empty!!");
                                titleError.setVisibility(View.VISIBLE);
                            }
                        }
                    });

                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    titleInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            titleError.setVisibility(View.GONE);
                            return false;
                        }
                    });

                    dialog.show();
                }

            }
        });

    }

    /**
     * Element 0 of each list is the effect's on/off state, parsed as boolean. Element i after it
     * is parameter i-1, parsed as int. Example: reverbValues "true","40","60","100","50","20"
     * turns reverb on and sets wet 40, dry 60, width 100, roomsize 50, damp 20. Text such as "0.5"
     * makes Integer.parseInt throw NumberFormatException. The ids 1235 to 1239 must match the keys
     * used in writeEffectsCategory.
     */
    public void applyEffects(int trackId, ProjectData projectData) {

        // The local cast reference shadows the Activity field so that the AEHome effect setters
        // can be called directly.
        AEHome activity = (AEHome) this.activity;

        //equalizer values
        for (int i = 0; i < projectData.eqValues.size(); i++) {
            if (i == 0) {
                // parseBoolean never throws, so a malformed state entry just turns the effect off.
                // Only the parameter entries can throw.
                activity.setEffectState(trackId, 1235, Boolean.parseBoolean(projectData.eqValues.get(0)));
            } else {
                // i - 1 skips the state entry: eqValues index 1 sets parameter 0, saved as low,
                // index 2 sets mid and index 3 sets high.
                activity.setEffectParam(trackId, 1235, i - 1, Integer.parseInt(projectData.eqValues.get(i)));
            }
        }

        //reverb values
        for (int i = 0; i < projectData.reverbValues.size(); i++) {
            if (i == 0) {
                activity.setEffectState(trackId, 1236, Boolean.parseBoolean(projectData.reverbValues.get(0)));
            } else {
                activity.setEffectParam(trackId, 1236, i - 1, Integer.parseInt(projectData.reverbValues.get(i)));
            }
        }

        //compressor values
        for (int i = 0; i < projectData.compressorValues.size(); i++) {
            if (i == 0) {
                activity.setEffectState(trackId, 1237, Boolean.parseBoolean(projectData.compressorValues.get(0)));
            } else {
                // compressorValues index 8 sets parameter 7, which the writer saved as CutOff.
                activity.setEffectParam(trackId, 1237, i - 1, Integer.parseInt(projectData.compressorValues.get(i)));
            }
        }

        //echo values
        for (int i = 0; i < projectData.echoValues.size(); i++) {
            if (i == 0) {
                activity.setEffectState(trackId, 1238, Boolean.parseBoolean(projectData.echoValues.get(0)));
            } else {
                // echoValues index 2 sets parameter 1, which the writer saved as bmp.
                activity.setEffectParam(trackId, 1238, i - 1, Integer.parseInt(projectData.echoValues.get(i)));
            }
        }

        //flanger values
        for (int i = 0; i < projectData.flangerValues.size(); i++) {
            if (i == 0) {
                activity.setEffectState(trackId, 1239, Boolean.parseBoolean(projectData.flangerValues.get(0)));
            } else {
                // flangerValues index 3 sets parameter 2, saved as width.
                activity.setEffectParam(trackId, 1239, i - 1, Integer.parseInt(projectData.flangerValues.get(i)));
            }
        }

        // runOnUiThread runs resetMixer at once when already on the UI thread and posts it
        // otherwise. Either way it follows all five effect updates.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.resetMixer();
            }
        });
    }

    /**
     * Save-as, New, loading and deleting the open project call the listener without a null check,
     * so it must be set before any of them can run.
     */
    public void setProjectListener(ProjectListener projectListener) {
        this.projectListener = projectListener;
    }

    /**
     * The temp directory is cleared before the null check, so it is also cleared when no result
     * data arrives.
     */
    public void onUploadResult(Intent data) {

        //clear all files from temp
        cleanTempDir();

        if (data == null) {
            return;
        }

        // A missing result flag counts as failure and shows the failure dialog with its message
        // extra.
        boolean status = data.getBooleanExtra("key_track_upload_result", false);
        if (status) {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle("Upload Success");
            alert.setMessage("Track has been successfully uploaded.\n");
            alert.setPositiveButton("LISTEN NOW", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // ACTION_MAIN with CATEGORY_LAUNCHER starts the named app's launch screen, as
                    // a launcher would.
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    // An explicit class name is used. If that app is not installed, startActivity
                    // throws and the toast below is shown.
                    intent.setClassName("com.drohmo.openmic", "com.drohmo.openmic" + ".OPMSplashScreen");
                    try {
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(context, "Something went wrong", Toast.LENGTH_LONG).show();
                    }
                }
            });
            alert.create().show();

        } else {
            String message = data.getStringExtra("key_track_upload_result_message");
            // A default message is used when the extra is absent.
            if (message == null) message = "Something went wrong.";
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle("Upload Failed");
            alert.setMessage(message);
            // A null listener leaves the OK button with just the dialog's default dismiss.
            alert.setPositiveButton("OK", null);
            alert.create().show();
        }
    }

    /**
     * Top-level order is ProjectMain, Metronome, Master, then Track0..n. loadProject finds the
     * first three by tag name and the tracks by index. Effect states are refreshed from the mixer
     * before anything is written.
     */
    public void saveProject(File file) { //save project
        //get all objects
        AEHome aeHome = (AEHome) activity;
        Tracks tracks = aeHome.tracks;

        String outputFile = file.getPath();
        try {
            XmlSerializer serializer = android.util.Xml.newSerializer();
            // The whole document is built in memory and written to the file only after
            // endDocument.
            StringWriter stringWriter = new StringWriter();
            serializer.setOutput(stringWriter);
            // The standalone flag true adds standalone='yes' to the XML declaration.
            serializer.startDocument("UTF-8", true);

            // VPHome is the single root. loadProject never checks its name and finds every other
            // element by tag anywhere below the document.
            serializer.startTag(null, "VPHome");

            writeProjectMain(serializer, aeHome);
            writeMetronome(serializer, aeHome);
            writeMaster(serializer, aeHome);

            // Tracks are written in list order, so TrackN in the file is the track at index N when
            // saved.
            for (int trackNumber = 0; trackNumber < tracks.tracks.size(); trackNumber++) {
                writeTrack(serializer, trackNumber);
            }

            serializer.endTag(null, "VPHome");

            serializer.endDocument();
            // flush pushes any output still buffered in the serializer into the StringWriter
            // before it is read.
            serializer.flush();

            // Write the XML document to the OutputStream
            String xmlString = stringWriter.toString();
            // getBytes uses the platform default charset, which is UTF-8 on Android, matching the
            // declared encoding.
            // The file is opened (and so emptied) only once the document is whole.
            try (FileOutputStream fileOutputStream = new FileOutputStream(outputFile)) {
                fileOutputStream.write(xmlString.getBytes());
            }

        } catch (IllegalArgumentException ex) {
            // Every failure is only logged and saveProject returns normally, so callers cannot
            // tell whether the file was written.
            ex.printStackTrace();
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes the .temp folder under the app-named folder on external storage, with everything
     * inside it.
     */
    public void cleanTempDir() {
        String dirPath = Environment.getExternalStorageDirectory() + File.separator + context.getResources().getString(R.string.app_name_dir) + File.separator + ".temp";
        File dir = new File(dirPath);

        // A missing folder, or a plain file at that path, is left untouched.
        if (dir.exists() && dir.isDirectory()) {
            deleteRecursively(dir);
        }
    }

    public String getProjectName() {
        return currentProjectName;
    }

    /**
     * Loads with isInternalFile true, so a project with no tracks shows no toast. Any IOException
     * is only logged.
     */
    public void openProjectQuietly(File file){
        try {
            //loads file with playback control stuffs
            loadProject(file.getPath(), true);

        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Safe to call from a worker thread; the listener runs on the UI thread.
     */
    public void updateProgressMakePCM(final int progress) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The null check runs on the UI thread when the task executes, not at the moment
                // of posting.
                if (progressDialog != null)
                    progressDialog.setProgress(progress);
            }
        });
    }

    /**
     * isInternalFile only suppresses the empty-project toast. IOException from opening or closing
     * the file propagates to the caller, and a parse failure shows a toast instead.
     */
    public void loadProject(String filePath, boolean isInternalFile) throws IOException {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        InputStream stream = new FileInputStream(filePath);

        DocumentBuilder documentBuilder;
        try {
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            Toast.makeText(activity, "Error in reading file", Toast.LENGTH_SHORT).show();
            return;
        }
        Document document = null;
        try {
            // A SAXException leaves document null, which leads to the error toast below.
            document = documentBuilder.parse(stream);

        } catch (SAXException e) {
            e.printStackTrace();
        }

        stream.close();

        if (document != null) {
            List<String> mainValues = new ArrayList<>();
            //read main project values
            NamedNodeMap mainNodeMap = document.getElementsByTagName("ProjectMain").item(0).getAttributes();

            // ProjectMain values are kept by attribute position. Index 0 becomes the project name
            // in applyLoadedProject.
            for (int i = 0; i < mainNodeMap.getLength(); i++) {
                // Example: projectName Song, version 12, numberOfTracks 2 gives mainValues Song,
                // 12, 2, so index 2 yields the track count 2.
                mainValues.add(mainNodeMap.item(i).getNodeValue());
            }

            //read master
            ProjectData masterData = null;
            NodeList masterList = document.getElementsByTagName("Master");
            // getElementsByTagName never returns null. A file without a Master element leaves
            // masterData null, and applyLoadedProject then skips the master.
            if (masterList != null && masterList.getLength() > 0) {
                masterData = new ProjectData();

                Node masterNode = masterList.item(0);
                // Master's children are read by position: 0 the EffectsCategory, 1 Plugins, as
                // writeMaster writes them. Master's volume and panning attributes are never read
                // back.
                readEffectStates(masterData, masterNode.getChildNodes().item(0));//read master effects
                readPlugins(masterData, masterNode.getChildNodes().item(1));//read master plugins
            }

            //read metronome
            TrackEffectsPanel.Settings metronomeSettings = null;
            NodeList metronomeList = document.getElementsByTagName("Metronome");
            if (metronomeList != null && metronomeList.getLength() > 0) {
                Node item = metronomeList.item(0);
                // Metronome is read by attribute name, unlike most other elements. A missing
                // attribute makes Integer.parseInt throw NumberFormatException, which loadProject
                // does not catch.
                Element element = (Element) item;
                metronomeSettings = new TrackEffectsPanel.Settings(Integer.parseInt(element.getAttribute("bpm")), Integer.parseInt(element.getAttribute("beat")), Integer.parseInt(element.getAttribute("volume")));
            }

            //get number of tracks
            int trackNumber = Integer.parseInt(mainValues.get(2));

            // The track count comes from position 2, which assumes the attributes projectName,
            // version, numberOfTracks were all written in that order. Zero tracks applies nothing,
            // and the toast appears only for files the user picked.
            if (trackNumber > 0) {
                // Each track is parsed fully into its own ProjectData before anything is applied,
                // so a parse exception stops the load before the open project is reset.
                ProjectData[] trackDataArray = new ProjectData[trackNumber];

                for (int i = 0; i < trackNumber; i++) {
                    trackDataArray[i] = new ProjectData();

                    // Children of a Track element are read by position: 0 the EffectsCategory, 1
                    // Tracks_Params (which holds the subtracks), 2 Levels, 3 Plugins. This is the
                    // order writeTrack emits them. The serializer writes no indentation, so no
                    // whitespace text nodes sit between elements. A reformatted file would shift
                    // every index. Lookup is by exact tag name, so "Track1" matches neither
                    // "Track10" nor "Tracks_Params".
                    Node trackNode = document.getElementsByTagName("Track" + i).item(0);
                    //read track effects
                    readEffectStates(trackDataArray[i], trackNode.getChildNodes().item(0));
                    //read subtracks files
                    readSubTracks(trackDataArray[i], trackNode.getChildNodes().item(1));
                    //read track levels
                    readLevels(trackDataArray[i], trackNode.getChildNodes().item(2));
                    //read plugins
                    if (trackNode.getChildNodes().getLength() > 3) {
                        // Plugins is the fourth child. A track with only three children loads with
                        // no plugins.
                        readPlugins(trackDataArray[i], trackNode.getChildNodes().item(3));
                    }
                }
                //start loading project
                applyLoadedProject(mainValues, metronomeSettings, masterData, trackDataArray);
            } else {

                if(!isInternalFile) Toast.makeText(activity,"Project track is empty",Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(activity, "Error in reading file", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The current project is reset first, then the name, metronome and master are restored. Tracks
     * then load on a worker thread behind a progress dialog that cannot be cancelled.
     * LoadTracksTask dismisses it.
     */
    private void applyLoadedProject(List<String> mainValues, TrackEffectsPanel.Settings settings, ProjectData masterData, ProjectData[] trackData) {

        AEHome aeHome = (AEHome) activity;

        //go through main variables and restore
        projectListener.onResetProject();
        // The name comes from ProjectMain position 0, so a later Save dialog opens with it and a
        // plain save overwrites the same file.
        currentProjectName = mainValues.get(0);

        //apply metronome settings
        if (settings != null) {
            // Null settings, from a file without Metronome, leave the metronome as the reset left
            // it.
            aeHome.tracks.effectsPanel.setMetronome(settings);
        }

        //restore master track, 9867566 is its id
        if (masterData != null) {
            // Master effects are applied first. updateItemData then receives the whole master
            // ProjectData, including the plugins readPlugins collected.
            applyEffects(9867566, masterData);
            aeHome.tracks.projectFiles.updateItemData(9867566, masterData);
        }

        isLoading = false;

        // A one-element array gives LoadTracksTask a flag it can change while this method still
        // holds a reference to it.
        final boolean[] loadingFinished = {false};
        // This dialog is a local passed to LoadTracksTask. It is separate from the progressDialog
        // field used by updateProgressMakePCM.
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle("Loading");
        progressDialog.setMessage("Please Wait While Loading...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // This method returns before the tracks exist.
        Thread loaderThread = new Thread(new LoadTracksTask(this, trackData, aeHome, loadingFinished, progressDialog));

        loaderThread.start();
        isLoading = false;
    }

    /**
     * Moves .ae files out of Projects into filesDir, then lists the .ae files found in filesDir.
     */
    public void refreshProjectList() {
        // The same AEHome.projectDir folder holds the .ae files that save-as writes and that this
        // method lists.
        String filesDir = AEHome.projectDir;

        String projectFiles = filesDir + "/Projects";
        File projectFilesDirectory = new File(projectFiles);

        ArrayList<String> projectFileNames = new ArrayList<>();

        if (projectFilesDirectory.exists()) {
            File[] files = projectFilesDirectory.listFiles();

            if (files.length > 0) {
                for (File file :
                        files) {
                    String fileExt = "." + FilenameUtils.getExtension(file.getPath());

                    // matches treats the argument as a regex, where "." matches any character.
                    // fileExt always starts with a dot, so only an extension of exactly "ae"
                    // matches, and ".aep" does not.
                    if (fileExt.matches(legacyExtension)) {
                        // Paths are gathered first and moved in a second loop, so the folder is
                        // not changed while its listing is walked.
                        projectFileNames.add(file.getPath());
                    }
                }

                for (String path : projectFileNames) {
                    File myFile = new File(path);

                    if (myFile.exists()) {
                        //move this file out of /Projects into the files dir
                        File filesDirectory = new File(filesDir + "/" + myFile.getName());

                        try {
                            // If the move fails, that file is skipped. It stays in Projects and is
                            // tried again on the next refresh.
                            moveFile(myFile, filesDirectory);
                        } catch (IOException e) {
                            continue;
                        }
                    }
                }
            }
        }

        ArrayList<ProjectEntry> projects = new ArrayList<>();
        //get project files from the files dir
        File filesDirectory = new File(filesDir);
        // listFiles returns null when filesDir cannot be listed. The method then returns and
        // leaves the current adapter in place.
        File[] files = filesDirectory.listFiles();
        if (files == null) {
            return;
        }

        for (File file :
                files) {
            String fileExt = "." + FilenameUtils.getExtension(file.getPath());
            if (fileExt.matches(projectExtension)) {
                String path = file.getPath();
                // Every entry gets kind 0, and its label is the base name, e.g. Song for
                // .../Song.ae.
                projects.add(new ProjectEntry(0, FilenameUtils.getBaseName(path), path));
            }
        }

        if (projects.size() > 0) {
            // The empty-text view is shown exactly when no .ae file was found.
            emptyListText.setVisibility(View.GONE);
        } else {
            emptyListText.setVisibility(View.VISIBLE);
        }
        //show in reverse listing order
        Collections.reverse(projects);
        // listFiles has no defined order, so the reversed list is not sorted by name or date. New
        // listeners, each capturing this list, are attached on every refresh.
        ProjectListAdapter adapter = new ProjectListAdapter(activity, projects);
        projectListView.setAdapter(adapter);
        projectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the reversed list, which is the same list object the adapter
                // displays.
                ProjectEntry item = projects.get(position);
                // Every entry built above has kind 0.
                if (item.kind == 0) {//project file clicked
                    ((AEHome) activity).tracks.mediaController.stopButton.performClick();
                    //then load
                    confirmLoadProject(item.path);
                }
            }
        });
        projectListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The size check avoids indexing an empty list. Returning false there leaves the
                // long press unhandled.
                if (projects.size() > 0) {
                    ProjectEntry entry = projects.get(position);

                    if (entry.kind != 1) {
                        final String projectFilePath = entry.path;
                        final File projectFile = new File(projectFilePath);

                        // The local name shadows the field with the same object, used to build the
                        // dialog and its views.
                        Activity activity = ((Activity) ProjectManager.this.activity);

                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);

                        LinearLayout layout = new LinearLayout(activity);
                        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        // setPadding takes pixels, so this 40 is not scaled for screen density.
                        layout.setPadding(40, 40, 40, 40);
                        layout.setOrientation(LinearLayout.VERTICAL);

                        builder.setTitle(" Delete Project: " + entry.name);

                        TextView message = new TextView(activity);
                        message.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        message.setText("Are you sure to delete project");
                        // Colors are fixed, black for the message and gray for the checkbox,
                        // whatever the dialog theme.
                        message.setTextColor(Color.BLACK);

                        layout.addView(message);

                        final CheckBox projectDirCheck = new CheckBox(activity);
                        projectDirCheck.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        projectDirCheck.setText("Delete project directory too");
                        projectDirCheck.setTextSize(12);
                        projectDirCheck.setTextColor(Color.GRAY);
                        // Checked by default, so accepting without touching the box also removes
                        // the project's media folder.
                        projectDirCheck.setChecked(true);
                        layout.addView(projectDirCheck);

                        builder.setView(layout);

                        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // If the file was already gone nothing is deleted, but the list is
                                // still refreshed below.
                                if (projectFile.exists()) {
                                    //check if a project is open and it name matches the one to be deleted
                                    String fileName = projectFile.getName();
                                    // The extension is stripped and the name compared
                                    // case-insensitively with the open project. A match resets the
                                    // open project before its files are deleted.
                                    fileName = fileName.substring(0, fileName.lastIndexOf('.'));
                                    if (fileName.equalsIgnoreCase(currentProjectName)) {
                                        projectListener.onResetProject();//reset the current project
                                        currentProjectName = "";
                                    }

                                    if (projectDirCheck.isChecked()) {
                                        // The project's media folder has the same base name under
                                        // projectsDir.
                                        File projectFileDir = new File(projectsDir + File.separator + fileName);

                                        if (projectFileDir.exists()) {
                                            deleteRecursively(projectFileDir);
                                        }
                                    }

                                    // The file is deleted after its media folder, and the result
                                    // of delete is ignored.
                                    projectFile.delete();
                                }
                                // Refreshing rebuilds the adapter and listeners, dropping the
                                // deleted entry from the list.
                                refreshProjectList();
                            }
                        });

                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        builder.create().show();

                        // Returning true consumes the long press, so the click that would load the
                        // project does not also fire.
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Returns the file name even when nothing was written. Only an existing file is overwritten,
     * and an unnamed project maps to temp_project.tmp.
     */
    public String saveProjectToTemp() {
        String filesDir = AEHome.projectDir;
        String fileName;
        File file;
        if (currentProjectName.isEmpty()) {
            fileName = "temp_project.tmp";
            file = new File(filesDir + File.separator + "temp_project.tmp");
        } else {
            // Example: name Song gives <projectDir>/Song.ae and returns Song.ae, whether or not
            // that file was written.
            file = new File(filesDir + File.separator + currentProjectName + ".ae");
            fileName = currentProjectName + ".ae";
        }

        //only overwrite an existing project file
        if (file.exists()) {
            saveProject(file);
        }
        return fileName;
    }

    /**
     * onProjectReset is called before loading, on New, after save-as, and when the open project is
     * deleted.
     */
    public interface ProjectListener {
        /**
         * applyLoadedProject calls this before restoring anything, so whatever it clears is then
         * refilled from the file.
         */
        void onResetProject();

        // The export is locked in this version (isPro is false), so nothing stops or exports.
        default void stopPlayback() {
        }

        default void export(int final_format, String title, boolean withMaster) {
        }
    }

    /**
     * Shows each ProjectEntry as one row with its name centred in white beside the dialog icon.
     */
    private class ProjectListAdapter extends ArrayAdapter<ProjectEntry> {

        private final Activity activity;
        /**
         * ps is the same list given to super, so getView and refreshProjectList's click handlers
         * index the same entries.
         */
        private final ArrayList<ProjectEntry> ps;

        public ProjectListAdapter(Activity activity, ArrayList<ProjectEntry> ps) {
            // The layout id passed to super is not used for rows, since getView inflates
            // project_item itself.
            super(activity, R.layout.project_item, ps);
            this.activity = activity;
            this.ps = ps;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ProjectEntry p = ps.get(position);
            LayoutInflater inflater = activity.getLayoutInflater();

            View rowView = inflater.inflate(R.layout.project_item, null, true);

            TextView itemName = rowView.findViewById(R.id.project_item_name);
            itemName.setTextColor(Color.WHITE);
            itemName.setGravity(Gravity.CENTER);

            ImageView itemIcon = rowView.findViewById(R.id.project_item_icon);

            // Padding of 10 is in pixels on every side of the icon.
            itemIcon.setPadding(10,10,10,10);

            itemName.setText(p.name);
            // Every row shows the same icon; only the name text differs.
            itemIcon.setImageResource(R.drawable.icon_dialog);

            return rowView;
        }
    }

    //class for holding project list items (kind, project name and file path)
    private class ProjectEntry {
        /**
         * 0 marks a project file. Long-click deletion acts on any kind other than 1.
         */
        public int kind;
        public String name;
        /**
         * Absolute path of the .ae file, used both to load it and to delete it.
         */
        public String path;

        public ProjectEntry(int kind, String name, String path) {
            this.kind = kind;
            this.name = name;
            this.path = path;
        }
    }
    /**
     * Parsed values for one track or for the master, kept as the strings read from the file.
     */
    public class ProjectData {

        /**
         * Raw text of the track's Tracks_Params attributes, filled by readSubTracks.
         */
        public ArrayList<String> trackAttributes;
        /**
         * Each list holds the effect's state followed by its parameter positions, as text, for
         * applyEffects to parse.
         */
        public ArrayList<String> eqValues, reverbValues, compressorValues, echoValues, flangerValues;
        public ArrayList<PieceData> pieceList;
        public ArrayList<LevelData> levelList;
        public ProjectPlaceholder extras;
        /**
         * Filled by readSubTracks with one entry per subtrack whose media was found.
         */
        public ArrayList<SubTrackData> subTrackList;
        /**
         * Filled by readPlugins, one state per plugin item in file order.
         */
        public ArrayList<PluginListView.PluginState> plugins;

        /**
         * Every list starts empty, so an element absent from the file leaves an empty list rather
         * than null.
         */
        public ProjectData() {
            trackAttributes = new ArrayList<>();

            eqValues = new ArrayList<>();
            reverbValues = new ArrayList<>();
            compressorValues = new ArrayList<>();
            echoValues = new ArrayList<>();
            flangerValues = new ArrayList<>();
            pieceList = new ArrayList<>();
            levelList = new ArrayList<>();
            extras = new ProjectPlaceholder();
            subTrackList = new ArrayList<>();
            plugins = new ArrayList<>();
        }
    }
    /**
     * Holds one subtrack as loaded: the path string exactly as stored and its pieces in file
     * order.
     */
    public class SubTrackData {
        public ArrayList<PieceData> pieces;
        public String songPath;

        public SubTrackData(String songPath) {
            pieces = new ArrayList<>();
            this.songPath = songPath;
        }
    }
    public class ProjectPlaceholder {
    }

}
