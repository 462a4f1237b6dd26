/*
 * Shows and edits reading settings: a font-size label, the chosen dictionary, and a checkbox for
 * that dictionary's offline app. All values are read from and written to the shared AppPrefs
 * instance. onViewCreated binds the views, fills them from stored values and wires the click
 * handlers; each handler saves first and refreshes the labels afterwards. The stored dictionary is
 * a JSON object string, and the checkbox is enabled only when that object has a non-blank
 * pkg_offline entry. After each offline change, the host activity, cast to DictionaryAdActivity,
 * is asked to update its float button.
 */
package com.cyritec.listeningenglish.activity.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cyritec.listeningenglish.R;
import com.cyritec.listeningenglish.activity.DictionaryAdActivity;
import com.cyritec.listeningenglish.prefs.AppPrefs;
import com.cyritec.listeningenglish.utils.AppUtils;
import com.cyritec.listeningenglish.utils.Logger;
import com.cyritec.listeningenglish.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends BaseFragment {

    /**
     * Set in onViewCreated and read by every helper below, so none of them may run before the view
     * is created.
     */
    private AppPrefs prefs;
    private View fontSizeLayout;
    private TextView fontSizeText;
    private View dictLayout;
    private CheckBox offlineCheckBox;
    private TextView dictNameText;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    /**
     * Left empty; all views are bound in onViewCreated instead.
     */
    @Override
    protected void setupViews(View view) {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_setting;
    }
    @Override
    protected void onAfterCreate() {
        super.onAfterCreate();
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        prefs = AppPrefs.getInstance(getContext());
        fontSizeLayout = view.findViewById(R.id.layout_font_size);
        fontSizeText = (TextView) view.findViewById(R.id.txt_font_size);
        dictLayout = view.findViewById(R.id.layout_dict);
        offlineCheckBox = (CheckBox) view.findViewById(R.id.cb_dict_offline);
        dictNameText = (TextView) view.findViewById(R.id.txt_dict);

        // Both calls read prefs, so they must follow its assignment on the line above.
        updateFontSizeLabel();
        refreshDictionary();

        fontSizeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFontSizeDialog();
            }
        });

        dictLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker is static and takes prefs and context explicitly; the Runnable
                // refreshes the name and checkbox only after a dictionary has been saved.
                showDictionaryPicker(prefs, getContext(), new Runnable() {
                    @Override
                    public void run() {
                        refreshDictionary();
                    }
                });
            }
        });

        offlineCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A CompoundButton toggles before its click listener runs, so isChecked already
                // holds the new value that is stored here.
                prefs.setDictOfflineEnabled(offlineCheckBox.isChecked());
                if (offlineCheckBox.isChecked())
                    promptDictInstall();

                // If the host is another activity, the cast throws; the exception is only printed,
                // and the setting saved above stays saved.
                try {
                    ((DictionaryAdActivity) getActivity()).updateFloatButtonVisibility();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Maps the stored index 0, 1 or 2 to a label; any other value, for example 5, shows the same
     * label as 0. With no stored value, prefs returns 1, which gives Medium.
     */
    private void updateFontSizeLabel() {
        switch (prefs.getFontSize()) {
            case 0:
                fontSizeText.setText("Small");
                break;
            case 1:
                fontSizeText.setText("Medium");
                break;
            case 2:
                fontSizeText.setText("Large");
                break;
            default:
                fontSizeText.setText("Small");
                break;
        }
    }

    /**
     * Rebuilds the dictionary name and the checkbox from the stored JSON. The box starts disabled,
     * so a parse failure or a missing or blank pkg_offline leaves it disabled and, below,
     * unchecked. An object with a non-blank pkg_offline enables it, and if offline use was saved
     * as true, the install prompt may appear.
     */
    private void refreshDictionary() {
        offlineCheckBox.setEnabled(false);

        try {
            JSONObject object = new JSONObject(prefs.getDictTranslate());
            // getString throws JSONException when name is absent, which skips the enable step and
            // goes straight to the catch.
            dictNameText.setText(object.getString("name"));

            if (object.has("pkg_offline") && !StringUtils.isBlank(object.getString("pkg_offline"))) {
                offlineCheckBox.setEnabled(true);

                // Read from the setting, as the box only shows it after the setChecked below.
                if (prefs.isDictOfflineEnabled())
                    promptDictInstall();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A disabled box is only unchecked in the view; the stored offline setting keeps its
        // value.
        if (offlineCheckBox.isEnabled())
            offlineCheckBox.setChecked(prefs.isDictOfflineEnabled());
        else
            offlineCheckBox.setChecked(false);

        try {
            ((DictionaryAdActivity) getActivity()).updateFloatButtonVisibility();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers to install the offline dictionary app. It returns at once while the box is disabled,
     * which is why refreshDictionary enables the box before calling here. No dialog appears when
     * pkg_offline is absent or that package is already installed.
     */
    private void promptDictInstall() {
        if (!offlineCheckBox.isEnabled())
            return;

        try {
            JSONObject object = new JSONObject(prefs.getDictTranslate());
            if (object.has("pkg_offline")) {
                final String packageName = object.getString("pkg_offline");
                if (!AppUtils.isPackageInstalled(packageName, getContext())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage("Dictionary application is not installed. Install now?");
                    builder.setPositiveButton("Install", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppUtils.openAppOrStore(getContext(), packageName);
                        }
                    });

                    // Later only closes the dialog; the offline setting, true in both callers, is
                    // not changed.
                    builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    builder.show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The tapped position 0, 1 or 2 is stored directly as the font size, so this item order must
     * match the switch in updateFontSizeLabel.
     */
    private void showFontSizeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setItems(new String[]{
                "Small",
                "Medium",
                "Large"
        }, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int position) {
                Logger.logInfo("Select position dialog", String.valueOf(position));
                prefs.setFontSize(position);
                updateFontSizeLabel();
            }
        });
        builder.show();
    }

    /**
     * Lists each dictionary in the stored JSON array by its name. On a tap, it saves that whole
     * element as the current dictionary string and then runs onDone, which may be null. A
     * malformed list, or an entry without name, throws before any dialog is built, so nothing is
     * shown. Being static, it needs no fragment instance.
     */
    public static void showDictionaryPicker(final AppPrefs prefs, Context context, final Runnable onDone) {
        try {
            final JSONArray array = new JSONArray(prefs.getDictList());
            String[] dictNames = new String[array.length()];
            for (int i = 0; i < dictNames.length; i++)
                dictNames[i] = array.getJSONObject(i).getString("name");

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setItems(dictNames, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int position) {
                    Logger.logInfo("Select position dialog", String.valueOf(position));
                    try {
                        // The captured array is reused, so the saved object is exactly the listed
                        // entry, including any pkg_offline field that refreshDictionary checks.
                        prefs.setDictTranslate(array.getJSONObject(position).toString());
                        if (onDone != null)
                            onDone.run();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            builder.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
