/*
 * Builds a vertical stack of getNumPlugin() effect slots for one track, and each slot holds at
 * most one EffectPlugin. Tapping an empty slot's name opens a dialog that lists pluginDefs.
 * Picking an entry runs loadEffect, which creates the effect with the next id from nextEffectId,
 * attaches it to trackId and links its enable state to the slot's menu and background. The arrow
 * button or a long press opens a hidden spinner that removes or toggles the effect. The outer view
 * owns the plugin list, id counter, track id and item height that every slot reads, and
 * PluginState records move slot contents out and back by slot index.
 */
package com.velnorel.audioelementsdemo.plugin;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import com.velnorel.audioelementsdemo.R;
import com.velnorel.audioelementsdemo.UI.AdDismisser;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * view showing list of effects
 */
public class PluginListView extends FrameLayout {
    /**
     * Vertical gap in pixels between stacked slots; onSizeChanged adds it to itemHeight for each
     * slot's step.
     */
    public static int getGap() { return 10; }
    /**
     * Slot count: it sizes the slots array and bounds every loop over it, so changing it also
     * changes the view's height.
     */
    public static int getNumPlugin() { return 4; }

    // slot view
    public class PluginSlot extends FrameLayout {
        /**
         * Effect currently loaded, or null for an empty slot; nameView's click handler and the
         * menu both branch on it.
         */
        EffectPlugin           effect;
        SelectSpinner          spinner;
        Button                 arrowButton;
        TextView               nameView;
        /**
         * Backing list of the spinner's adapter: index 0 is the remove entry and index 1 the
         * on/off label, which loadEffect, clearEffect and the selection handler rewrite in place.
         */
        ArrayList<String>      menuItems;

