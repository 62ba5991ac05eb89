/*
 * Identifies an ad adapter by its adapter id plus an optional zone id. It can be parsed from or
 * rendered to the "adapterId[:zoneId]" string, and it works as a hash map key because equals and
 * hashCode both use the two ids.
 */
package com.peltabex.mediation.ads;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Locale;

/**
 * Identifies an adapter by its adapter id and an optional zone id; the string form is "adapterId[:zoneId]".
 */
public class AdAdapterIdentifier {
    public final int adapterId;

    @Nullable
    public final Integer zoneId;

    /**
     * Parses "7" to (7, null) and "7:3" to (7, 3); extra pieces such as "7:3:9" are ignored, while
     * "7:" (split drops the empty piece) or non-numeric text are rethrown wrapped in a plain
     * Exception.
     */
    public AdAdapterIdentifier(@NonNull String configCode) throws Exception {
        try {
            if (configCode.contains(":")) {
                String[] pieces = configCode.split(":");
                adapterId = Integer.parseInt(pieces[0]);
                zoneId = Integer.parseInt(pieces[1]);
            } else {
                adapterId = Integer.parseInt(configCode);
                zoneId = null;
            }
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException ex) {
            throw new Exception(ex);
        }
    }
    public AdAdapterIdentifier(int id) {
        this(id, null);
    }

    public AdAdapterIdentifier(int adapterId, @Nullable Integer zoneId) {
        this.adapterId = adapterId;
        this.zoneId = zoneId;
    }

    @Override
    public String toString() {
        if (zoneId == null) {
            return Integer.toString(adapterId);
        } else {
            return String.format(Locale.getDefault(), "%d:%d", adapterId, zoneId);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AdAdapterIdentifier that = (AdAdapterIdentifier) o;
        if (adapterId != that.adapterId) return false;
        // Two null zone ids match, but a null and a non-null zone never do, so the generic adapter
        // and a zone-specific adapter with the same adapter id are separate keys.
        if (zoneId != null) {
            return zoneId.equals(that.zoneId);
        } else {
            return !(that.zoneId != null);
        }
    }

    @Override
    public int hashCode() {
        int result = adapterId;
        // Example: (7, 3) hashes to 31*7+3 = 220 and (7, null) to 217.
        result = 31 * result + (zoneId != null ? zoneId.hashCode() : 0);
        return result;
    }

}
