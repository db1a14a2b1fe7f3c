/*
 * Wraps a single name string in a public, mutable field.
 */
package net.dalritec.circular.util;

public class videoItem {
    public String name;

    public videoItem(String name) {
        this.name = name;
    }
}
