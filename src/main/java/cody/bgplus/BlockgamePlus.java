package cody.bgplus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The mod's shared constants: its id and the logger every part writes to. */
public final class BlockgamePlus {
    public static final String MOD_ID = "bgplus";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    private BlockgamePlus() {}
}
