// Stand-in for JBuilder's com.borland.jbcl.layout.PaneConstraints: only the members this project
// calls (the four-argument constructor and the positions Root, Top, Bottom), read by PaneLayout.
package com.borland.jbcl.layout;

public class PaneConstraints {

  /** The first pane: it takes the whole container. */
  public static final String ROOT = "Root";
  /** Takes the top share of the named pane's area. */
  public static final String TOP = "Top";
  /** Takes the bottom share of the named pane's area. */
  public static final String BOTTOM = "Bottom";

  final String name;
  final String splitComponentName;
  final String position;
  final float proportion;

  /**
   * @param name               name under which the added component is known to later panes
   * @param splitComponentName name of the pane whose area is split (the component itself for Root)
   * @param position           Root, Top or Bottom
   * @param proportion         share (0..1) of the split pane's area that the new component takes
   */
  public PaneConstraints(String name, String splitComponentName, String position, float proportion) {
    this.name = name;
    this.splitComponentName = splitComponentName;
    this.position = position;
    this.proportion = proportion;
  }
}
