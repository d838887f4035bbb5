/*
 * A dialog that lets the user browse folders and pick one audio file. loadDirectory reads one
 * folder into two parallel lists, filePaths and displayNames. updateAdapter turns the names into
 * an array for FileListAdapter and routes row clicks to handleItemClick. A click on a readable
 * folder calls loadDirectory again. A click on a file reports its path and base name to the stored
 * FileSelectionListener and closes the dialog. Nothing is listed until loadDirectory is first
 * called.
 */
package com.velnorel.audioelementsdemo.UI;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.velnorel.audioelementsdemo.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class FileExplorerDialog extends AppCompatDialog
{
	/**
	 * filePaths and displayNames are kept in step: entry i of each describes the same row, and
	 * handleItemClick looks up the clicked row's position in filePaths.
	 */
	private List<String> filePaths = null;
	private List<String> displayNames = null;
	private String [] displayArray = null;
	/**
	 * Case-insensitive regexes that must match the whole file name, so "Song.MP3" matches
	 * musicPattern and "kit.aete" matches aetPattern, but "song.mp3.txt" matches neither.
	 */
	private String musicPattern = "(?i:.*\\.(mp3|wav|m4a|aac))";
	private String aetPattern = "(?i:.*\\.(aet|aete))";
	ListView listView;
	Activity activity;
	File currentFile;
	FileSelectionListener listener;

	/**
	 * Chooses which of the two patterns loadDirectory applies to files.
	 */
	boolean samplesOnly = false;

	public FileExplorerDialog(Activity activity, boolean samplesOnly)
	{
		super(activity);
		setContentView(R.layout.file_explorer);
		listView = findViewById(R.id.list);
		this.samplesOnly = samplesOnly;
		this.activity = activity;
	}

    /**
     * Builds each row from its display string, using a marker suffix or marker value to pick the
     * folder, back or music icon.
     */
    public class FileListAdapter extends ArrayAdapter<String>
    {
        private final Activity activity;
        private final String[] items;

        public FileListAdapter(Activity activity, String[] items)
        {
            super(activity, R.layout.singlelist, items);
            this.activity = activity;
            this.items = items;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent)
        {
            LayoutInflater inflater = activity.getLayoutInflater();
            View rowView = inflater.inflate(R.layout.singlelist, null, true);
            TextView txtTitle = rowView.findViewById(R.id.txt);
            txtTitle.setGravity(Gravity.CENTER);

            ImageView imageView = rowView.findViewById(R.id.img);
            imageView.setPadding(10, 10, 10, 10);
            int drawableId;

            // A folder entry is its name followed by "is dir", which is six characters, so
            // "Drumsis dir" is shown as "Drums".
            if(items[i].contains("is dir"))
            {
                // strip the trailing "is dir" marker
                txtTitle.setText(items[i].substring(0, items[i].length()-6));

                drawableId = R.drawable.folder_music;
            }
            else if(items[i].contains("back1543"))
            {
                txtTitle.setText("Go Back Folder");
                drawableId = R.drawable.back_icon;
            }
            else
            {
                txtTitle.setText(items[i]);
                drawableId = R.drawable.music_icon_black;
            }

            imageView.setImageResource(drawableId);
            return rowView;

        }
    }

	private void handleItemClick(AdapterView<?> adapter, View v, int position,
						   long id) 
	{
		// The position is valid for filePaths because displayArray was copied from displayNames in
		// the same order.
		File file = new File(filePaths.get(position));

        if(file.isDirectory())
        {
            // A folder that cannot be read is not opened; a dialog with only an OK button is shown
            // instead.
            if(file.canRead())
            {
                loadDirectory(filePaths.get(position));
			}
            else
            {
                new AlertDialog.Builder(activity)
                        .setIcon(R.drawable.music_icon_black)
                        .setTitle("Please select a Music File")
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener()
                                {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which)
                                    {}
                                }).show();
            }
        }
        else
        {
            String selectedFileString= filePaths.get(position);
			// The prefix is everything before the last dot, so "beat.loop.wav" gives "beat.loop".
			// Files reach this branch only after matching a pattern that requires an extension.
			int dot = file.getName().lastIndexOf('.');
			String prefix = file.getName().substring(0, dot);
			listener.onFileSelected(selectedFileString, prefix);
			dismiss();
		}
	}

	/**
	 * Compares names with String.compareTo, which is case-sensitive, so "Zed" sorts before
	 * "apple".
	 */
	Comparator<? super File> fileNameComparator = (new Comparator<File>()
	{
		@Override
		public int compare(File lhs, File rhs) {
			return lhs.getName().compareTo(rhs.getName());
		}
	});

	public void updateAdapter()
    {
        // The array is sized first, so toArray fills it in list order.
        displayArray = new String[displayNames.size()];
        displayArray = displayNames.toArray(displayArray);
		FileListAdapter adapter = new FileListAdapter(activity, displayArray);

		listView.setAdapter(adapter);
		// The click listener is set again on every refresh, together with the new adapter.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position,
									long id)
			{
				handleItemClick(adapter, v, position, id);
			}
		});
	}

	public void loadDirectory(String dirPath) 
	{
		displayNames = new ArrayList<String>();
		filePaths = new ArrayList<String>();

		File fileDir = new File(dirPath);

		File[] directoryContents = fileDir.listFiles();
		// For an unreadable or missing folder, both lists are reset but the list view is not
		// refreshed. An empty folder shows empty, with its way back.
		if (directoryContents != null) 
        {

			if(fileNameComparator != null) {
				Arrays.sort(directoryContents, fileNameComparator);
			}

			// The root folder gets no back row. Other folders get one only when their parent can
			// be read.
			if(!dirPath.equals("/"))
            {
				if(new File(fileDir.getParent()).canRead()) {
					// marker entry for the parent folder
					displayNames.add("back1543");
					filePaths.add(fileDir.getParent());
				}
			}

            for (int i = 0; i < directoryContents.length; ++i)
            {
                currentFile = directoryContents[i];

				// Only directories pass, and only if they are not hidden and their name does not
				// start with a dot. This loop runs before the file loop, so folders are listed
				// above files.
				if (!(currentFile.isDirectory() && !currentFile.getName().startsWith(".") && !currentFile.isHidden())) continue;


                filePaths.add(currentFile.getPath());
				displayNames.add(currentFile.getName()+"is dir");
            }

			//files
			for (int i = 0; i < directoryContents.length; ++i) 
            {
				currentFile = directoryContents[i];

				// When samplesOnly is true, aetPattern is used; otherwise musicPattern.
				if (currentFile.getName().matches(samplesOnly ? aetPattern :  musicPattern))
                {
                    filePaths.add(currentFile.getPath());
                    // getBaseName drops the folder and the extension, so "/music/a.wav" is shown
                    // as "a".
                    String displayName = FilenameUtils.getBaseName(currentFile.getPath());

					displayNames.add(displayName);
				}
			}
			// The list view is refreshed only on this successful path.
			updateAdapter();
		}
	}

	public interface FileSelectionListener
	{
		void onFileSelected(String file, String prefix);
	}

	public void setSelectionListener(FileSelectionListener listener)
	{
		this.listener = listener;
	}
}
