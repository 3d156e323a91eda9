// Stand-in for DataFixerUpper's MapCodec: decodes an object's fields (a map) into a value.
package com.mojang.serialization;

import java.util.Map;

public interface MapCodec<A> {
    A decode(Map<String, Object> fields);

    /** A codec that reads nothing and always gives {@code value}. */
    static <A> MapCodec<A> unit(A value) {
        return fields -> value;
    }
}
