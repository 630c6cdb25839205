/*
 * Builds a lazily created, shared table from numeric id to GradientTexture and groups ids into
 * three inclusive ranges keyed 0, 1 and 2. The constructor records the ranges first, then
 * initTextures fills the table. Gradients declared before g51 get ids counting up from 1100, and
 * three fixed lists add ids 1150 to 1213. Callers then look a texture up by id, list one range's
 * textures in sorted order, or map an id back to its range index.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.backgroundbuilder.GradientEnum;
import com.ixlevia.photostudio.data.GradientTexture;
import com.ixlevia.photostudio.data.Miniature;
import com.ixlevia.resources.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

public class GradientPacks {
    /**
     * Created on the first getInstance call and reused after that; nothing resets it.
     */
    private static GradientPacks instance;

    /**
     * Upper end of the id span accepted by isGradientId; it lies above 1213, the last id assigned
     * in this class.
     */
    private static final int LAST_GRADIENT_ID = 1299;
    private static final int PACK1_FIRST_ID = 1100;
    private static final int PACK1_LAST_ID = 1149;

    private static final int PACK2_FIRST_ID = 1150;
    private static final int PACK2_LAST_ID = 1171;

    private static final int PACK3_FIRST_ID = 1172;
    private static final int PACK3_LAST_ID = 1193;


    /**
     * Counter that initTextures advances once per gradient declared before g51, so the first such
     * gradient gets 1100, the second 1101, and so on.
     */
    private int nextTextureId = PACK1_FIRST_ID;
    /**
     * Maps a range index to a two-element array {first id, last id}, both inclusive; for example,
     * index 1 holds {1150, 1171}, which is 22 ids.
     */
    private Hashtable<Integer, int[]> packRanges = new Hashtable<>();

    protected Hashtable<Integer, GradientTexture> textures;

    /**
     * The ranges and the table must exist before initTextures runs, because it writes into
     * textures. Since the protected initTextures is called from here, a subclass override runs
     * before that subclass's own field initializers.
     */
    protected GradientPacks() {
        packRanges.put(0, new int[]{PACK1_FIRST_ID, PACK1_LAST_ID});
        packRanges.put(1, new int[]{PACK2_FIRST_ID, PACK2_LAST_ID});
        packRanges.put(2, new int[]{PACK3_FIRST_ID, PACK3_LAST_ID});
        textures = new Hashtable<Integer, GradientTexture>();
        initTextures();
    }

    public static GradientPacks getInstance() {
        if (instance == null) {
            instance = new GradientPacks();
        }
        return instance;
    }

    /**
     * Checks only the numeric span 1100..1299, not whether a texture exists; for example, 1250
     * returns true though no add call in this class assigns 1250.
     */
    public static boolean isGradientId(int id) {
        return id >= PACK1_FIRST_ID && id <= LAST_GRADIENT_ID;
    }

    /**
     * Only indexes 1 and 2, the ones getPackIds lists, have a title; index 0 and any other value
     * give 0.
     */
    public static int getPackTitleRes(int packIndex) {
        if (packIndex == 1) return R.string.gradient_pack_1;
        if (packIndex == 2) return R.string.gradient_pack_2;
        return 0;
    }

    /**
     * Fills range index 1 (ids 1150 to 1171) with the even-numbered gradients g62 to g104, one id
     * per gradient in order.
     */
    private void addPack1Textures() {
        addTexture(new GradientTexture(PACK2_FIRST_ID, GradientEnum.g62));
        addTexture(new GradientTexture(1151, GradientEnum.g64));
        addTexture(new GradientTexture(1152, GradientEnum.g66));
        addTexture(new GradientTexture(1153, GradientEnum.g68));
        addTexture(new GradientTexture(1154, GradientEnum.g70));
        addTexture(new GradientTexture(1155, GradientEnum.g72));
        addTexture(new GradientTexture(1156, GradientEnum.g74));
        addTexture(new GradientTexture(1157, GradientEnum.g76));
        addTexture(new GradientTexture(1158, GradientEnum.g78));
        addTexture(new GradientTexture(1159, GradientEnum.g80));
        addTexture(new GradientTexture(1160, GradientEnum.g82));
        addTexture(new GradientTexture(1161, GradientEnum.g84));
        addTexture(new GradientTexture(1162, GradientEnum.g86));
        addTexture(new GradientTexture(1163, GradientEnum.g88));
        addTexture(new GradientTexture(1164, GradientEnum.g90));
        addTexture(new GradientTexture(1165, GradientEnum.g92));
        addTexture(new GradientTexture(1166, GradientEnum.g94));
        addTexture(new GradientTexture(1167, GradientEnum.g96));
        addTexture(new GradientTexture(1168, GradientEnum.g98));
        addTexture(new GradientTexture(1169, GradientEnum.g100));
        addTexture(new GradientTexture(1170, GradientEnum.g102));
        addTexture(new GradientTexture(PACK2_LAST_ID, GradientEnum.g104));
    }

    /**
     * Fills range index 2 (ids 1172 to 1193) with the odd-numbered gradients g61 to g103.
     */
    private void addPack2Textures() {
        addTexture(new GradientTexture(PACK3_FIRST_ID, GradientEnum.g61));
        addTexture(new GradientTexture(1173, GradientEnum.g63));
        addTexture(new GradientTexture(1174, GradientEnum.g65));
        addTexture(new GradientTexture(1175, GradientEnum.g67));
        addTexture(new GradientTexture(1176, GradientEnum.g69));
        addTexture(new GradientTexture(1177, GradientEnum.g71));
        addTexture(new GradientTexture(1178, GradientEnum.g73));
        addTexture(new GradientTexture(1179, GradientEnum.g75));
        addTexture(new GradientTexture(1180, GradientEnum.g77));
        addTexture(new GradientTexture(1181, GradientEnum.g79));
        addTexture(new GradientTexture(1182, GradientEnum.g81));
        addTexture(new GradientTexture(1183, GradientEnum.g83));
        addTexture(new GradientTexture(1184, GradientEnum.g85));
        addTexture(new GradientTexture(1185, GradientEnum.g87));
        addTexture(new GradientTexture(1186, GradientEnum.g89));
        addTexture(new GradientTexture(1187, GradientEnum.g91));
        addTexture(new GradientTexture(1188, GradientEnum.g93));
        addTexture(new GradientTexture(1189, GradientEnum.g95));
        addTexture(new GradientTexture(1190, GradientEnum.g97));
        addTexture(new GradientTexture(1191, GradientEnum.g99));
        addTexture(new GradientTexture(1192, GradientEnum.g101));
        addTexture(new GradientTexture(PACK3_LAST_ID, GradientEnum.g103));
    }

    /**
     * Adds ids 1194 to 1213 for g105 to g124. These ids fall outside every entry of packRanges, so
     * they are reached only through getTexture, and getPackIndex maps them to 0.
     */
    private void addPack3Textures() {
        addTexture(new GradientTexture(1194, GradientEnum.g105));
        addTexture(new GradientTexture(1195, GradientEnum.g106));
        addTexture(new GradientTexture(1196, GradientEnum.g107));
        addTexture(new GradientTexture(1197, GradientEnum.g108));
        addTexture(new GradientTexture(1198, GradientEnum.g109));
        addTexture(new GradientTexture(1199, GradientEnum.g110));
        addTexture(new GradientTexture(1200, GradientEnum.g111));
        addTexture(new GradientTexture(1201, GradientEnum.g112));
        addTexture(new GradientTexture(1202, GradientEnum.g113));
        addTexture(new GradientTexture(1203, GradientEnum.g114));
        addTexture(new GradientTexture(1204, GradientEnum.g115));
        addTexture(new GradientTexture(1205, GradientEnum.g116));
        addTexture(new GradientTexture(1206, GradientEnum.g117));
        addTexture(new GradientTexture(1207, GradientEnum.g118));
        addTexture(new GradientTexture(1208, GradientEnum.g119));
        addTexture(new GradientTexture(1209, GradientEnum.g120));
        addTexture(new GradientTexture(1210, GradientEnum.g121));
        addTexture(new GradientTexture(1211, GradientEnum.g122));
        addTexture(new GradientTexture(1212, GradientEnum.g123));
        addTexture(new GradientTexture(1213, GradientEnum.g124));
    }

    /**
     * Keeps the first texture registered for an id and silently drops any later one, so the order
     * of the add calls in initTextures decides which gradient owns a contested id.
     */
    protected void addTexture(GradientTexture texture) {
        if (!textures.containsKey(texture.getId())) {
            textures.put(texture.getId(), texture);
        }
    }

    public GradientTexture getTexture(int id) {
        return textures.get(id);
    }

    /**
     * @return textures of the first range (ids 1100 to 1149), sorted by id in descending order
     */
    public Vector<Miniature> getFirstPackTexturesDesc() {
        Comparator<Miniature> comparator = new Comparator<Miniature>() {
            public int compare(Miniature o1, Miniature o2) {
                // Subtracting ids gives descending order; the ids compared here lie between 1100
                // and 1149, so the difference cannot overflow.
                return o2.getId() - o1.getId();
            }
        };

        Vector<Miniature> result = new Vector<>();
        // Walks 1100 to 1149 inclusive; for an id with no entry, textures.get returns null and
        // that null is added to the list as is.
        for (int i = packRanges.get(0)[0]; i <= packRanges.get(0)[1]; i++) {
            result.add(textures.get(i));
        }
        // The loop collects ascending ids, so the sort reverses them: 1100..1149 comes back as
        // 1149, 1148, ..., 1100.
        Collections.sort(result, comparator);
        return result;
    }

    /**
     * Lists the range indexes offered as selectable packs; index 0 is not included and is served
     * by getFirstPackTexturesDesc instead.
     */
    public Vector<Integer> getPackIds() {
        Vector<Integer> result = new Vector<Integer>();
        result.add(1);
        result.add(2);
        return result;
    }

    // textures of the given pack, sorted by id in ascending order
    public Vector<Miniature> getPackTexturesAsc(int packIndex) {
        Comparator<Miniature> comparator = new Comparator<Miniature>() {
            public int compare(Miniature o1, Miniature o2) {
                return o1.getId() - o2.getId();
            }
        };
        Vector<Miniature> result = new Vector<Miniature>();
        // packIndex must be 0, 1 or 2; for any other value packRanges.get returns null and
        // indexing it throws NullPointerException.
        for (int i = packRanges.get(packIndex)[0]; i <= packRanges.get(packIndex)[1]; i++) {
            result.add(textures.get(i));
        }
        // The loop already yields ascending ids, so this sort keeps that order; for index 2 the
        // result is the textures for 1172 through 1193.
        Collections.sort(result, comparator);
        return result;
    }

    public int getPackIndex(int gradientId) {
        // Scans the three ranges in index order. 1160 matches index 1 and returns 1, while 1200 or
        // 50 match none and fall through to 0, the same value a match in the first range returns.
        for (int i = 0; i <= 2; i++) {
            if (gradientId >= packRanges.get(i)[0] && gradientId <= packRanges.get(i)[1]) {
                return i;
            }
        }
        return 0;
    }


    protected void initTextures() {
        // gradients declared before g51 get consecutive ids starting at 1100
        for (GradientEnum val : GradientEnum.values()) {
            // compareTo on an enum compares declaration order, so every constant declared before
            // g51 passes. g51 and every constant after it are skipped here.
            if (val == null || val.compareTo(GradientEnum.g51) >= 0) {
                continue;
            }
            // The number of such constants sets how far ids climb from 1100. More than 50 would
            // reach 1150, and because addTexture keeps the first entry, they would displace the
            // ids that addPack1Textures registers.
            GradientTexture curTexture = new GradientTexture(nextTextureId, val);
            addTexture(curTexture);
            nextTextureId++;
        }

        // Runs after the loop, so any id in these lists that is already registered keeps its
        // earlier texture.
        addPack1Textures();
        addPack2Textures();
        addPack3Textures();
    }
}
