// Stand-in for Mojang's DataFixerUpper result type (com.mojang.serialization.DataResult), for building and running Pure Metal here.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/** A value, or an error message. */
public final class DataResult<R> {
    private final @Nullable R result;
    private final @Nullable String error;

    private DataResult(@Nullable R result, @Nullable String error) {
        this.result = result;
        this.error = error;
    }

    public static <R> DataResult<R> success(R result) {
        return new DataResult<>(result, null);
    }

    public static <R> DataResult<R> error(String message) {
        return new DataResult<>(null, message);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return error(message.get());
    }

    public boolean isSuccess() {
        return error == null;
    }

    public Optional<R> result() {
        return isSuccess() ? Optional.ofNullable(result) : Optional.empty();
    }

    /**
     * Errors here hold only a message, while in DataFixerUpper an error can also carry a partial
     * result, and error() returns that error object, not a string.
     */
    public Optional<String> error() {
        return Optional.ofNullable(error);
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
        return isSuccess() ? success(function.apply(result)) : error(error);
    }

    public R getOrThrow() {
        if (!isSuccess()) {
            throw new IllegalStateException(error);
        }
        return result;
    }

    @Override
    public String toString() {
        return isSuccess() ? "DataResult[" + result + "]" : "DataResult[error: " + error + "]";
    }
}
