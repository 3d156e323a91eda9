// Stand-in for DataFixerUpper's Codec: turns a plain decoded value (from JSON) into a typed one.
package com.mojang.serialization;


public interface Codec<A> {
    A decode(Object input);

    Codec<String> STRING = in -> String.valueOf(in);
    Codec<Integer> INT = in -> ((Number) in).intValue();
    Codec<Double> DOUBLE = in -> ((Number) in).doubleValue();
    Codec<Boolean> BOOL = in -> (Boolean) in;
}
