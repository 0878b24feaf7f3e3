/*
 * Represents one side, the baseline or a center of a MediaItem, which can be linked to another
 * anchor with a margin. connect checks the pairing with isValidConnection unless forced, then
 * stores the target, margin, gone margin, strength and connection type. getMargin later chooses
 * which margin applies from the owner's and target's visibility. reset clears the link and also
 * resets the attached ResolutionAnchor, and ensureResolutionNode lazily creates or invalidates a
 * ResolutionDependency.
 */
package unnamed;

import android.view.View;

public class ConstraintAnchor {
    public final MediaItem owner;
    public final AnchorType type;
    public ResolutionAnchor resolutionAnchor = new ResolutionAnchor(this);
    public ConstraintAnchor target;
    public int margin = 0;
    /**
     * -1 means no gone margin; getMargin uses this value only when it is above -1.
     */
    public int goneMargin = -1;
    public int connectionType = 0;
    public ResolutionDependency resolutionNode;
    public Strength strength = Strength.NONE;
    public enum AnchorType {
        NONE,
        LEFT,
        TOP,
        RIGHT,
        BOTTOM,
        BASELINE,
        CENTER,
        CENTER_X,
        CENTER_Y
    }

    public enum Strength {
        NONE, STRONG, WEAK
    }

    public ConstraintAnchor(MediaItem owner, AnchorType type) {
        this.owner = owner;
        this.type = type;
    }

    public boolean connect(ConstraintAnchor to, int margin, int goneMargin, Strength strength, int connectionType, boolean forceConnection) {
        // A null target disconnects: strength becomes NONE and connectionType 2, whereas reset
        // sets STRONG and 0.
        if (to == null) {
            this.target = null;
            this.margin = 0;
            this.goneMargin = -1;
            this.strength = Strength.NONE;
            this.connectionType = 2;
            return true;
        } else if (forceConnection || isValidConnection(to)) {
            this.target = to;
            // Margins of zero or below are stored as 0 (for example, -8 becomes 0), while
            // goneMargin is stored as given.
            if (margin > 0) {
                this.margin = margin;
            } else {
                this.margin = 0;
            }

            this.goneMargin = goneMargin;
            this.strength = strength;
            this.connectionType = connectionType;
            return true;
        } else {
            return false;
        }
    }

    public int getMargin() {
        // If the margin is 16 and goneMargin is 8, a GONE target gives 8; with goneMargin -1 it
        // gives 16; a GONE owner always gives 0.
        if (this.owner.visibility == View.GONE) {
            return 0;
        } else {
            return this.goneMargin > -1 && this.target != null && this.target.owner.visibility == View.GONE ? this.goneMargin : this.margin;
        }
    }

    public boolean isConnected() {
        return this.target != null;
    }

    private boolean isValidConnection(ConstraintAnchor anchor) {
        AnchorType target = anchor.type;
        AnchorType origin = this.type;
        if (target == origin) {
            // Same-type links are valid, except that BASELINE to BASELINE also needs a positive
            // baselineDistance on both owners.
            return origin != ConstraintAnchor.AnchorType.BASELINE || anchor.owner.baselineDistance > 0 && this.owner.baselineDistance > 0;
        } else {
            boolean originIsCenter;
            boolean targetIsCenter;
            switch(this.type) {
                case CENTER:
                    // CENTER rejects BASELINE, CENTER_X and CENTER_Y targets and accepts every
                    // other type.
                    targetIsCenter = target == ConstraintAnchor.AnchorType.BASELINE || target == ConstraintAnchor.AnchorType.CENTER_X || target == ConstraintAnchor.AnchorType.CENTER_Y;
                    return !targetIsCenter;
                case LEFT:
                case RIGHT:
                    // True only for a LEFT or RIGHT target; a Guideline owner also accepts
                    // CENTER_X, and TOP/BOTTOM below mirrors this with CENTER_Y.
                    originIsCenter = target == ConstraintAnchor.AnchorType.LEFT || target == ConstraintAnchor.AnchorType.RIGHT;
                    if (anchor.owner instanceof Guideline) {
                        return originIsCenter || target == ConstraintAnchor.AnchorType.CENTER_X;
                    }

                    return originIsCenter;
                case TOP:
                case BOTTOM:
                    originIsCenter = target == ConstraintAnchor.AnchorType.TOP || target == ConstraintAnchor.AnchorType.BOTTOM;
                    if (anchor.owner instanceof Guideline) {
                        return originIsCenter || target == ConstraintAnchor.AnchorType.CENTER_Y;
                    }

                    return originIsCenter;
                // These origins can link only to their own type, which was already handled above.
                case BASELINE:
                case CENTER_X:
                case CENTER_Y:
                case NONE:
                    return false;
                default:
                    // Not reachable with the current enum values; it fires only if a new
                    // AnchorType is added without a case.
                    throw new AssertionError(this.type.name());
            }
        }
    }

    public void reset() {
        this.target = null;
        this.margin = 0;
        this.goneMargin = -1;
        this.strength = Strength.STRONG;
        this.connectionType = 0;
        this.resolutionAnchor.reset();
    }

    public void  ensureResolutionNode() {
        if (this.resolutionNode == null) {
            // The first call creates an UNRESTRICTED node, and later calls keep that node and
            // invalidate it.
            this.resolutionNode = new ResolutionDependency(ResolutionDependency.Type.UNRESTRICTED);
        } else {
            this.resolutionNode.invalidate();
        }

    }

    @Override
    public String toString() {
        // For example, "button:LEFT" for an owner whose debugName is "button".
        return this.owner.debugName + ":" + this.type.toString();

    }

}
