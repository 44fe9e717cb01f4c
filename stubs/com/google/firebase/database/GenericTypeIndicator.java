// Stand-in for the Realtime Database's GenericTypeIndicator: an anonymous subclass carries the
// generic type to read a snapshot as, e.g. new GenericTypeIndicator<Map<String, Bean>>() {}.
package com.google.firebase.database;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class GenericTypeIndicator<T> {
    Type getType() {
        Type parent = getClass().getGenericSuperclass();
        if (!(parent instanceof ParameterizedType)
                || ((ParameterizedType) parent).getRawType() != GenericTypeIndicator.class) {
            throw new DatabaseException("Not a direct subclass of GenericTypeIndicator: " + parent);
        }
        return ((ParameterizedType) parent).getActualTypeArguments()[0];
    }
}
