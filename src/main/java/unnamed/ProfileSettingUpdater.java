package unnamed;

import android.util.Log;

import unnamed.ProfileModels.CallerSetting;
import unnamed.ProfileModels.CallerSettingDetail;
import unnamed.ProfileModels.CallerSettingEntry;
import unnamed.ProfileModels.Selection;

/**
 * Applies one setting change to a profile: removes the setting named settingName in the given mode
 * and, if addSetting is set, inserts the single setting from the update. A null return means the
 * change could not be applied.
 */
public class ProfileSettingUpdater implements ProfileEditor.ProfileMerger {

    public final String mode;
    public final String settingName;
    public final boolean addSetting;
    public final Models.Tone setting;

    public ProfileSettingUpdater(String mode, String settingName, boolean addSetting, Models.Tone setting) {
        // A null name with no add would have nothing to remove and nothing to add, so that
        // combination is rejected.
        if (settingName == null && !addSetting) {
            throw new IllegalArgumentException();
        }
        this.mode = mode;
        this.settingName = settingName;
        this.addSetting = addSetting;
        // A tone marked ignored counts as no tone, so it is never added to the shop details below.
        this.setting = setting != null && setting.ignored ? null : setting;
    }

    @Override
    public CallerSetting apply(CallerSetting profile, CallerSetting update) {
        // An add needs an update to take the new setting from.
        if (update == null && addSetting) {
            return null;
        }
        CallerSetting.CallerSettingBuilder rs = CallerSetting.newBuilder(profile);
        // A pure add needs no match. When a name is given, it must be found and removed, or the
        // default must be set, for a result to be built.
        boolean didSomething = settingName == null;
        CallerSettingDetail addedSetting = null;
        switch (mode) {
            case "caller": {
                // The new selection takes the place of the removed one, or goes first.
                int insertIndex = 0;
                if (settingName != null) {
                    // The list may live in either the plain list or the nested builder, so the
                    // count is read from whichever one is in use. Only the first match is removed.
                    for (int index = 0; index < (rs.selectionsBuilder == null ? rs.selections.size() : rs.selectionsBuilder.getCount()); ++index) {
                        Selection selection = rs.getSelection(index);
                        if (settingName.equals(selection.detail.getName())) {
                            if (rs.selectionsBuilder == null) {
                                rs.ensureSelectionsIsMutable();
                                rs.selections.remove(index);
                                rs.onChanged();
                            } else {
                                rs.selectionsBuilder.remove(index);
                            }
                            // For example, removing the selection at index 2 puts the new one back
                            // at index 2.
                            insertIndex = index;
                            didSomething = true;
                            break;
                        }
                    }
                }
                if (addSetting) {
                    // The update must carry exactly one selection; zero or several give null.
                    if (update.getSelectionCount() != 1) {
                        return null;
                    } else {
                        Selection newSelection = update.getSelection(0);
                        if (rs.selectionsBuilder == null) {
                            if (newSelection == null) {
                                // Throwing null raises a NullPointerException, so a null selection
                                // never enters the list.
                                throw null;
                            }
                            rs.ensureSelectionsIsMutable();
                            rs.selections.add(insertIndex, newSelection);
                            rs.onChanged();
                        } else {
                            rs.selectionsBuilder.addMessage(insertIndex, newSelection);
                        }
                        addedSetting = newSelection.detail;
                    }
                }
                break;
            }
            case "group": {
                // The new entry takes the place of the removed one, or goes first.
                int insertIndex = 0;
                if (settingName != null) {
                    for (int index = 0; index < (rs.entriesBuilder == null ? rs.entries.size() : rs.entriesBuilder.getCount()); ++index) {
                        CallerSettingEntry selection = rs.getEntry(index);
                        if (settingName.equals(selection.detail.getName())) {
                            if (rs.entriesBuilder == null) {
                                rs.ensureEntriesIsMutable();
                                rs.entries.remove(index);
                                rs.onChanged();
                            } else {
                                rs.entriesBuilder.remove(index);
                            }
                            insertIndex = index;
                            didSomething = true;
                            break;
                        }
                    }
                }
                if (addSetting) {
                    // The update must carry exactly one entry; zero or several give null.
                    if (update.getEntryCount() != 1) {
                        return null;
                    } else {
                        CallerSettingEntry newSetting = update.entries.get(0);
                        if (rs.entriesBuilder == null) {
                            if (newSetting == null) {
                                throw null;
                            }
                            rs.ensureEntriesIsMutable();
                            rs.entries.add(insertIndex, newSetting);
                            rs.onChanged();
                        } else {
                            rs.entriesBuilder.addMessage(insertIndex, newSetting);
                        }
                        addedSetting = newSetting.detail;
                    }
                }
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
            default:
                return null;
        }
        // A named setting that was not found leaves the profile unchanged, even when an add was
        // requested.
        if (!didSomething) {
            return null;
        }
        if (addedSetting != null) {
            // An added setting may only point to a tone the profile already holds, or to the tone
            // given to this updater.
            if (addedSetting.hasToneId() && PartnerValidator.findTone(profile, addedSetting) == null) {
                if (setting != null && setting.getId().equals(addedSetting.getToneId())) {
                    // The tone is not in the profile yet; add the one given to this updater.
                    rs.bitField0 |= 0x800;
                    rs.onChanged();
                    Models.ShopDetails.ToneListBuilder toneListBuilder =
                            (Models.ShopDetails.ToneListBuilder) rs.getShopDetailsFieldBuilder().getBuilder();
                    toneListBuilder.addTone(setting);
                    // The tone count is recomputed from whichever storage holds the tones, so it
                    // matches after the add.
                    toneListBuilder.setToneCount(toneListBuilder.tonesBuilder == null ? toneListBuilder.tones.size() : toneListBuilder.tonesBuilder.getCount());
                } else {
                    Log.w("RbtPlus", "updateProfile: add setting has IGT ID " + addedSetting.getToneId()
                            + ", but this IGT is not available");
                    return null;
                }
            }
        }
        return rs.build();
    }
}
