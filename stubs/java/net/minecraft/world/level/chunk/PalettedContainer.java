// Stand-in for Minecraft's paletted container (net.minecraft.world.level.chunk.PalettedContainer), for building and running Pure Metal here.
package net.minecraft.world.level.chunk;

import com.mojang.serialization.DataResult;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.util.BitStorage;

/** Values stored as palette ids in a BitStorage; the palette grows as new values arrive. */
public class PalettedContainer<T> implements PaletteResize<T>, PalettedContainerRO<T> {
    private final Strategy<T> strategy;
    private Palette<T> palette;
    private BitStorage storage;

    public PalettedContainer(T initial, Strategy<T> strategy) {
        this(strategy, strategy.paletteFor(1, List.of(initial)), new BitStorage(0, strategy.entryCount()));
    }

    private PalettedContainer(Strategy<T> strategy, Palette<T> palette, BitStorage storage) {
        this.strategy = strategy;
        this.palette = palette;
        this.storage = storage;
    }

    @Override public T get(int x, int y, int z) {
        return palette.valueFor(storage.get(strategy.getIndex(x, y, z)));
    }

    public T getAndSet(int x, int y, int z, T value) {
        int index = strategy.getIndex(x, y, z);
        int id = palette.idFor(value, this);
        return palette.valueFor(storage.getAndSet(index, id));
    }

    public void set(int x, int y, int z, T value) { getAndSet(x, y, z, value); }

    /** Moves to a palette of at least {@code bits} bits, copying every entry, and returns {@code value}'s id there. */
    @Override public int onResize(int bits, T value) {
        Palette<T> grown = strategy.paletteFor(1 << bits, palette.entries());
        int[] ids = reencodeContents(storage, palette, grown);
        palette = grown;
        storage = store(strategy.bitsFor(1 << bits), ids);
        return grown.idFor(value, PaletteResize.noResizeExpected());
    }

    /** A compact copy: a palette of only the values present, ids packed at the fewest bits for it. */
    @Override public PackedData<T> pack(Strategy<T> strategy) {
        LinkedHashSet<T> present = new LinkedHashSet<>();
        for (int i = 0; i < storage.getSize(); i++) present.add(palette.valueFor(storage.get(i)));
        ArrayList<T> values = new ArrayList<>(present);
        int bits = strategy.bitsFor(values.size());
        if (bits == 0) return new PackedData<>(values, new long[0], 0);
        Palette<T> packed = strategy.paletteFor(values.size(), values);
        int[] ids = reencodeContents(storage, palette, packed);
        return new PackedData<>(packed.entries(), store(bits, ids).getRaw(), bits);
    }

    public static <T> DataResult<PalettedContainer<T>> unpack(Strategy<T> strategy, PalettedContainerRO.PackedData<T> data) {
        List<T> entries = data.paletteEntries();
        int bits = data.bitsPerEntry();
        try {
            if (bits == 0) {
                if (entries.size() != 1) return DataResult.error(() -> "A zero-bit container needs exactly one palette entry");
                return DataResult.success(new PalettedContainer<>(entries.getFirst(), strategy));
            }
            boolean global = entries.isEmpty();
            Palette<T> stored = global ? strategy.globalPalette() : new HashMapPalette<>(bits, entries);
            BitStorage packed = new BitStorage(bits, strategy.entryCount(), data.storage());
            Palette<T> palette = global ? strategy.globalPalette() : strategy.paletteFor(entries.size(), entries);
            int[] ids = reencodeContents(packed, stored, palette);
            return DataResult.success(new PalettedContainer<>(strategy, palette, store(global ? strategy.globalBits() : strategy.bitsFor(entries.size()), ids)));
        } catch (IllegalArgumentException e) {
            return DataResult.error(e::getMessage);
        }
    }

    /** Each stored id of {@code storage} translated from {@code oldPalette} to {@code newPalette}, which holds every value already. */
    static <T> int[] reencodeContents(BitStorage storage, Palette<T> oldPalette, Palette<T> newPalette) {
        int[] ids = new int[storage.getSize()];
        storage.unpack(ids);
        PaletteResize<T> noResize = PaletteResize.noResizeExpected();
        for (int i = 0; i < ids.length; i++) ids[i] = newPalette.idFor(oldPalette.valueFor(ids[i]), noResize);
        return ids;
    }

    /** Copies ids into new storage (the reencoded array may be a reused scratch buffer). */
    private static BitStorage store(int bits, int[] ids) {
        BitStorage storage = new BitStorage(bits, ids.length);
        for (int i = 0; i < ids.length; i++) storage.set(i, ids[i]);
        return storage;
    }
}
