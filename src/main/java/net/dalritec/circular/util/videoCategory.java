/*
 * Holds a single public, mutable name set by the constructor.
 */
package net.dalritec.circular.util;

public class videoCategory {
    public String name;



    public videoCategory(String name) {
        this.name = name;
    }
}
