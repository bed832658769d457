/*
 * Comparator taking raw Objects. Callers must pass JSONObject in mode 0 and View otherwise, or the
 * casts throw ClassCastException.
 */
package id.solravel.tahfidz;

import android.view.View;

import java.util.Comparator;

import androidx.core.view.ViewCompat;

import org.json.JSONObject;

/** Mode 0: urut naik menurut "pada"; mode lain: urut turun menurut Z tampilan. */
public final class SortKeyComparator implements Comparator {
    public final int sortMode;

    public SortKeyComparator(int sortMode) {
        this.sortMode = sortMode;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        switch (sortMode) {
            case 0: {
                JSONObject a = (JSONObject) o1;
                JSONObject b = (JSONObject) o2;
                // A missing "pada" counts as 0, so such entries sort first.
                return Long.compare(a.optLong("pada", 0L), b.optLong("pada", 0L));
            }
            default: {
                View a = (View) o1;
                View b = (View) o2;
                float ea = ViewCompat.getZ(a);
                float eb = ViewCompat.getZ(b);
                // Higher Z sorts first; equal values, or a NaN on either side, compare as 0.
                return ea > eb ? -1 : (ea < eb ? 1 : 0);
            }
        }
    }
}
