// Stand-in for the host platform type kd.bos.algo.Input (the host cannot be had here).
package kd.bos.algo;

public interface Input {
}
