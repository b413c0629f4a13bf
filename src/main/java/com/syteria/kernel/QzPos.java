/*
 * A mutable float point, (0, 0) by default, passed to the hit tests.
 */
package com.syteria.kernel;

public class QzPos {
  public float mX = 0;
  public float mY = 0;

  public QzPos() {}

  public QzPos(float x, float y) {
    mX = x;
    mY = y;
  }
}
