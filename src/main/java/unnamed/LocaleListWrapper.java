package unnamed;

import android.os.LocaleList;

import java.util.Locale;

/**
 * Wraps an android.os.LocaleList behind LocaleSource, delegating get, hashCode and toString to the
 * list and exposing it through getValue.
 */
public final class LocaleListWrapper implements LocaleSource {

    public final android.os.LocaleList localeList;

    public LocaleListWrapper(LocaleList localeList) {
        this.localeList = localeList;
    }

    @Override
    public Object getValue() {
        return localeList;
    }

    @Override
    public boolean equals(Object other) {
        // Matches any LocaleSource whose getValue equals this list; anything else is not equal.
        return other instanceof LocaleSource && localeList.equals(((LocaleSource) other).getValue());
    }

    @Override
    public Locale get(int index) {
        return localeList.get(index);
    }

    @Override
    public int hashCode() {
        // Hashes only the list, matching equals, which compares only the wrapped list with another
        // source's value.
        return localeList.hashCode();
    }

    @Override
    public String toString() {
        return localeList.toString();
    }

}
