/*
 * Holds one vehicle's text fields, a preferred flag and an optional icon, filled through setters
 * that return this so a whole row can be built in one chained expression. The natural order and
 * NameComparator both compare names ignoring case. OriginComparator and TypeComparator compare
 * their own field first and use the name order only to break ties.
 */
package gov.drasato.rocv;

import android.graphics.drawable.Drawable;

import java.util.Comparator;

/**
 * One cached vehicle of the Targets provider with its icon. Sorted by name by default; the
 * comparators give the orders of the set editor's sort dialogs.
 */
public class TargetVariant implements Comparable<TargetVariant> {

    private String mName;
    private String mFamily;
    private String mOrigin;
    private String mTargetType;
    private String mShortName;
    private String mVariant;
    private String mVenue;
    private String mSubtitle;
    /**
     * Stored by setPreferred, with no getter in this class.
     */
    private int mPreferred;
    private String mHash;
    private Drawable mIcon;

    public TargetVariant setName(String name) {
        mName = name;
        return this;
    }

    public TargetVariant setFamily(String family) {
        mFamily = family;
        return this;
    }

    public TargetVariant setOrigin(String origin) {
        mOrigin = origin;
        return this;
    }

    public TargetVariant setTargetType(String targetType) {
        mTargetType = targetType;
        return this;
    }

    public TargetVariant setShortName(String shortName) {
        mShortName = shortName;
        return this;
    }

    public TargetVariant setVariant(String variant) {
        mVariant = variant;
        return this;
    }

    public TargetVariant setVenue(String venue) {
        mVenue = venue;
        return this;
    }

    public TargetVariant setSubtitle(String subtitle) {
        mSubtitle = subtitle;
        return this;
    }

    public TargetVariant setPreferred(int preferred) {
        mPreferred = preferred;
        return this;
    }

    public TargetVariant setHash(String hash) {
        mHash = hash;
        return this;
    }

    /**
     * Unlike the other setters, setIcon returns void, so it can't sit inside a setter chain and
     * must be a separate statement.
     */
    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public String getName() {
        return mName;
    }

    public String getOrigin() {
        return mOrigin;
    }

    public String getTargetType() {
        return mTargetType;
    }

    public String getVariant() {
        return mVariant;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public String getHash() {
        return mHash;
    }

    /** The name, which ArrayAdapter shows and filters by. */
    @Override
    public String toString() {
        return mName;
    }

    /**
     * Example: "Bradley" against "abrams" gives a positive result, because case is folded before
     * 'b' is compared with 'a'. A null name on either side throws NullPointerException.
     */
    public int compareTo(TargetVariant another) {
        return mName.compareToIgnoreCase(another.mName);
    }

    public static class NameComparator implements Comparator<TargetVariant> {
        public int compare(TargetVariant a, TargetVariant b) {
            return a.compareTo(b);
        }
    }

    /** By origin, then by name within an origin. */
    public static class OriginComparator implements Comparator<TargetVariant> {
        public int compare(TargetVariant a, TargetVariant b) {
            // Example: origins "US" and "us" compare equal here, so the pair is ordered by name. A
            // null origin throws NullPointerException.
            int c = a.mOrigin.compareToIgnoreCase(b.mOrigin);
            return c != 0 ? c : a.compareTo(b);
        }
    }

    /** By target type, then by name within a type. */
    public static class TypeComparator implements Comparator<TargetVariant> {
        public int compare(TargetVariant a, TargetVariant b) {
            // Equal types, ignoring case, fall back to the case-insensitive name order.
            int c = a.mTargetType.compareToIgnoreCase(b.mTargetType);
            return c != 0 ? c : a.compareTo(b);
        }
    }
}
