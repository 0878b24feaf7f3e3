package rbtstub;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.BookedPackages;
import unnamed.CallerSettings;
import unnamed.CallerSettings.CallerSetting;
import unnamed.Models;
import unnamed.PurchaseModels;
import unnamed.RemoteConfigResponse;
import unnamed.SetResponse;

/**
 * Builds the replies of the stand-in for the operator's backend server from its state, with the
 * app's own wire-message classes, so both sides share one encoding.
 */
final class Wire {
    private Wire() {}

    static byte[] config(Map<String, String> config) {
        RemoteConfigResponse.ConfigPayload.Builder b = RemoteConfigResponse.ConfigPayload.newBuilder();
        for (Map.Entry<String, String> e : config.entrySet())
            b.addEntries(RemoteConfigResponse.ConfigEntry.newBuilder().setKey(e.getKey()).setValue(e.getValue()).build());
        return b.build().toByteArray();
    }

    /** A Result: SUCCESS when {@code error} is null, else FAILED with that error code; profiles when given. */
    static byte[] result(Backend.Error error, CallerSetting partial, CallerSetting full) {
        SetResponse.SetResult.Builder b = SetResponse.SetResult.newBuilder();
        if (error == null) {
            b.setStatus(SetResponse.ResponseStatus.SUCCESS);
        } else {
            b.setStatus(SetResponse.ResponseStatus.FAILED);
            b.setErrorCode(SetResponse.ActivationErrorCode.valueOf(error.name()));
        }
        if (partial != null) b.setProfile(partial);
        if (full != null) b.setUpdatedProfile(full);
        return b.build().toByteArray();
    }

    /**
     * The reply to a settings change: SUCCESS, the partial profile holding only the changed setting
     * (none for a delete), and the full profile when asked for.
     */
    static byte[] settingResult(Backend b, Backend.Subscriber s, Backend.Change change, boolean full) {
        synchronized (b) {
            CallerSetting.Builder partial = CallerSetting.newBuilder();
            if (change != null) {
                switch (change.mode()) {
                    case "default" -> partial.setDefaultDetail(detail(change.detail()));
                    case "caller" -> partial.addSelections(selection(change.caller()));
                    default -> partial.addGroups(group(change.group()));
                }
            }
            return result(null, partial.build(), full ? profileMessage(b, s) : null);
        }
    }

    static byte[] profile(Backend b, Backend.Subscriber s) {
        return profileMessage(b, s).toByteArray();
    }

    /** The profile built from the subscriber's state, after any due status change. */
    static CallerSetting profileMessage(Backend b, Backend.Subscriber s) {
        synchronized (b) {
            b.applyDue(s);
            boolean active = s.status == Backend.Status.ACTIVE || s.status == Backend.Status.AWAITING_DEACTIVATION;
            CallerSetting.Builder p = CallerSetting.newBuilder()
                    .setMsisdn(s.msisdn)
                    .setStatus(CallerSetting.SettingStatus.valueOf(s.status.name()))
                    .setUserToken(s.userToken)
                    .setAccountId(s.accountId)
                    .setCorporate(s.corporate)
                    .setLocked(s.locked)
                    .setHibernated(s.hibernated)
                    .setCreditCount(Billing.credits(s))
                    .setDefaultDetail(detail(s.defaultDetail))
                    .setActive(active)
                    .setEnabled(active)
                    .setPending(s.status == Backend.Status.AWAITING_ACTIVATION)
                    .setPartnerId(s.partnerId != null ? s.partnerId : b.config.getOrDefault("partnerId", ""));
            Set<String> greetings = new LinkedHashSet<>();
            if (s.defaultDetail.igtId != null) greetings.add(s.defaultDetail.igtId);
            for (Backend.Caller c : s.callers.values()) {
                p.addSelections(selection(c));
                if (c.detail.igtId != null) greetings.add(c.detail.igtId);
            }
            for (Backend.Group g : s.groups.values()) {
                p.addGroups(group(g));
                if (g.detail.igtId != null) greetings.add(g.detail.igtId);
            }
            List<Models.Tone> ugc = new ArrayList<>();
            for (Backend.Ugc u : s.ugcs.values()) if (b.ready(u)) ugc.add(ugc(b, u));
            for (String id : greetings) {
                Seed.ToneData t = b.seed.tones.get(id);
                if (t != null) ugc.add(tone(b, t, null));
            }
            // Absent when there is none: the app takes a present list to hold a greeting (ActivationFragment).
            if (!ugc.isEmpty()) p.setUgcList(Models.ShopDetails.newBuilder().addAllTones(ugc).setTotalCount(ugc.size()).build());
            List<Models.Tone> library = new ArrayList<>();
            for (Map.Entry<String, Long> e : s.library.entrySet()) {
                Seed.ToneData t = b.seed.tones.get(e.getKey());
                if (t != null && e.getValue() > b.now()) library.add(tone(b, t, e.getValue()));
            }
            p.setLibrary(Models.ShopDetails.newBuilder().addAllTones(library).setTotalCount(library.size()).build());
            return p.build();
        }
    }

    static CallerSettings.CallerSettingDetail detail(Backend.Detail d) {
        CallerSettings.ToneDetail.Builder tones = CallerSettings.ToneDetail.newBuilder()
                .setType(CallerSettings.ToneDetail.ToneType.valueOf(d.type.name()));
        for (String id : d.toneIds) tones.addToneIds(id);
        CallerSettings.CallerSettingDetail.Builder b = CallerSettings.CallerSettingDetail.newBuilder()
                .setId(d.id)
                .setMsisdn(d.key)
                .setName(d.name)
                .setToneDetail(tones.build())
                .setCustomized(d.igtId != null);
        if (d.igtId != null) b.setToneId(d.igtId);
        if (d.alternativeAudioPreferred != null) b.setAlternativeAudioPreferred(d.alternativeAudioPreferred);
        return b.build();
    }

