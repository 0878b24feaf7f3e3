/*
 * Decides text direction from Java character directionality. FirstStrongDetector scans a range and
 * returns the class, from getDirectionType, of the first character that is not neutral. The two
 * FixedDirectionHeuristic constants LTR and RTL hold that detector as their algorithm but answer
 * isRtl with the flag they were built with.
 */
package unnamed;

public final class TextDirectionHeuristics {
    public static final TextDirectionHeuristic LTR = new FixedDirectionHeuristic(FirstStrongDetector.INSTANCE, false);
    public static final TextDirectionHeuristic RTL = new FixedDirectionHeuristic(FirstStrongDetector.INSTANCE, true);

    public static class FirstStrongDetector implements TextDirectionAlgorithm {
        public static final FirstStrongDetector INSTANCE = new FirstStrongDetector();

        @Override // unnamed.TextDirectionHeuristics.TextDirectionAlgorithm
        public int getRunDirection(CharSequence cs, int start, int count) {
            // Example: if the first two characters are neutral and the third is a Latin letter,
            // the loop stops after three characters with 1; a range of only neutral characters, or
            // a count of 0, returns 2.
            int end = start + count;
            int result = 2;
            while (start < end && result == 2) {
                result = TextDirectionHeuristics.getDirectionType(Character.getDirectionality(cs.charAt(start)));
                start++;
            }
            return result;
        }
    }

    public interface TextDirectionAlgorithm {
        int getRunDirection(CharSequence text, int start, int count);
    }

    public static abstract class BaseDirectionHeuristic implements TextDirectionHeuristic {
        public final TextDirectionAlgorithm algorithm;

        public abstract boolean isRtl();

        public BaseDirectionHeuristic(TextDirectionAlgorithm algorithm) {
            this.algorithm = algorithm;
        }
    }

    public static class FixedDirectionHeuristic extends BaseDirectionHeuristic {
        public final boolean defaultRtl;

        public FixedDirectionHeuristic(TextDirectionAlgorithm algorithm, boolean defaultRtl) {
            super(algorithm);
            this.defaultRtl = defaultRtl;
        }

        @Override // unnamed.TextDirectionHeuristics.BaseDirectionHeuristic
        public boolean isRtl() {
            return this.defaultRtl;
        }
    }

    // Maps a Character directionality to 0 (right-to-left), 1 (left-to-right) or 2 (neutral).
    public static int getDirectionType(int directionality) {
        if (directionality != 0) {
            if (directionality != 1 && directionality != 2) {
                switch (directionality) {
                    // Left-to-right embedding and override marks count as left-to-right.
                    case 14:
                    case 15:
                        return 1;
                    case 16:
                    // Right-to-left embedding and override marks fall through to the return of 0
                    // below, like the right-to-left classes 1 and 2.
                    case 17:
                        break;
                    default:
                        return 2;
                }
            }
            return 0;
        }
        return 1;
    }
}
