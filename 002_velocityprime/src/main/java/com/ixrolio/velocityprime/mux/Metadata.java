/*
 * Holds optional tag strings; MatroskaMuxer substitutes NONE for null and writes a Tags element
 * only when isEmpty is false.
 */
package com.ixrolio.velocityprime.mux;

public record Metadata(String title, String artist, String date, String comment) {

    public static final Metadata NONE = new Metadata(null, null, null, null);

    /**
     * Checks null only, so an all-empty-string record still makes a Tags element, though simpleTag
     * then skips each empty value.
     */
    public boolean isEmpty() {
        return title == null && artist == null && date == null && comment == null;
    }
}
