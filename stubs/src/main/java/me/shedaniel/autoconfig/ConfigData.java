// Stand-in for Cloth Config's AutoConfig ConfigData: the marker type of a config class.
package me.shedaniel.autoconfig;

public interface ConfigData {
    /** Called after the file is read; a config may fix up its values here. */
    default void validatePostLoad() {}
}
