// Stand-in for JBuilder's com.borland.jbcl.layout.PaneLayout: only the no-argument constructor this
// project calls, as a small java.awt.LayoutManager2. The Root pane takes the whole container; a pane
// added Top or Bottom of a named pane takes that share of the named pane's current area, which keeps
// the rest.
package com.borland.jbcl.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PaneLayout implements LayoutManager2 {

  /** Components in the order they were added, each with its constraints. */
  private final List<Component> components = new ArrayList<>();
  private final Map<Component, PaneConstraints> constraints = new HashMap<>();

  public PaneLayout() {
  }

  public void addLayoutComponent(Component comp, Object cons) {
    removeLayoutComponent(comp);
    PaneConstraints pc;
    if (cons instanceof PaneConstraints) {
      pc = (PaneConstraints) cons;
    } else {
      String name = cons instanceof String ? (String) cons : comp.getName();
      pc = new PaneConstraints(name, name, PaneConstraints.ROOT, 1.0f);
    }
    components.add(comp);
    constraints.put(comp, pc);
  }

  public void addLayoutComponent(String name, Component comp) {
    addLayoutComponent(comp, name);
  }

  public void removeLayoutComponent(Component comp) {
    components.remove(comp);
    constraints.remove(comp);
  }

  /** Works out every component's area, in the order the components were added. */
  private Map<Component, Rectangle> areas(Rectangle whole) {
    Map<Component, Rectangle> areas = new HashMap<>();
    Map<String, Component> byName = new HashMap<>();
    for (Component comp : components) {
      PaneConstraints pc = constraints.get(comp);
      Component target = byName.get(pc.splitComponentName);
      Rectangle r = target == null ? null : areas.get(target);
      boolean top = PaneConstraints.TOP.equalsIgnoreCase(pc.position);
      boolean bottom = PaneConstraints.BOTTOM.equalsIgnoreCase(pc.position);
      if (r == null || !(top || bottom)) {
        areas.put(comp, new Rectangle(whole));
      } else {
        float p = Math.max(0f, Math.min(1f, pc.proportion));
        int h = Math.round(r.height * p);
        int y = top ? r.y : r.y + r.height - h;
        areas.put(comp, new Rectangle(r.x, y, r.width, h));
        // The split pane keeps the rest of its area.
        areas.put(target, new Rectangle(r.x, top ? r.y + h : r.y, r.width, r.height - h));
      }
      if (pc.name != null) {
        byName.put(pc.name, comp);
      }
    }
    return areas;
  }

  public void layoutContainer(Container parent) {
    synchronized (parent.getTreeLock()) {
      Insets in = parent.getInsets();
      Rectangle whole = new Rectangle(in.left, in.top,
          Math.max(0, parent.getWidth() - in.left - in.right),
          Math.max(0, parent.getHeight() - in.top - in.bottom));
      Map<Component, Rectangle> areas = areas(whole);
      for (Component comp : components) {
        Rectangle r = areas.get(comp);
        if (r != null && comp.getParent() == parent) {
          comp.setBounds(r);
        }
      }
    }
  }

  /** The panes are stacked, so the widest one and the sum of the heights. */
  private Dimension size(Container parent, boolean preferred) {
    synchronized (parent.getTreeLock()) {
      int w = 0;
      int h = 0;
      for (Component comp : components) {
        if (!comp.isVisible()) {
          continue;
        }
        Dimension d = preferred ? comp.getPreferredSize() : comp.getMinimumSize();
        w = Math.max(w, d.width);
        h += d.height;
      }
      Insets in = parent.getInsets();
      return new Dimension(w + in.left + in.right, h + in.top + in.bottom);
    }
  }

  public Dimension preferredLayoutSize(Container parent) {
    return size(parent, true);
  }

  public Dimension minimumLayoutSize(Container parent) {
    return size(parent, false);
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
