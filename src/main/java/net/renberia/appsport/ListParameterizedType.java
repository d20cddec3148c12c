/*
 * Describes List<X> for a given element type at run time, so a deserializer can decode a list of
 * X; the raw type is List and the owner type is null.
 */
package net.renberia.appsport;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

/**
 * Type List<X> pour désérialiser une liste d'objets de la classe X
 */
public class ListParameterizedType implements ParameterizedType {

    private Type type;

    public ListParameterizedType(Type type) {
        this.type = type;
    }

    @Override
    public Type[] getActualTypeArguments() {
        return new Type[] {type};
    }

    @Override
    public Type getRawType() {
        return List.class;
    }

    @Override
    public Type getOwnerType() {
        return null;
    }
}
