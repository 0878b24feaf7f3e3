package rbtstub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import rbtstub.Backend.Booking;
import rbtstub.Backend.Error;
import rbtstub.Backend.Failure;
import rbtstub.Backend.Payment;
import rbtstub.Backend.Purchase;
import rbtstub.Backend.Status;
import rbtstub.Backend.Subscriber;

/**
 * Billing rules of the stand-in for the operator's backend server: what a tone costs, purchases,
 * the subscription and its bookings, and what the clock makes due when a period ends. Every payment
 * goes through {@link #charge}: billing refuses it by default (FAILED with the seed's stub
 * billing.refused.error, OUT_OF_CREDIT unless set, and nothing changes), and lets it through only
 * when a test approved it beforehand (StubServer.approvePayments, POST /_stub/billing). Payments
 * are: a tone bought with money, a content package, taking out the subscription (a free trial too:
 * it sets up the recurring charge), reactivating a suspended subscription, and each renewal at a
 * period end. Credits and free tones need none.
 */
final class Billing {
    private Billing() {}

    /** The id of the main subscription's booking. */
    static final String SUBSCRIPTION = "subscription";
    private static final long DAY = 24L * 3600 * 1000;

    // ---- what things cost ------------------------------------------------------------------------

    /** A tone that can be bought as a ringback tone: it has a price and is not the standard tone. */
    static boolean forSale(Backend b, Seed.ToneData t) {
        return t != null && t.price() != null && !t.id().equals(b.config.get("default.vcode"));
    }

