/*
 * Models a version as major.minor with an optional point number, ordered by major, then minor,
 * then point. An absent point sorts below any present point. The per-component compare methods
 * feed diff and absDiff. relativeVersion uses absDiff to pick the nearest strictly lower or
 * strictly higher version from a collection, through previousVersion and nextVersion. The JSON
 * forms are built lazily and cached per instance under the instance lock.
 */
package com.elmetor.android.util;

import com.elmetor.android.Constants;
import com.google.common.base.Optional;

import java.util.Collection;

import org.json.JSONObject;

public class Version implements Comparable<Version>
{
    public final int major;
    public final int minor;
    /**
     * Absent means the version has no third component; toJson still writes it as point 0 with
     * hasPoint false.
     */
    public final Optional<Integer> point;

    /**
     * Creates a version without a point number.
     *
     * @param major Major version number.
     * @param minor Minor version number.
     */
    public Version(int major, int minor)
    {
        this.major = major;
        this.minor = minor;
        this.point = Optional.absent();
    }

    /**
     * Creates a version with a point number.
     *
     * @param major Major version number.
     * @param minor Minor version number.
     * @param point Point version number.
     */
    public Version(int major, int minor, int point)
    {
        this.major = major;
        this.minor = minor;
        this.point = Optional.of(point);
    }

    /**
     * Copy constructor.
     *
     * @param source Version to copy; null yields 0.0 without a point number.
     */
    public Version(Version source)
    {
        // A null source gives 0.0 with no point rather than an exception.
        if (source != null)
        {
            this.major = source.major;
            this.minor = source.minor;

            if (source.point.isPresent())
            {
                this.point = Optional.of(source.point.get());
            }
            else
            {
                this.point = Optional.absent();
            }
        }
        else
        {
            this.major = 0;
            this.minor = 0;
            this.point = Optional.absent();
        }
    }

    /**
     * Compares this object with the specified object for order. Returns a negative integer, zero, or a positive integer
     * as this object is less than, equal to, or greater than the specified object.
     *
     * @param that The object to be compared.
     * @return a negative integer, zero, or a positive integer as this object is less than, equal to, or greater than
     * the specified object.
     */
    @Override
    public int compareTo(Version that)
    {
        // Unlike compareMajor, compareMinor and comparePoint, which treat null as smaller and
        // return 1, this follows the Comparable contract and throws.
        if (null == that)
        {
            throw new NullPointerException();
        }

        if (this.major != that.major)
        {
            return this.major - that.major;
        }
        else if (this.minor != that.minor)
        {
            return this.minor - that.minor;
        }
        else if (this.point.isPresent())
        {
            if (!that.point.isPresent())
            {
                // A present point ranks above an absent one, so 1.2.0 compares greater than 1.2.
                return 1;
            }
            else if (this.point.get() != that.point.get())
            {
                return this.point.get() - that.point.get();
            }
        }
        else if (that.point.isPresent())
        {
            // This mirrors the case above: 1.2 compares less than 1.2.0.
            return -1;
        }

        // This is reached only when both points are absent, or both are present and equal.
        return 0;
    }

    /**
     * Returns the signed major difference, so 3.x against 1.x gives 2; a null argument counts as
     * smaller.
     */
    public int compareMajor(Version that)
    {
        if (that == null)
        {
            return 1;
        }

        return this.major - that.major;

    }

    public int compareMinor(Version that)
    {
        if (that == null)
        {
            return 1;
        }

        return this.minor - that.minor;

    }

    public int comparePoint(Version that)
    {
        if (that == null)
        {
            return 1;
        }

        // An absent point counts as 0 here, so 1.2 against 1.2.0 gives 0 even though compareTo
        // separates them.
        return this.point.or(0) - that.point.or(0);

    }

