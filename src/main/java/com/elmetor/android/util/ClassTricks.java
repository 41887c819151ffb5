/*
 * Provides two reflection and reference helpers that share no state. WeakEqualReference lets
 * weakly held objects compare and hash by their referents' own equals and hashCode, so two
 * wrappers around equal objects match while both referents are still reachable.
 * extractConstantsToMap loads a class by name, descends through its nested classes one name at a
 * time, and turns the int-readable fields of the class it reaches into a value-to-name map,
 * returning an empty map whenever a class cannot be found.
 */
package com.elmetor.android.util;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class ClassTricks {
    
    public static class WeakEqualReference<T> extends WeakReference<T> {

        public WeakEqualReference(T referent) {
            super(referent);
        }
        
        @Override
        public boolean equals(Object other) {
            // Identity equality from WeakReference is tried first; otherwise two wrappers are
            // equal only when both referents are still live and equal, so once this referent is
            // cleared only the same wrapper instance matches.
            boolean returnValue = super.equals(other);
            if (!returnValue && other instanceof WeakEqualReference<?>) {
                T value = this.get();
                if (value != null) {
                    T otherValue = ((WeakEqualReference<T>) other).get();
                    if (otherValue == null) {
                        returnValue = false;
                    } else {
                        returnValue = value.equals(otherValue);
                    }
                }
            }
            return returnValue;
        }
        
        @Override
        public int hashCode() {
            // Uses the referent's hash while it is live and falls back to the identity-based hash
            // once it has been cleared.
            int hashCode = 0;
            T value = this.get();
            if (value != null) {
                hashCode = value.hashCode();
            } else {
                try {
                    hashCode = super.hashCode();
                } catch (Exception e) {
                }
            }
            return hashCode;
        }
        
    }
    
    /**
     * For example, a base of a.B with inner names C and D looks for a nested class whose canonical
     * name is a.B.C, then for a.B.C.D among that class's nested classes; with no inner names the
     * fields of a.B itself are read.
     */
    public static Map<Integer, String> extractConstantsToMap(String baseClassName, String... innerClassNames) {
        HashMap<Integer, String> tmp = new HashMap<Integer, String>();
        Class<?> classToInvestigate = null;
        try {
            classToInvestigate = Class.forName(baseClassName);
        } catch (ClassNotFoundException e) {
            return tmp;
        } catch (Exception e) {
            return tmp;
        }
        String targetClassName = baseClassName;
        if (innerClassNames != null) {
            for (String innerClassName : innerClassNames) {
                // Stops as soon as the previous name was not found among the nested classes.
                if (classToInvestigate == null) return tmp;
                Class<?>[] innerClasses = classToInvestigate.getDeclaredClasses();
                classToInvestigate = null;
                targetClassName += "." + innerClassName;
                for (Class<?> c : innerClasses) {
                    if (c == null) {
                        continue;
                    }
                    String cname = c.getCanonicalName();
                    if (targetClassName.equals(cname)) {
                        classToInvestigate = c;
                        break;
                    }
                }
            }
        }
        // The last inner class may not have been found
        if (classToInvestigate == null) return tmp;
        Field[] aClassFields = classToInvestigate.getDeclaredFields();
        // Reading with a null target works only for static fields convertible to int; other fields
        // throw and are skipped, and fields sharing a value leave only one name in the map.
        for (Field f : aClassFields) {
            try {
                Integer v = f.getInt(null);
                String n = f.getName();
                tmp.put(v, n);
            } catch (IllegalArgumentException | IllegalAccessException | NullPointerException e) {
            }

        }
        return tmp;
    }
    
}
