// Stand-in for bglib's BGIParseResult: a parsed value, or why parsing failed.
package dev.bnjc.bglib;

import java.util.Optional;

public sealed interface BGIParseResult<T> permits BGIParseResult.BGIParseSuccess, BGIParseResult.BGIParseFailure {
    boolean isSuccess();

    Optional<T> result();

    record BGIParseSuccess<T>(T getValue) implements BGIParseResult<T> {
        @Override public boolean isSuccess() { return true; }

        @Override public Optional<T> result() { return Optional.of(getValue); }
    }

    record BGIParseFailure<T>(String reason) implements BGIParseResult<T> {
        @Override public boolean isSuccess() { return false; }

        @Override public Optional<T> result() { return Optional.empty(); }
    }
}