    /** The monthly price of the subscription (config subscription.monthly.price). */
    static float subscriptionPrice(Backend b) {
        try {
            return Float.parseFloat(b.config.getOrDefault("subscription.monthly.price", "0").strip());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Credits the subscriber can spend: its own plus those left on its bookings. */
    static int credits(Subscriber s) {
        int n = s.creditCount + (s.subscription == null ? 0 : s.subscription.credits);
        for (Booking k : s.packages.values()) n += k.credits;
        return n;
    }

    /** A new main subscription booking for one period (or the trial) from now. */
    static Booking newSubscription(Backend b, boolean freeTrial) {
        Booking k = new Booking(SUBSCRIPTION, b.seed.stub("subscription.name", "Monthly subscription"), subscriptionPrice(b),
                b.seed.stubInt("subscription.period.days", 30), true, 0);
        k.freeTrial = freeTrial;
        k.endDate = b.now() + (freeTrial ? b.seed.stubInt("subscription.trial.days", 30) : k.periodDays) * DAY;
        return k;
    }

    // ---- payments --------------------------------------------------------------------------------

    /** Takes a payment: through (and recorded) when a test approved one, else refused. */
    private static void charge(Backend b, Subscriber s, String item, float amount) throws Failure {
        if (!b.takePayment(s)) throw new Failure(200, Error.valueOf(b.seed.stub("billing.refused.error", "OUT_OF_CREDIT")), "payment refused: " + item);
        s.payments.add(new Payment(item, amount, b.now()));
    }

    /** Spends one credit: from the content package that ends first, then the subscription, then the subscriber's own. */
    private static boolean useCredit(Subscriber s) {
        List<Booking> from = new ArrayList<>(s.packages.values());
        from.sort(Comparator.comparingLong(k -> k.endDate));
        if (s.subscription != null) from.add(s.subscription);
        for (Booking k : from) {
            if (k.credits > 0) {
                k.credits--;
                return true;
            }
        }
        if (s.creditCount <= 0) return false;
        s.creditCount--;
        return true;
    }

    // ---- purchase --------------------------------------------------------------------------------

    /**
     * POST /authenticated/purchase. The subscriber must be active, the tone for sale and the library
     * below max.tones.in.library (a tone already owned is extended, not counted twice). Then:
     * isCreditPurchase=true spends a credit (OUT_OF_CREDIT without one); a packageId books that
     * content package of the seed (a payment; credits = tones - 1, ends after its period, recurring
     * when renewable; FAILED while it is still booked); otherwise a priced tone is a payment and a
     * tone of price 0 is free. The tone is kept for stub tone.validity.days from now (or from its
     * current expiry); setAsDefault=true makes it the default tone. The source is recorded.
     */
    static void purchase(Backend b, Subscriber s, Map<String, String> p) throws Failure {
        synchronized (b) {
            Backend.requireActive(s);
            String rbtId = p.getOrDefault("rbtId", "");
            Seed.ToneData t = b.seed.tones.get(rbtId);
            if (!forSale(b, t)) throw new Failure(200, Error.UNKNOWN_ERROR, "not for sale: " + rbtId);
            boolean owned = b.owns(s, rbtId);
            if (!owned && libraryCount(b, s) >= b.configInt("max.tones.in.library", 100)) throw new Failure(200, Error.UNKNOWN_ERROR, "library full");
            String packageId = p.get("packageId");
            String via;
            if (Boolean.parseBoolean(p.get("isCreditPurchase"))) {
                if (!useCredit(s)) throw new Failure(200, Error.OUT_OF_CREDIT, "no credits");
                via = "credit";
            } else if (packageId != null && !packageId.isEmpty()) {
                Seed.PackageData d = b.seed.packages.get(packageId);
                if (d == null || d.periodDays() <= 0) throw new Failure(200, Error.UNKNOWN_ERROR, "no package " + packageId);
                if (s.packages.containsKey(packageId)) throw new Failure(200, Error.UNKNOWN_ERROR, "package already booked: " + packageId);
                charge(b, s, packageId, d.price());
                Booking k = new Booking(d.id(), d.name(), d.price(), d.periodDays(), d.renewable(), d.count());
                k.credits = Math.max(0, d.count() - 1);
                k.endDate = b.now() + d.periodDays() * DAY;
                s.packages.put(d.id(), k);
                via = "package:" + packageId;
            } else if (t.price() > 0) {
                charge(b, s, rbtId, t.price());
                via = "money";
            } else {
                via = "free";
            }
            addToLibrary(b, s, rbtId, Boolean.parseBoolean(p.get("setAsDefault")));
            s.purchases.add(new Purchase(rbtId, via, p.get("source"), p.get("sourceInfo"), b.now()));
        }
    }

    private static void addToLibrary(Backend b, Subscriber s, String rbtId, boolean asDefault) {
        long from = b.owns(s, rbtId) ? s.library.get(rbtId) : b.now();
        s.library.put(rbtId, from + b.seed.stubInt("tone.validity.days", 30) * DAY);
        if (asDefault) {
            s.defaultDetail.type = Backend.ToneType.TONE;
            s.defaultDetail.toneIds = new ArrayList<>(List.of(rbtId));
        }
    }

    private static int libraryCount(Backend b, Subscriber s) {
        int n = 0;
        for (String id : s.library.keySet()) if (b.owns(s, id)) n++;
        return n;
    }

    // ---- subscription ----------------------------------------------------------------------------

    /**
     * POST /authenticated/subscription/subscribe, from NEW or DEACTIVATED (suspended:
     * ACCOUNT_SUSPENDED; already subscribed: FAILED). A partnerId other than the config's gives
     * WRONG_OPERATOR; isPromotionSubscription=true once the free trial is used gives
     * NOT_ELIGIBLE_FOR_PROMOTION. Then the payment; on success the subscriber is AWAITING_ACTIVATION
     * and becomes ACTIVE after stub subscription.activation.seconds on the clock, with a main
     * booking (the trial's length for a free trial), stub subscription.initial.credits unless
     * isCreditOnlySubscription=false, and the rbtId tone in the library as the default tone.
     */
    static void subscribe(Backend b, Subscriber s, Map<String, String> p) throws Failure {
        synchronized (b) {
            switch (s.status) {
                case NEW, DEACTIVATED -> { }
                case SUSPENDED, CONTRACT_SUSPENDED -> throw new Failure(200, Error.ACCOUNT_SUSPENDED, "suspended");
                default -> throw new Failure(200, Error.UNKNOWN_ERROR, "already subscribed");
            }
            String partner = p.get("partnerId");
            if (partner != null && !partner.equals(b.config.getOrDefault("partnerId", ""))) throw new Failure(200, Error.WRONG_OPERATOR, "partner " + partner);
            boolean trial = Boolean.parseBoolean(p.get("isPromotionSubscription"));
            if (trial && s.freeTrialUsed) throw new Failure(200, Error.NOT_ELIGIBLE_FOR_PROMOTION, "free trial used");
            String rbtId = p.get("rbtId");
            if (rbtId != null && rbtId.equals(b.config.get("default.vcode"))) rbtId = null; // the standard tone is not bought
            if (rbtId != null && !rbtId.isEmpty() && !forSale(b, b.seed.tones.get(rbtId))) throw new Failure(200, Error.UNKNOWN_ERROR, "not for sale: " + rbtId);
            charge(b, s, SUBSCRIPTION, trial ? 0 : subscriptionPrice(b));
            s.subscription = newSubscription(b, trial);
            if (!"false".equals(p.get("isCreditOnlySubscription"))) s.subscription.credits = b.seed.stubInt("subscription.initial.credits", 1);
            s.freeTrialUsed |= trial;
            s.hibernated = false;
            s.status = Status.AWAITING_ACTIVATION;
            s.pendingStatus = Status.ACTIVE;
            s.pendingAt = b.now() + b.seed.stubInt("subscription.activation.seconds", 5) * 1000L;
            if (rbtId != null && !rbtId.isEmpty()) {
                addToLibrary(b, s, rbtId, true);
                s.purchases.add(new Purchase(rbtId, "subscription", p.get("source"), p.get("sourceInfo"), b.now()));
            }
        }
    }

    /**
     * POST /authenticated/subscription/unsubscribe, only while ACTIVE. By config
     * subscription.deactivation.mode: IMMEDIATE ends it now (DEACTIVATED); any other mode stops the
     * booking and leaves the subscriber AWAITING_DEACTIVATION until its end date.
     */
    static void unsubscribe(Backend b, Subscriber s) throws Failure {
        synchronized (b) {
            if (s.status != Status.ACTIVE) throw new Failure(200, Error.UNKNOWN_ERROR, "not active");
            if (b.config.getOrDefault("subscription.deactivation.mode", "").equals("IMMEDIATE") || s.subscription == null) {
                end(s);
            } else {
                s.subscription.stopped = true;
                s.status = Status.AWAITING_DEACTIVATION;
            }
        }
    }

    /**
     * POST /authenticated/subscription/reactivate: AWAITING_DEACTIVATION goes back to ACTIVE (the
     * period is paid, the booking runs on); SUSPENDED pays a new period (a payment) and is ACTIVE.
     */
    static void reactivate(Backend b, Subscriber s) throws Failure {
        synchronized (b) {
            switch (s.status) {
                case AWAITING_DEACTIVATION -> {
                    if (s.subscription != null) s.subscription.stopped = false;
                    s.status = Status.ACTIVE;
                }
                case SUSPENDED -> {
                    charge(b, s, SUBSCRIPTION, subscriptionPrice(b));
                    Booking k = newSubscription(b, false);
                    if (s.subscription != null) k.credits = s.subscription.credits;
                    s.subscription = k;
                    s.status = Status.ACTIVE;
                }
                case CONTRACT_SUSPENDED -> throw new Failure(200, Error.ACCOUNT_SUSPENDED, "contract suspended");
                default -> throw new Failure(200, Error.UNKNOWN_ERROR, "nothing to reactivate");
            }
        }
    }

    /** POST /authenticated/subscription/hibernate: enable=true pauses the tones, false plays them again; only while ACTIVE. */
    static void hibernate(Backend b, Subscriber s, String enable) throws Failure {
        synchronized (b) {
            if (!"true".equals(enable) && !"false".equals(enable)) throw new Failure(200, Error.UNKNOWN_ERROR, "enable");
            Backend.requireActive(s);
            if (s.status != Status.ACTIVE) throw new Failure(200, Error.UNKNOWN_ERROR, "deactivation pending");
            s.hibernated = Boolean.parseBoolean(enable);
        }
    }

    /** POST /authenticated/bookedPackages/cancel?id: a running, renewable content package stops renewing. */
    static void cancel(Backend b, Subscriber s, String id) throws Failure {
        synchronized (b) {
            Booking k = id == null ? null : s.packages.get(id);
            if (k == null || !k.recurring || k.stopped) throw new Failure(200, Error.UNKNOWN_ERROR, "no cancellable package " + id);
            k.stopped = true;
        }
    }

    private static void end(Subscriber s) {
        s.status = Status.DEACTIVATED;
        s.pendingStatus = null;
        s.subscription = null;
        s.hibernated = false;
    }

    // ---- period ends -----------------------------------------------------------------------------

    /**
     * What the clock has made due (the Backend's lock is held). The main booking at its end date:
     * stopped, or awaiting deactivation, it ends (DEACTIVATED); while ACTIVE it renews, a payment
     * each period, and an unpaid renewal suspends the subscriber (SUSPENDED). A content package at
     * its end date renews when renewable and not stopped (a payment; credits back to its tones),
     * else it ends with its credits.
     */
    static void settle(Backend b, Subscriber s) {
        long now = b.now();
        Booking k = s.subscription;
        if (k != null && now >= k.endDate) {
            if (k.stopped || s.status == Status.AWAITING_DEACTIVATION) {
                end(s);
            } else if (s.status == Status.ACTIVE) {
                while (now >= k.endDate) {
                    if (!b.takePayment(s)) {
                        s.status = Status.SUSPENDED;
                        break;
                    }
                    s.payments.add(new Payment(SUBSCRIPTION, k.price, k.endDate));
                    k.endDate += k.periodDays * DAY;
                    k.freeTrial = false;
                }
            }
        }
        for (Iterator<Booking> it = s.packages.values().iterator(); it.hasNext(); ) {
            Booking p = it.next();
            while (now >= p.endDate) {
                if (!p.recurring || p.stopped || p.periodDays <= 0 || !b.takePayment(s)) {
                    it.remove();
                    break;
                }
                s.payments.add(new Payment(p.id, p.price, p.endDate));
                p.endDate += p.periodDays * DAY;
                p.credits = p.count;
            }
        }
    }
}
