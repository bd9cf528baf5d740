// Stand-in for Mojang's DataFixerUpper codec (com.mojang.serialization.Codec), for building and running Pure Metal here.
package com.mojang.serialization;

import java.util.function.Function;

/** Turns values into text and back (as options.txt stores them). */
public interface Codec<A> {
    Codec<String> STRING = of(s -> s, DataResult::success);
    Codec<Boolean> BOOL = of(String::valueOf, s -> s.equals("true") || s.equals("false")
            ? DataResult.success(Boolean.valueOf(s)) : DataResult.error("Not a boolean: " + s));
    Codec<Integer> INT = of(String::valueOf, s -> {
        try {
            return DataResult.success(Integer.parseInt(s.trim()));
        } catch (NumberFormatException e) {
            return DataResult.error("Not an integer: " + s);
        }
    });

    String encode(A value);

    DataResult<A> parse(String text);

    static <A> Codec<A> of(Function<? super A, String> encoder, Function<String, DataResult<A>> decoder) {
        return new Codec<>() {
            @Override
            public String encode(A value) {
                return encoder.apply(value);
            }

            @Override
            public DataResult<A> parse(String text) {
                return decoder.apply(text);
            }
        };
    }

    /** Values of another type stored the same way: to maps a parsed value, from maps back before encoding. */
    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return of(value -> self.encode(from.apply(value)), text -> {
            DataResult<A> parsed = self.parse(text);
            if (!parsed.isSuccess()) {
                return DataResult.error(parsed.error().orElse("?"));
            }
            try {
                return DataResult.success(to.apply(parsed.getOrThrow()));
            } catch (RuntimeException e) {
                return DataResult.error(text + ": " + e.getMessage());
            }
        });
    }
}