    static CallerSettings.Selection selection(Backend.Caller c) {
        return CallerSettings.Selection.newBuilder()
                .setCaller(CallerSettings.Caller.newBuilder().setMsisdn(c.msisdn).setName(c.name).build())
                .setDetail(detail(c.detail)).build();
    }

    static CallerSettings.CallerGroup group(Backend.Group g) {
        CallerSettings.CallerGroup.Builder b = CallerSettings.CallerGroup.newBuilder().setId(g.id).setName(g.name).setDetail(detail(g.detail));
        for (Map.Entry<String, String> m : g.members.entrySet())
            b.addCallers(CallerSettings.Caller.newBuilder().setMsisdn(m.getKey()).setName(m.getValue()).build());
        return b.build();
    }

    /** A catalogue tone; id = rbtId = toneId = vcode, title = name, artist = artistName, image = imagePath = coverUrl. */
    static Models.Tone tone(Backend b, Seed.ToneData t, Long expiry) {
        Models.Tone.Builder tb = Models.Tone.newBuilder()
                .setId(t.id()).setRbtId(t.id()).setToneId(t.id()).setVcode(t.id())
                .setTitle(t.title()).setName(t.title())
                .setArtist(t.artist()).setArtistName(t.artist())
                .setImagePath(t.image()).setCoverUrl(t.image());
        if (t.price() != null) tb.setPrice(t.price());
        if (t.audio() != null) tb.setPath(t.audio());
        if (t.alternative() != null) tb.setAlternativeAudio(t.alternative());
        if (expiry != null) tb.setExpiry(expiry);
        return tb.build();
    }

    /** A greeting the subscriber uploaded: id, title = name = its name, contentId, and path = its audio on /media. */
    static Models.Tone ugc(Backend b, Backend.Ugc u) {
        return Models.Tone.newBuilder().setId(u.id).setTitle(u.name).setName(u.name).setContentId(u.contentId)
                .setPath(b.seed.server + "/media/ugc/" + u.id + "." + u.format).build();
    }

    /**
     * What a tone costs this subscriber: the price when it is for sale (absent: not for sale), a
     * credit when the subscriber has one, and the seed's content packages.
     */
    static byte[] purchaseOptions(Backend b, Backend.Subscriber s, Seed.ToneData t) {
        synchronized (b) {
            PurchaseModels.PurchaseOptions.Builder o = PurchaseModels.PurchaseOptions.newBuilder().setRbtId(t.id());
            boolean forSale = Billing.forSale(b, t);
            o.setCreditCost(forSale && Billing.credits(s) > 0 ? 1 : 0);
            if (forSale) {
                o.setContentPrice(t.price());
                for (Seed.PackageData p : b.seed.packages.values())
                    o.addPackages(PurchaseModels.PurchasePackage.newBuilder().setPackageId(p.id()).setPackageName(p.name()).setPrice(p.price())
                            .setPeriod(p.periodDays()).setRenewable(p.renewable()).setCount(p.count()).build());
            }
            return o.build().toByteArray();
        }
    }

    /** The main subscription (when there is one) and the content packages, after what the clock made due. */
    static byte[] bookings(Backend b, Backend.Subscriber s) {
        synchronized (b) {
            b.applyDue(s);
            BookedPackages.BookedPackageList.Builder l = BookedPackages.BookedPackageList.newBuilder();
            if (s.subscription != null) l.addSubscriptions(booking(s.subscription, false));
            for (Backend.Booking k : s.packages.values()) l.addPackages(booking(k, k.recurring && !k.stopped));
            return l.build().toByteArray();
        }
    }

    static BookedPackages.BookedPackage booking(Backend.Booking k, boolean cancellable) {
        int days = k.periodDays;
        BookedPackages.PriceUnit unit = days <= 0 ? BookedPackages.PriceUnit.UNKNOWN_UNIT : days % 365 == 0 ? BookedPackages.PriceUnit.YEAR
                : days % 30 == 0 ? BookedPackages.PriceUnit.MONTH : days % 7 == 0 ? BookedPackages.PriceUnit.WEEK : BookedPackages.PriceUnit.DAY;
        int duration = switch (unit) {
            case YEAR -> days / 365;
            case MONTH -> days / 30;
            case WEEK -> days / 7;
            default -> days;
        };
        return BookedPackages.BookedPackage.newBuilder()
                .setDefinition(BookedPackages.PackageDefinition.newBuilder().setId(k.id).setName(k.name).setPrice(k.price).setUnit(unit)
                        .setDuration(duration).setRecurring(k.recurring).build())
                .setStopped(k.stopped).setEndDate(k.endDate).setCredits(k.credits).setCancellable(cancellable).setFreeTrial(k.freeTrial).build();
    }

    static Models.ShopDetails toneList(Backend b, List<Seed.ToneData> all, int page, int pageSize) {
        Models.ShopDetails.ToneListBuilder lb = Models.ShopDetails.newBuilder();
        int from = Math.max(0, (page - 1) * pageSize);
        for (int i = from; i < Math.min(all.size(), from + pageSize); i++) lb.addTone(tone(b, all.get(i), null));
        return lb.setTotalCount(all.size()).build();
    }
}
