// Stand-in for Brigadier's CommandSyntaxException: input that does not parse as a command.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
