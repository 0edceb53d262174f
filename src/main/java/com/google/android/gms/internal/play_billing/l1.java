/*
 * Implements a Map.Entry that stores a comparable key, a mutable value and a reference to an
 * owning r1 instance. Entries sort by key alone, while equality and hashing use both key and value
 * under the Map.Entry rules, so an entry equals any Map.Entry with an equal key and value.
 */
package com.google.android.gms.internal.play_billing;

import java.util.Map;

final class l1 implements Map.Entry, Comparable {
    private final Comparable a;
    final r1 c;
    private Object b;

    l1(r1 owner, Comparable key, Object value) {
        this.c = owner;
        this.a = key;
        this.b = value;
    }

    /**
     * Null-tolerant equality: two nulls match, and a null never matches a non-null.
     */
    private static final boolean e(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    @Override // java.lang.Comparable
    public final int compareTo(Object other) {
        // Throws ClassCastException when other is not an l1, and NullPointerException when this
        // key is null.
        return this.a.compareTo(((l1) other).a);
    }

    public final Comparable d() {
        return this.a;
    }

    @Override // java.util.Map.Entry
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Map.Entry)) {
            return false;
        }
        Map.Entry entry = (Map.Entry) other;
        return e(this.a, entry.getKey()) && e(this.b, entry.getValue());
    }

    @Override // java.util.Map.Entry
    public final Object getKey() {
        return this.a;
    }

    @Override // java.util.Map.Entry
    public final Object getValue() {
        return this.b;
    }

    @Override // java.util.Map.Entry
    public final int hashCode() {
        Comparable key = this.a;
        int valueHash = 0;
        int keyHash = key == null ? 0 : key.hashCode();
        Object value = this.b;
        if (value != null) {
            valueHash = value.hashCode();
        }
        // Key hash XOR value hash, each taken as 0 when null, so these entries hash like entries
        // of any other map.
        return keyHash ^ valueHash;
    }

    @Override // java.util.Map.Entry
    public final Object setValue(Object value) {
        // The swap happens only after r1.i returns, so if that call throws, the stored value is
        // left unchanged.
        r1.i(this.c);
        Object previous = this.b;
        this.b = value;
        return previous;
    }

    public final String toString() {
        return ((Object) this.a) + "=" + ((Object) this.b);
    }
}
