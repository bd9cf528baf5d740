// Stand-in for Minecraft's namespaced resource id (net.minecraft.resources.Identifier), for building and running Pure Metal here.
package net.minecraft.resources;

public final class Identifier {
    public static final String DEFAULT_NAMESPACE = "minecraft";

    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        // Bad input throws IllegalArgumentException here, whereas Minecraft throws its own
        // identifier exception type, so code that catches that type will not catch this one; this
        // stub also does not implement Comparable.
        if (namespace.isEmpty() || !namespace.matches("[a-z0-9_.-]+")) {
            throw new IllegalArgumentException("Bad namespace in " + namespace + ":" + path);
        }
        if (path.isEmpty() || !path.matches("[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("Bad path in " + namespace + ":" + path);
        }
        this.namespace = namespace;
        this.path = path;
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    /** "ns:path", or "path" in the default namespace. */
    public static Identifier parse(String text) {
        int colon = text.indexOf(':');
        return colon < 0 ? new Identifier(DEFAULT_NAMESPACE, text)
                : new Identifier(colon == 0 ? DEFAULT_NAMESPACE : text.substring(0, colon), text.substring(colon + 1));
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Identifier other && namespace.equals(other.namespace) && path.equals(other.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
