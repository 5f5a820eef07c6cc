/*
 * Stand-in for the Ess sound library (no registry serves it), written from its calls in
 * asteroids.java. Keeps the sketch so that channels open their files through it.
 */
package krister.Ess;

import processing.core.PApplet;

public class Ess {
  static PApplet sketch;

  public static void start(PApplet sketch) {
    Ess.sketch = sketch;
  }
}