        public PluginSlot(Context context) {
            super(context);
            effect = null;
            menuItems = new ArrayList<>();
            spinner = new SelectSpinner(context);
            arrowButton = new Button(context);
            nameView = new TextView(context);
            addView(spinner);
            addView(nameView);
            addView(arrowButton);

            nameView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));
            arrowButton.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));
            // The spinner itself is never seen, because it is invisible and 0x0; only its popup
            // appears when the arrow or a long press calls performClick.
            spinner.setVisibility(INVISIBLE);
            spinner.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
            menuItems.add("Remove Effect");
            menuItems.add("Turn On");
            ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, menuItems);
            spinner.setAdapter(adapter);

            nameView.setBackgroundResource(R.drawable.plugin_btn);
            arrowButton.setBackgroundResource(R.drawable.plugin_btn);
            arrowButton.setText(context.getResources().getString(R.string.bottom_arrow));
            arrowButton.setTextSize(12f);
            arrowButton.setTextColor(0xFFFFFFFF);
            nameView.setText("");
            nameView.setTypeface(Typeface.DEFAULT_BOLD);
            nameView.setTextColor(Color.BLACK);
            nameView.setGravity(Gravity.CENTER);
            nameView.setLines(1);
            // click events
            arrowButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    spinner.performClick();
                }
            });
            nameView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty slot offers the plugin list; a loaded slot opens its effect's
                    // editor instead.
                    if (effect == null) {
                        showFileExplorer();
                    } else {
                        effect.openEditor();
                    }
                }
            });

            nameView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    spinner.performClick();
                    // The long press is consumed, so the click handler does not also run on
                    // release.
                    return true;
                }
            });

            // Registered through the custom setter, so it runs on every setSelection, including a
            // pick of the row already selected; position 0 removes the effect and position 1
            // toggles it.
            spinner.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position == 0) {
                        clearEffect();
                    } else if (position == 1) {
                        // The local shadows the field. A toggle on an empty slot does nothing, and
                        // toggleEnabled's result picks the label for the opposite action, e.g.
                        // true leaves "Turn Off".
                        EffectPlugin  effect = PluginSlot.this.effect;
                        if (effect != null) {
                            if (effect.toggleEnabled()) {
                                menuItems.set(position, "Turn Off");
                            } else {
                                menuItems.set(position, "Turn On");
                            }
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

        }

        /**
         * Inflates the explorer layout and fills its list with pluginDefs through PluginAdapter;
         * tapping a row loads that entry with its editor open and then dismisses the dialog.
         */
        private void showFileExplorer() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.file_explorer, null, false);
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Dialog_Alert);
            final ListView listView = v.findViewById(R.id.list);
            TextView infotext = v.findViewById(R.id.explo_text);
            infotext.setGravity(Gravity.CENTER);
            ListAdapter adapter = new PluginAdapter(context, pluginDefs, 0);
            listView.setAdapter(adapter);
            builder.setView(v);
            final AlertDialog  dialog = builder.create();

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    loadEffect(pos, true);
                    dialog.dismiss();
                }
            });
            // The window is sized only after show(): 90% of the screen height by 40% of its width.
            dialog.show();

            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(dm);

            // On a display 1920 wide by 1080 high this gives a dialog 768 wide and 972 high.
            int h = (int)(dm.heightPixels * 0.9f);
            int w = (int)(dm.widthPixels * 0.4f);
            dialog.getWindow().setLayout(w, h);
        }

        /**
         * Creates the pos-th entry of pluginDefs. Advanced entries only show the AdDismisser
         * prompt and return, leaving the slot as it was. The id counter advances on every create
         * call, and if create returns null nothing else changes.
         */
        private void loadEffect(int pos, boolean openEditor) {
            if (pluginDefs.get(pos).isAdvanced) {
                AdDismisser.showPrompt(context);
                return;
            }

            EffectPlugin newEffect = EffectPlugin.create(context, pluginDefs.get(pos).name,
                    nextEffectId++);
            if (newEffect != null) {
                // The effect is attached to this view's track before the slot adopts it.
                newEffect.attach(trackId);
                effect = newEffect;
                nameView.setText(pluginDefs.get(pos).name);
                nameView.setBackgroundResource(R.drawable.plugin_btn_on);
                if (openEditor) {
                    newEffect.openEditor();
                }
                // listen to the effect enable change
                menuItems.set(1, "Turn Off");
                // A new effect is shown as on: the menu offers "Turn Off" and the background uses
                // the on drawable. This listener then keeps both in step with every enable change
                // the effect reports.
                newEffect.setOnEnabledChangeListener(new EffectPlugin.OnEnabledChangeListener() {
                    @Override
                    public void onEnabledChanged(boolean enabled) {
                        if (enabled) {
                            menuItems.set(1, "Turn Off");
                            nameView.setBackgroundResource(R.drawable.plugin_btn_on);
                        } else {
                            menuItems.set(1, "Turn On");
                            nameView.setBackgroundResource(R.drawable.plugin_btn);
                        }
                    }
                });
            }
        }

        /**
         * Snapshots the name, the enabled flag and each param's savedValue, and returns null for
         * an empty slot, so callers check hasEffect first.
         */
        public PluginState saveState() {
            EffectPlugin  efx = effect;
            PluginState state = null;

            if (efx != null) {
                state = new PluginState(efx.name, efx.isEnabled(), efx.params.length);
                for (int i = 0; i < efx.params.length; i++) {
                    state.setValue(i, efx.params[i].savedValue);
                }
            }
            return state;
        }

        public boolean hasEffect() {
            return effect != null;
        }

        /**
         * Finds the first pluginDefs entry whose name matches state.name ignoring case; effectId
         * tracks its index because loadEffect takes a position. The effect is created with its
         * editor closed, then the enabled flag and the params are applied in order. With no match
         * the slot is left untouched.
         */
        public void restoreState(PluginState state) {
            int effectId = 0;
            // restore plugin object
            for (EffectPlugin.PluginInfo info : pluginDefs) {
                if (info.name.equalsIgnoreCase(state.name)) {
                    // create a effect of proper type
                    loadEffect(effectId, false);
                    // Read back from the field because loadEffect returns nothing; it stays null
                    // here if create returned null on an empty slot.
                    EffectPlugin   efx = effect;

                    if (efx != null) {
                        efx.setEnabled(state.enabled);
                        for (int i = 0; i < state.values.length; i++) {
                            efx.setParam(i, state.values[i]);
                        }
                    }
                    break;
                }
                effectId++;
            }
        }

        /**
         * Detaches the effect and resets the name, background and menu label to the empty look; on
         * an empty slot it does nothing. releaseSlots runs it on every slot.
         */
        public void clearEffect() {
            EffectPlugin  effect = this.effect;
            if (effect != null) {
                effect.detach();
                this.effect = null;
                nameView.setBackgroundResource(R.drawable.plugin_btn);
                nameView.setText("");
                menuItems.set(1, "Turn On");
            }
        }

        //--------------------- override method ----------------------------------------//
        @Override
        public void onSizeChanged(int w, int h, int ow, int oh) {
            // The arrow is an itemHeight square at x=0 and the name fills the rest of the width.
            // E.g. width 300 with itemHeight 60 gives a 240x60 name at x=60, and the 0x0 spinner
            // is moved to that same x.
            int y = itemHeight;
            nameView.setLayoutParams(new FrameLayout.LayoutParams(w - y, y));
            arrowButton.setLayoutParams(new FrameLayout.LayoutParams(y, y));
            nameView.setX(y);
            spinner.setX(y);
        }

        /////////////////////// Spinner ////////////////////////////
        public class SelectSpinner extends AppCompatSpinner {
            OnItemSelectedListener   itemListener;

            public SelectSpinner(Context context) {
                super(context);
            }

            /**
             * Stores the listener in a separate field instead of the standard one, so the override
             * below decides when it fires.
             */
            public void setOnItemSelectedEvenIfUnchangedListener(OnItemSelectedListener listener) {
                itemListener = listener;
            }

            /**
             * Reports every setSelection call, even one that repeats the current position, with
             * null parent and view, so handlers may use only position.
             */
            @Override
            public void setSelection(int pos) {
                super.setSelection(pos);
                if (itemListener != null) {
                    itemListener.onItemSelected(null, null, pos, 0);
                }
            }
        }

        /////////////////// Plugin adapter //////////////////////////
        private class PluginAdapter extends ArrayAdapter<EffectPlugin.PluginInfo> {
            private final Context    context;
            private final List<EffectPlugin.PluginInfo> pluginDefs;

            public PluginAdapter(Context context, final List<EffectPlugin.PluginInfo> list,
                                 int resource) {
                super(context, R.layout.pluginlist_item, list);
                this.context = context;
                pluginDefs = list;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                View rowView = inflater.inflate(R.layout.pluginlist_item, null, true);

                TextView textView = rowView.findViewById(R.id.plugin_name_item);
                TextView tv1      = rowView.findViewById(R.id.plugin_is_pro);
                String name = pluginDefs.get(position).name;
                textView.setText(name);
                // A new row is inflated on every call, without reusing convertView; the tag holds
                // the row index as a string. Advanced entries show "PRO", and loadEffect refuses
                // them.
                rowView.setTag(String.valueOf(position));
                // set pro info
                tv1.setText(pluginDefs.get(position).isAdvanced ? "PRO" : "");

                return rowView;
            }
        }
    }

    /**
     * Saved contents of one slot: plugin name, enabled flag, one value per parameter, and the slot
     * index that getPluginSaveParam fills in.
     */
    public static class PluginState {
        public String    name;
        public boolean   enabled = true;
        public int       paramCount;
        public float[]   values;
        public int       slot;

        PluginState() {}
        PluginState(String name, boolean enabled, int paramCount) {
            this.name = name;
            this.enabled = enabled;
            this.paramCount = paramCount;
            // values stays null when paramCount is 0 or less.
            if (paramCount > 0) {
                values = new float[paramCount];
            }
        }

        public static PluginState create() { return new PluginState(); }

        public void setValue(int i, float v) {
            // Indices at or beyond values.length are dropped silently.
            if (i < values.length)  values[i] = v;
        }
    }

    /////////////////// main class /////////////////////////////
    private Context context;
    PluginSlot[] slots;
    /**
     * Slot height in pixels from plugin_item_height; initSlots reads it and both onSizeChanged
     * methods use it.
     */
    int    itemHeight;
    private int trackId;

    /**
     * Shared by every slot. loadEffect and restoreState index it by position, so its order is also
     * the order of the explorer list.
     */
    final List<EffectPlugin.PluginInfo> pluginDefs;
    /**
     * Next id passed to EffectPlugin.create; it is shared across slots, so each create call in
     * this view gets a different value.
     */
    private int               nextEffectId = 894;

    public PluginListView(Context context, int trackId) {
        super(context);
        // context must be assigned before initSlots, which reads the item height from it and
        // builds each slot with it.
        slots = new PluginSlot[getNumPlugin()];
        pluginDefs  = EffectPlugin.getAllPlugins();
        this.context = context;
        this.trackId = trackId;
        initSlots();
    }

    private void initSlots() {
        itemHeight = (int)context.getResources().getDimension(R.dimen.plugin_item_height);
        for (int i = 0; i < getNumPlugin(); i++) {
            PluginSlot slot = slots[i] = new PluginSlot(context);
            addView(slot);
        }
    }

    public void releaseSlots() {
        for(PluginSlot slot : slots) {
            slot.clearEffect();
        }
    }

    /**
     * Only occupied slots produce entries, and each is stamped with its index so
     * setPluginSaveParam can return it to the same slot.
     */
    public List<PluginState> getPluginSaveParam() {
        ArrayList<PluginState> state = new ArrayList<>();
        for (int i = 0; i < getNumPlugin(); i++) {
            if (slots[i].hasEffect()) {
                PluginState ps = slots[i].saveState();
                ps.slot = i;
                state.add(ps);
            }
        }
        return state;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Slots step by itemHeight plus the gap: with itemHeight 60 they sit at y 0, 70, 140 and
        // 210, and the height becomes 280.
        int y = itemHeight;
        for (int i = 0; i < getNumPlugin(); i++) {
            slots[i].setY((y + getGap()) * i);
        }
        getLayoutParams().height = (y + getGap()) * getNumPlugin();
        // Size changes made inside a layout pass are dropped, so the list is laid out once more.
        post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        });
    }
    /**
     * Each state goes to slots[state.slot], so its slot index has to be below getNumPlugin().
     */
    public void setPluginSaveParam(ArrayList<PluginState> param) {
        PluginSlot slot;
        for (PluginState state : param) {
            slot = slots[state.slot];
            if (slot != null) {
                slot.restoreState(state);
            }
        }
    }
}
