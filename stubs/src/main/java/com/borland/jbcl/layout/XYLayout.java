// Stand-in for JBuilder's com.borland.jbcl.layout.XYLayout: only the no-argument constructor this
// project calls, as a small java.awt.LayoutManager2 that places each component at the absolute
// position of its XYConstraints (width or height <= 0: preferred size) and prefers a size that
// covers them all.
package com.borland.jbcl.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

public class XYLayout implements LayoutManager2 {

  private static final XYConstraints DEFAULT = new XYConstraints(0, 0, 0, 0);

  private final Map<Component, XYConstraints> constraints = new HashMap<>();

  public XYLayout() {
  }

  public void addLayoutComponent(Component comp, Object cons) {
    constraints.put(comp, cons instanceof XYConstraints ? (XYConstraints) cons : DEFAULT);
  }

  public void addLayoutComponent(String name, Component comp) {
    addLayoutComponent(comp, null);
  }

  public void removeLayoutComponent(Component comp) {
    constraints.remove(comp);
  }

  /** The component's bounds inside the insets' origin. */
  private Rectangle bounds(Component comp) {
    XYConstraints c = constraints.getOrDefault(comp, DEFAULT);
    Dimension pref = (c.width <= 0 || c.height <= 0) ? comp.getPreferredSize() : null;
    return new Rectangle(c.x, c.y, c.width > 0 ? c.width : pref.width,
        c.height > 0 ? c.height : pref.height);
  }

  public void layoutContainer(Container parent) {
    synchronized (parent.getTreeLock()) {
      Insets in = parent.getInsets();
      for (Component comp : parent.getComponents()) {
        if (comp.isVisible()) {
          Rectangle r = bounds(comp);
          comp.setBounds(in.left + r.x, in.top + r.y, r.width, r.height);
        }
      }
    }
  }

  public Dimension preferredLayoutSize(Container parent) {
    synchronized (parent.getTreeLock()) {
      int w = 0;
      int h = 0;
      for (Component comp : parent.getComponents()) {
        if (comp.isVisible()) {
          Rectangle r = bounds(comp);
          w = Math.max(w, r.x + r.width);
          h = Math.max(h, r.y + r.height);
        }
      }
      Insets in = parent.getInsets();
      return new Dimension(w + in.left + in.right, h + in.top + in.bottom);
    }
  }

  public Dimension minimumLayoutSize(Container parent) {
    return preferredLayoutSize(parent);
  }

  public Dimension maximumLayoutSize(Container target) {
    return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
  }

  public float getLayoutAlignmentX(Container target) {
    return 0.5f;
  }

  public float getLayoutAlignmentY(Container target) {
    return 0.5f;
  }

  public void invalidateLayout(Container target) {
  }
}
