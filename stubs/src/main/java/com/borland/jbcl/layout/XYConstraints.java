// Stand-in for JBuilder's com.borland.jbcl.layout.XYConstraints: only the (x, y, width, height)
// constructor this project calls, read by XYLayout.
package com.borland.jbcl.layout;

public class XYConstraints {

  final int x;
  final int y;
  final int width;
  final int height;

  /** A width or height of 0 or less means the component's preferred width or height. */
  public XYConstraints(int x, int y, int width, int height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }
}
