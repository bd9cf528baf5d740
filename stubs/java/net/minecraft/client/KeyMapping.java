// Stand-in for Minecraft's key binding (net.minecraft.client.KeyMapping), for building and running Pure Metal here.
package net.minecraft.client;

/** A named action bound to an SDL keycode, held down or not. */
public class KeyMapping {
    private final String name;
    private final int key;
    private boolean down;

    public KeyMapping(String name, int key) {
        this.name = name;
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public int getKey() {
        return key;
    }

    public boolean isDown() {
        return down;
    }

    public void setDown(boolean down) {
        this.down = down;
    }
}
