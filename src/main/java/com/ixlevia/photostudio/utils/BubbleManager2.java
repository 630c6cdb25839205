/*
 * Builds, on first use, a table of 48 speech-bubble shapes keyed by ids 0 to 47. Each shape is
 * tied to a raw drawing resource and a raw mask resource, and the manager hands them out one at a
 * time or as a list sorted by id. The static helpers derive the same resource names from an id
 * without touching the table, so they must stay in step with loadBubbles. The constructor fills
 * the table through init, so AppContextProvider must already supply a context at the first
 * getInstance call.
 */
package com.ixlevia.photostudio.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;

import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.data.Miniature;
import com.ixlevia.photostudio.data.SvgBubble;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * Bubble tile collection.
 *
 */
public class BubbleManager2 {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static BubbleManager2 instance;

    protected Hashtable<Integer, SvgBubble> bubbles;

    public static BubbleManager2 getInstance() {
        if (instance == null) {
            instance = new BubbleManager2();
        }
        return instance;
    }

    /**
     * Ids are zero-based, while resource names are one-based with two digits: id 0 gives
     * ".../raw/bubble_01" and id 47 gives ".../raw/bubble_48".
     */
    public static Uri getBubbleUri(int id) {
        String resPrefix = "android.resource://" + AppContextProvider.getContext().getPackageName();
        return Uri.parse(resPrefix + String.format(Locale.US, "/raw/bubble_%1$02d", (id + 1)));
    }

    public static Uri getBubbleMaskUri(int id) {
        String resPrefix = "android.resource://" + AppContextProvider.getContext().getPackageName();
        return Uri.parse(resPrefix + String.format(Locale.US, "/raw/bubble_%1$02d_mask", (id + 1)));
    }

    /**
     * The cut-off at 18 matches the text colour that loadBubbles gives each bubble: ids 0 to 17
     * get black and every other id gets white.
     */
    public static int getBubbleTextColor(int id) {
        int color = Color.WHITE;
        if (id < 18) {
            color = Color.BLACK;
        }
        return color;
    }

    private void loadBubbles() {
        Context context = AppContextProvider.getContext();
        String ns = context.getPackageName();

        Resources r = context.getResources();
        String name;
        String maskName;
        for (int i = 0; i < 48; i++) {
            name = String.format(Locale.US, "bubble_%1$02d", (i + 1));
            maskName = String.format(Locale.US, "bubble_%1$02d_mask", (i + 1));
            // getIdentifier yields 0 for a name it cannot find; the bubble is still built and
            // added with that 0.
            int bubbleResId = r.getIdentifier(name, "raw", ns);
            int maskResId = r.getIdentifier(maskName, "raw", ns);

            if (bubbleResId == 0) {
                new Resources.NotFoundException();
            }
            if (maskResId == 0) {
                new Resources.NotFoundException();
            }
            SvgBubble currentBubble;
            if (i < 18) {
                currentBubble = new SvgBubble(i, 0, bubbleResId, maskResId, Color.BLACK);
            } else {
                // Only ids 19 and 23 use the constructor with the extra true argument.
                if (i == 23 || i == 19) {
                    currentBubble = new SvgBubble(i, 0, bubbleResId, maskResId, Color.WHITE, true);
                } else {
                    currentBubble = new SvgBubble(i, 0, bubbleResId, maskResId, Color.WHITE);
                }
            }
            addBubble(currentBubble);
        }
    }

    protected BubbleManager2() {
        bubbles = new Hashtable<>();
        init();
    }

    public SvgBubble getBubble(int id) {
        return bubbles.get(id);
    }

    /**
     * On a duplicate id the bubble already stored is kept and the later one is dropped.
     */
    protected void addBubble(SvgBubble bubble) {
        if (!bubbles.containsKey(bubble.getId())) {
            bubbles.put(bubble.getId(), bubble);
        }
    }

    /**
     * Runs inside the constructor, after the table exists; it is protected, so a subclass can fill
     * the table another way.
     */
    protected void init() {
        loadBubbles();
    }

    /**
     * Gets the bubble list.
     *
     * @return Vector of bubbles sorted by id
     */
    public Vector<Miniature> getSortedBubbles() {
        // Differences of ids give ascending order. The Vector is built anew on each call, so
        // reordering it leaves the table unchanged.
        Comparator<Miniature> comparator = new Comparator<Miniature>() {
            @Override
            public int compare(Miniature m1, Miniature m2) {
                return m1.getId() - m2.getId();
            }
        };

        Vector<Miniature> source = new Vector<>();
        Enumeration<SvgBubble> e = bubbles.elements();
        while (e.hasMoreElements()) {
            source.addElement(e.nextElement());
        }
        Collections.sort(source, comparator);

        return source;
    }

}
