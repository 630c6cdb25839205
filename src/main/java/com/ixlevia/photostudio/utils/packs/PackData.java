/*
 * Plain holder for an int id array, a name array and a count.
 */
package com.ixlevia.photostudio.utils.packs;

public class PackData {
    public int[] ids;
    public String[] names;
    public int count;
}
