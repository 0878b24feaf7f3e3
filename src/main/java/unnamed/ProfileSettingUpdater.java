/*
 * Merges a change into a caller profile. In the section chosen by mode, it removes the entry with
 * the given name, adds the single entry taken from the update, or does both so the new entry takes
 * the old one's place. A case it cannot carry out returns null rather than a partial profile. When
 * the added entry names a tone the profile lacks, the tone given to the constructor is appended to
 * the profile's tone list, and if that tone does not match, the merge fails.
 */
package unnamed;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import unnamed.CallerSettings.CallerGroup;
import unnamed.CallerSettings.CallerSetting;
import unnamed.CallerSettings.CallerSettingDetail;
import unnamed.CallerSettings.Selection;

public class ProfileSettingUpdater implements ProfileManager.ProfileMerger {

    public final String mode;
    public final String settingName;
    public final boolean addSetting;
    public final Models.Tone setting;

    public ProfileSettingUpdater(String mode, String settingName, boolean addSetting, Models.Tone setting) {
        // A null name with no add would change nothing, so it is rejected; a null name with an add
        // means a pure insert.
        if (settingName == null && !addSetting) {
            throw new IllegalArgumentException();
        }
        this.mode = mode;
        this.settingName = settingName;
        this.addSetting = addSetting;
        // A tone marked ignored is dropped here, so it is never added to the tone list later.
        this.setting = setting != null && setting.ignored ? null : setting;
    }

    @Override
    public CallerSetting merge(CallerSetting profile, CallerSetting update) {
        // Adding needs an update to copy from, so without one the merge fails.
        if (update == null && addSetting) {
            return null;
        }
        CallerSetting.Builder rs = CallerSetting.toBuilder(profile);
        // A pure add counts as done from the start, but a removal counts only once a matching name
        // is found.
        boolean didSomething = settingName == null;
        CallerSettingDetail addedSetting = null;
        switch (mode) {
            case "caller": {
                // The new selection takes the place of the removed one, or goes first.
                int insertIndex = 0;
                List<Selection> selections = new ArrayList<>(profile.entries);
                if (settingName != null) {
                    // Only the first match is removed.
                    for (int index = 0; index < selections.size(); ++index) {
                        Selection selection = selections.get(index);
                        if (settingName.equals(selection.detail.getName())) {
                            selections.remove(index);
                            insertIndex = index;
                            didSomething = true;
                            break;
                        }
                    }
                }
                if (addSetting) {
                    // The update must hold exactly one selection; zero or several abort the merge.
                    if (update.getSelectionCount() != 1) {
                        return null;
                    } else {
                        Selection newSelection = update.getSelection(0);
                        if (newSelection == null) {
                            throw null;
                        }
                        selections.add(insertIndex, newSelection);
                        addedSetting = newSelection.detail;
                    }
                }
                rs.clearSelections().addAllSelections(selections);
                break;
            }
            case "group": {
                // The new entry takes the place of the removed one, or goes first.
                int insertIndex = 0;
                List<CallerGroup> groups = new ArrayList<>(profile.groups);
                if (settingName != null) {
                    // Uses the same first-match removal as selections and records the index where
                    // the removed group stood.
                    for (int index = 0; index < groups.size(); ++index) {
                        CallerGroup group = groups.get(index);
                        if (settingName.equals(group.detail.getName())) {
                            groups.remove(index);
                            insertIndex = index;
                            didSomething = true;
                            break;
                        }
                    }
                }
                if (addSetting) {
                    // The update must hold exactly one group, otherwise the merge fails.
                    if (update.getGroupCount() != 1) {
                        return null;
                    } else {
                        CallerGroup newSetting = update.groups.get(0);
                        if (newSetting == null) {
                            throw null;
                        }
                        groups.add(insertIndex, newSetting);
                        addedSetting = newSetting.detail;
                    }
                }
                rs.clearGroups().addAllGroups(groups);
                break;
            }
            case "default":
                // The default setting can only be replaced, not removed.
                if (addSetting) {
                    if (update.hasDefaultDetail()) {
                        didSomething = true;
                        addedSetting = update.defaultDetail;
                        rs.setDefaultDetail(addedSetting);
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
                break;
            // An unknown mode changes nothing and fails.
            default:
                return null;
        }
        // For example, a name that matches no entry returns null here even when addSetting is
        // true, because nothing was removed.
        if (!didSomething) {
            return null;
        }
        if (addedSetting != null) {
            // Extra work is needed only when the entry names a tone that findGreeting does not
            // find in the profile.
            if (addedSetting.hasToneId() && ProfileUtils.findGreeting(profile, addedSetting) == null) {
                // The only tone that can be supplied is the one given to the constructor, and its
                // id must equal the tone id of the added entry.
                if (setting != null && setting.getId().equals(addedSetting.getToneId())) {
                    // The tone is not in the profile yet; add the one given to this updater.
                    Models.ShopDetails.ToneListBuilder toneListBuilder = profile.ugcList.toBuilder();
                    toneListBuilder.addTone(setting);
                    // The tone count is recomputed from the tones, so it matches after the add.
                    toneListBuilder.setTotalCount(profile.ugcList.tones.size() + 1);
                    rs.setUgcList(toneListBuilder.build());
                } else {
                    Log.w("RbtPlus", "updateProfile: add setting has IGT ID " + addedSetting.getToneId()
                            + ", but this IGT is not available");
                    return null;
                }
            }
        }
        // The profile itself is untouched, and all changes go into the builder copied from it.
        return rs.build();
    }
}
