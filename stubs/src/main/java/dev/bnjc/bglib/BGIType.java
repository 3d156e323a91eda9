// Stand-in for bglib's kinds of BGI attribute value.
package dev.bnjc.bglib;

public enum BGIType {
    STRING, STRING_ARRAY, INTEGER, DOUBLE, BOOLEAN, STREAM
}
