/*
 * Holds a one-element array with a single attribute resource id.
 */
package app.resources;

public abstract class StyleableIds {
    public static final int[] attributeIds = {2130904071};
}
