/*
 * Holds one mutable static int that ReadmeActivity uses to look up its text view.
 */
package app.resources;

public abstract class ViewIds {
  public static int textViewId = 2131034174;
}
