/*
 * Builds one shared table of 32 style entries keyed by their id and hands them out as a freshly
 * built vector sorted by ascending id. The table is filled once, in the private constructor that
 * getInstance runs on its first call, and is never changed afterwards. Ids 0 to 21 use the
 * three-argument StyleItem constructor with two numbers that rise by one per id, while ids 22 to
 * 31 use the eight-argument form with hand-picked values.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.data.StyleItem;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class StyleTemplateManager {
    /**
     * Created on the first getInstance call and reused by every later call.
     */
    private static StyleTemplateManager instance;


    /**
     * Hashtable keeps no order, so getSortedStyles must sort whatever it reads from here.
     */
    private Hashtable<Integer, StyleItem> styles = new Hashtable<Integer, StyleItem>();

    private StyleTemplateManager() {
        populate();
    }

    public static StyleTemplateManager getInstance() {
        if (instance == null) {
            instance = new StyleTemplateManager();
        }
        return instance;

    }

    /**
     * Each key equals the id passed to its StyleItem, so a put under a key already used would
     * replace that entry rather than add one.
     */
    private void populate() {
        styles.put(0, new StyleItem(0, 1150, 1172));
        styles.put(1, new StyleItem(1, 1151, 1173));
        styles.put(2, new StyleItem(2, 1152, 1174));
        styles.put(3, new StyleItem(3, 1153, 1175));
        styles.put(4, new StyleItem(4, 1154, 1176));
        styles.put(5, new StyleItem(5, 1155, 1177));
        styles.put(6, new StyleItem(6, 1156, 1178));
        styles.put(7, new StyleItem(7, 1157, 1179));
        styles.put(8, new StyleItem(8, 1158, 1180));
        styles.put(9, new StyleItem(9, 1159, 1181));
        styles.put(10, new StyleItem(10, 1160, 1182));
        styles.put(11, new StyleItem(11, 1161, 1183));
        styles.put(12, new StyleItem(12, 1162, 1184));
        styles.put(13, new StyleItem(13, 1163, 1185));
        styles.put(14, new StyleItem(14, 1164, 1186));
        styles.put(15, new StyleItem(15, 1165, 1187));
        styles.put(16, new StyleItem(16, 1166, 1188));
        styles.put(17, new StyleItem(17, 1167, 1189));
        styles.put(18, new StyleItem(18, 1168, 1190));
        styles.put(19, new StyleItem(19, 1169, 1191));
        styles.put(20, new StyleItem(20, 1170, 1192));
        styles.put(21, new StyleItem(21, 1171, 1193));

        // From id 22 on, the longer constructor is used; the numbers are passed as they stand and
        // only the id decides the order of the sorted list.
        StyleItem item = new StyleItem(22, 1194, 1195,
                                       64, 158,
                                       6, 45,
                                       8);
        styles.put(22, item);

        item = new StyleItem(23, 1196, 1197,
                             67, 191,
                             16, 61,
                             10);
        styles.put(23, item);

        item = new StyleItem(24, 1198, 1199,
                             65, 250,
                             6, 45,
                             6);
        styles.put(24, item);

        item = new StyleItem(25, 1200, 1201,
                             41, 250,
                             12, 61,
                             12);
        styles.put(25, item);

        item = new StyleItem(26, 1212, 1213,
                             26, 250,
                             37, 61,
                             18);
        styles.put(26, item);

        item = new StyleItem(27, 1202, 1203,
                             50, 250,
                             12, 61,
                             12);
        styles.put(27, item);

        item = new StyleItem(28, 1204, 1205,
                             42, 250,
                             12, 61,
                             12);
        styles.put(28, item);

        item = new StyleItem(29, 1206, 1207,
                             41, 250,
                             44, 61,
                             18);
        styles.put(29, item);

        item = new StyleItem(30, 1208, 1209,
                             50, 250,
                             44, 61,
                             18);
        styles.put(30, item);

        item = new StyleItem(31, 1210, 1211,
                             50, 77,
                             15, 61,
                             15);
        styles.put(31, item);
    }

    /**
     * Copies the table's values into a new vector and sorts it, so callers can reorder or shrink
     * the result without touching the table, though the StyleItem objects themselves are shared.
     */
    public Vector<StyleItem> getSortedStyles() {
    	Comparator<StyleItem> comparator = new Comparator<StyleItem>() {
            public int compare(StyleItem h1, StyleItem h2) {
            	// Subtracting ids cannot overflow here because they run only from 0 to 31; for ids
            	// 3 and 5 this returns -2, so 3 is listed first.
            	return h1.getId() - h2.getId();
            }
        };
        
        Vector<StyleItem> list = new Vector<StyleItem>();
		for (Enumeration<StyleItem> keys = styles.elements(); keys.hasMoreElements(); ) {
			StyleItem h = keys.nextElement();
			list.addElement(h);
		}
		
		// Needed because the enumeration below follows the Hashtable's internal order, not the
		// ids.
		Collections.sort(list, comparator);
		
		return list;
	}
}
