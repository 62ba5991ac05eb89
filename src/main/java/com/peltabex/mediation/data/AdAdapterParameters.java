/*
 * Holds the parameters for one ad: an id, optional target zones, the raw value map, and the beacon
 * and end-card maps. createFromValues reads the id from key t and the zones from target_zone_ids,
 * and keeps the whole value map as well. equals, hashCode and toString go through Arrays for the
 * zone array, so they work on its contents rather than its identity.
 */
package com.peltabex.mediation.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.util.HashMapCaster;

import java.util.Arrays;
import java.util.HashMap;

public class AdAdapterParameters
{
    public final int id;

    /**
     * Null when no zones were targeted; createFromValues never stores an empty array here.
     */
    @Nullable
    public final int[] zoneIds;

    @NonNull
    public final HashMap<String, String> values;

    @NonNull
    public final HashMap<String, String> beacons;

    @NonNull
    public final HashMap<String, String> endCard;

    /**
     * values is stored by reference without a copy; beacons and endCard may be null and are then
     * replaced by new empty maps, so those two are never null afterwards.
     */
    public AdAdapterParameters(final int id, @Nullable final int[] zoneIds, @NonNull final HashMap<String, String> values, @Nullable final HashMap<String, String> beacons, @Nullable final HashMap<String, String> endCard)
    {
        this.id = id;
        this.zoneIds = zoneIds;
        this.values = values;
        this.beacons = (null == beacons) ? new HashMap<String, String>() : beacons;
        this.endCard = (null == endCard) ? new HashMap<String, String>() : endCard;
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (null == o || getClass() != o.getClass())
        { return false; }

        final AdAdapterParameters that = (AdAdapterParameters) o;

        if (id != that.id) return false;
        // Arrays.equals treats two null arrays as equal and compares non-null arrays element by
        // element.
        if (!Arrays.equals(zoneIds, that.zoneIds)) return false;
        if (!values.equals(that.values)) return false;
        if (!beacons.equals(that.beacons)) return false;
        return endCard.equals(that.endCard);

    }

    @Override
    public int hashCode()
    {
        int result = id;
        result = 31 * result + Arrays.hashCode(zoneIds);
        result = 31 * result + values.hashCode();
        result = 31 * result + beacons.hashCode();
        result = 31 * result + endCard.hashCode();
        return result;
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder("AdAdapterParameters{");
        sb.append("id=").append(id);
        sb.append(", zoneIds=").append(Arrays.toString(zoneIds));
        sb.append(", values=").append(values);
        sb.append(", beacons=").append(beacons);
        sb.append(", endCard=").append(endCard);
        sb.append('}');
        return sb.toString();
    }

    /*
     * HELPERS
     */
    public static AdAdapterParameters createFromValues(final HashMap<String, String> values, final HashMap<String, String> beacons, final HashMap<String, String> endcard)
    {
        final HashMapCaster caster = new HashMapCaster(values);
        int[] zones = caster.getIntArray("target_zone_ids");
        // An empty array becomes null, so an absent zone list and an empty one end up equal under
        // Arrays.equals, which would otherwise tell [] and null apart.
        if (zones.length == 0) { zones = null; }
        // Reads the id from key t; the full values map, including t and target_zone_ids, is kept
        // as values.
        return new AdAdapterParameters(
                caster.getInt("t"),
                zones,
                values,
                beacons,
                endcard
        );

    }
}
