/*
 * Holds one mutable static int that ReadmeActivity passes to setContentView as its layout.
 */
package app.resources;

public abstract class LayoutIds {
  public static int readmeLayoutId = 2131165184;
}
