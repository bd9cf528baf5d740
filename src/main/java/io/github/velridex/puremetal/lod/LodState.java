/*
 * Getter and setter pairs exposing a state byte and a boolean latch on the implementing object.
 */
package io.github.velridex.puremetal.lod;

// Per-section LOD state: the applied state byte and a request latch.
public interface LodState {

    byte puremetal$lodState();

    void puremetal$setLodState(byte state);

    boolean puremetal$lodRequested();

    void puremetal$setLodRequested(boolean requested);
}