    /**
     * Holds the signed differences for major, minor and point, each computed independently; a null
     * argument fills every slot with Integer.MIN_VALUE.
     */
    protected int[] diff(Version that)
    {
        if (that == null)
        {
            return new int[]{Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        }

        return new int[]{
                this.compareMajor(that),
                this.compareMinor(that),
                this.comparePoint(that)
        };

    }

    /**
     * Holds distances per component, so 2.5 against 1.0 gives {1, 5, 0}. The null case returns
     * MIN_VALUE slots without abs applied.
     */
    protected int[] absDiff(Version that)
    {
        if (that == null)
        {
            return new int[]{Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        }

        return new int[]{
                Math.abs(this.compareMajor(that)),
                Math.abs(this.compareMinor(that)),
                Math.abs(this.comparePoint(that))
        };

    }

    /**
     * Any value other than PreviousVersion or NextVersion makes relativeVersion return this as
     * soon as it reaches a non-null element.
     */
    public enum RelativeVersionSpecifierE
    {
        __INVALID__,
        PreviousVersion,
        NextVersion,
    }

    /**
     * Keeps the qualifying version whose absDiff is smallest, comparing lexicographically. For 2.3
     * looking for the previous version among 1.9, 2.1 and 2.2.5, the distances are {1,6,0},
     * {0,2,0} and {0,1,5}, so 2.2.5 wins.
     */
    protected Version relativeVersion(Collection<Version> availableOtherVersions, RelativeVersionSpecifierE specifier)
    {
        final Version defaultReturnValue = this;

        Version candidateVersion = null;

        // Starting every slot at MAX_VALUE lets the first qualifying version replace it.
        int[] minDiff = new int[]{Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE};

        for (Version otherVersion : availableOtherVersions)
        {
            if (otherVersion == null)
            {
                // Null elements are skipped, so a collection holding only nulls yields null.
                continue;
            }

            if (specifier.equals(RelativeVersionSpecifierE.PreviousVersion))
            {
                // Only versions strictly below this one qualify; an equal version is skipped.
                if (!otherVersion.isLessThan(this))
                {
                    continue;
                }
            }
            else if (specifier.equals(RelativeVersionSpecifierE.NextVersion))
            {
                // Only versions strictly above this one qualify.
                if (!this.isLessThan(otherVersion))
                {
                    continue;
                }
            }
            else
            {
                // than /must be/ an undefined/invalid specifier, so just return a default value
                return defaultReturnValue;
            }

            int[] diff = this.absDiff(otherVersion);

            // Ties on all three distances keep the earlier element. For example, 1.2 and 1.2.0 are
            // the same distance from 1.3, so whichever comes first is kept.
            if (diff[0] < minDiff[0])
            {
                minDiff = diff;
                candidateVersion = otherVersion;
            }
            else if (diff[0] == minDiff[0] && diff[1] < minDiff[1])
            {
                minDiff = diff;
                candidateVersion = otherVersion;
            }
            else if (diff[0] == minDiff[0] && diff[1] == minDiff[1] && diff[2] < minDiff[2])
            {
                minDiff = diff;
                candidateVersion = otherVersion;
            }

        }

        // This is null when nothing qualifies, including for an empty collection.
        return candidateVersion;
    }

    /**
     * A null collection returns this, whereas an empty one returns null.
     */
    public Version previousVersion(Collection<Version> availableOtherVersions)
    {
        if (availableOtherVersions == null)
        {
            return this;
        }

        return this.relativeVersion(availableOtherVersions, RelativeVersionSpecifierE.PreviousVersion);

    }

    public Version nextVersion(Collection<Version> availableOtherVersions)
    {
        if (availableOtherVersions == null)
        {
            return this;
        }

        return this.relativeVersion(availableOtherVersions, RelativeVersionSpecifierE.NextVersion);

    }

    /**
     * @param that The other version to compare against.
     * @return true if (this >= that)
     */
    public boolean isGreaterThanOrEqual(Version that)
    {
        // Throws NullPointerException for null, because compareTo does.
        return this.compareTo(that) >= 0;
    }

    /**
     * @param that The other version to compare against.
     * @return true if (this < that)
     */
    public boolean isLessThan(Version that)
    {
        return this.compareTo(that) < 0;
    }

    /**
     * Once built, this cache is reset only when building fails; the version fields are final, so a
     * cached string never goes stale from them.
     */
    protected String mGeneratedCachedJsonRepresentationString = null;

    public synchronized String toJsonString()
    {
        try
        {
            if (mGeneratedCachedJsonRepresentationString == null)
            {
                // Builds from the cached toJson object, so changes made to that object before this
                // first call appear in the string.
                mGeneratedCachedJsonRepresentationString = this.toJson().toString();
            }
            return mGeneratedCachedJsonRepresentationString;
        }
        catch (Exception e)
        {
            // Clears the cache and returns the shared empty-object string, so a later call tries
            // again.
            mGeneratedCachedJsonRepresentationString = null;
            return Constants.EmptyJsonObjectString();
        }

    }

    protected JSONObject mGeneratedCachedJsonRepresentation = null;

    /**
     * Returns the same cached object on every call, so a caller that mutates it changes what later
     * callers get.
     */
    public synchronized JSONObject toJson()
    {
        try
        {
            if (mGeneratedCachedJsonRepresentation == null)
            {
                mGeneratedCachedJsonRepresentation = new JSONObject();
                // Records the runtime class, so a subclass writes its own name here.
                mGeneratedCachedJsonRepresentation.put("class", getClass().getCanonicalName());
                mGeneratedCachedJsonRepresentation.put("major", major); // int
                mGeneratedCachedJsonRepresentation.put("minor", minor); // int
                mGeneratedCachedJsonRepresentation.put("hasPoint", point.isPresent()); // bool
                mGeneratedCachedJsonRepresentation.put("point", point.or(0)); // Integer, 0 when absent
            }
            return mGeneratedCachedJsonRepresentation;
        }
        catch (Exception e)
        {
            // Discards a partly filled object so that it is not returned later.
            mGeneratedCachedJsonRepresentation = null;
            return Constants.EmptyJsonObject();
        }

    }

    /**
     * Equality matches compareTo returning 0: an absent point is not equal to a present 0.
     */
    @Override
    public boolean equals(Object other)
    {
        if (this == other)
        {
            return true;
        }

        if (!(other instanceof Version))
        {
            return false;
        }

        Version otherVersion = (Version) other;

        if (this.major != otherVersion.major)
        {
            return false;
        }

        if (this.minor != otherVersion.minor)
        {
            return false;
        }

        if (!this.point.isPresent() && !otherVersion.point.isPresent())
        {
            return true;
        }

        if (this.point.isPresent() && !otherVersion.point.isPresent())
        {
            return false;
        }

        if (!this.point.isPresent() && otherVersion.point.isPresent())
        {
            return false;
        }

        // Integer.equals compares the boxed values.
        return this.point.get().equals(otherVersion.point.get());
    }


    /**
     * An absent point adds no term, so 1.2 hashes as 31*1+2 = 33.
     */
    @Override
    public int hashCode()
    {
        int result = major;
        result = 31 * result + minor;
        if (point != null && point.isPresent())
            result = 31 * result + point.get().hashCode();

        return result;
    }

}
