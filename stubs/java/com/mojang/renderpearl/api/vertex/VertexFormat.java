// Stand-in for Minecraft's vertex layout (com.mojang.renderpearl.api.vertex.VertexFormat), for building and running Pure Metal here.
package com.mojang.renderpearl.api.vertex;

import com.mojang.renderpearl.api.GpuFormat;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/** Tightly packed attributes in declaration order; stepRate 0 is per vertex, n per n instances. */
public final class VertexFormat {
    public static final VertexFormat EMPTY = builder().build();

    private final List<VertexFormatElement> elements;
    private final int vertexSize;
    private final int stepRate;

    private VertexFormat(List<VertexFormatElement> elements, int vertexSize, int stepRate) {
        this.elements = List.copyOf(elements);
        this.vertexSize = vertexSize;
        this.stepRate = stepRate;
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<VertexFormatElement> getElements() {
        return elements;
    }

    public @Nullable VertexFormatElement getElement(String name) {
        for (VertexFormatElement element : elements) {
            if (element.name().equals(name)) {
                return element;
            }
        }
        return null;
    }

    public int getVertexSize() {
        return vertexSize;
    }

    public int getStepRate() {
        return stepRate;
    }

    @Override
    public String toString() {
        return "VertexFormat" + elements;
    }

    public static final class Builder {
        private final List<VertexFormatElement> elements = new ArrayList<>();
        private int size;
        private int stepRate;

        public Builder add(String name, GpuFormat format) {
            elements.add(new VertexFormatElement(name, elements.size(), format, size));
            size += format.blockSize();
            return this;
        }

        public Builder stepRate(int stepRate) {
            this.stepRate = stepRate;
            return this;
        }

        public VertexFormat build() {
            return new VertexFormat(elements, size, stepRate);
        }
    }
}
