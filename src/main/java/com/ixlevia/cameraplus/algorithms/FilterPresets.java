/*
 * Maps integer filter ids to filter objects, group lists, display names and random picks. Three
 * factory switches turn one id into a render-parameter object, an adjustable HDR filter or a
 * RenderScript bitmap filter; the gradient-based color ids also get a 256-entry table built from
 * GradientEnum. Six static id arrays define the groups used for browsing, featured checks, reverse
 * lookup and the random shuffle bag. The only mutable state is the shared Random and the lazily
 * built shuffle bag, which nextFilterId empties one id at a time and refills when it is empty.
 */
package com.ixlevia.cameraplus.algorithms;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.RenderScript;

import com.ixlevia.photostudio.backgroundbuilder.GradientBuilder;
import com.ixlevia.photostudio.backgroundbuilder.GradientEnum;
import com.ixlevia.cameraplus.AdjustableFilter;
import com.ixlevia.gl.filters.FilterCurves;
import com.ixlevia.gl.filters.GradientCurveFilter;
import com.ixlevia.gl.filters.InvertFilter;
import com.ixlevia.gl.filters.PlainFilter;
import com.ixlevia.hdr.HdrColorFilter;
import com.ixlevia.hdr.HdrFilter;
import com.ixlevia.hdr.HdrGradientFilter;

import java.util.ArrayList;
import java.util.Random;

/**
 * Holds only static members; no method here reads or writes instance state.
 */
public class FilterPresets {
  /**
   * Group 5 in getGroupIds and groupOf; its first three entries (1, 7, 361) count as featured.
   */
  private static final int[] bwFilterIds = { 1, 7, 361, 362, 363, 364, 365,
          366, 367, 368, 369, 370 };

  /**
   * Returned for group 0 and for any group number without its own case, so entry order here also
   * decides the featured ids (6, 215, 320).
   */
  private static final int[] defaultFilterIds = { 6, 215, 320, 341, 350, 104,
          323, 5, 322, 4, 8, 211, 212, 10, 2, 3, 0 };
  /**
   * Group 1; every id here is handled by the gradient branches of the factory methods and has a
   * case in buildGradientTable.
   */
  private static final int[] colorFilterIds = { 101, 102, 103, 105, 106, 115,
          117, 121, 123, 125, 126, 127, 128, 129, 130, 132, 133, 134, 137, 138,
          139, 140, 141, 142 };
  /**
   * Group 2; ids 9, 201 and 202 take a different factory branch from the rest of this list.
   */
  private static final int[] sepiaFilterIds = { 9, 201, 202, 203, 204, 205,
          206, 210, 213, 214, 216, 217, 218, 219, 220, 221, 222, 223, 224 };
  /**
   * Group 3; the factories split it at 303, with 301 to 303 getting argument 0 and 304 to 312
   * getting 3.
   */
  private static final int[] warmFilterIds = { 301, 302, 303, 304, 305, 306, 
          307, 308, 309, 310, 311, 312 };
  /**
   * Group 4; 320, 322, 323 and 341 are not listed here but in defaultFilterIds.
   */
  private static final int[] cinemaFilterIds = { 321, 324, 325, 326, 327, 328, 
          329, 330, 331, 342, 343, 344, 345, 346, 347 };
  /**
   * Null until the first bag draw in nextFilterId; afterwards it holds the ids not yet drawn in
   * the current round.
   */
  private static ArrayList<Integer> shuffleBag;

  // One generator shared by all picks, seeded once.
  private static final Random random = new Random();
  
  public static int randomFilterId() {
    // Twenty-five ids drawn from several groups, each returned with probability 1/25; the list is
    // rebuilt on each call.
    int[] pickList = new int[] { 6, 341, 0, 320, 215, 331, 202, 323, 7, 347,
            321, 212, 322, 345, 326, 301, 325, 211, 5, 324, 9, 327, 1, 343,
            201 };
    // Draws from the shared generator, so calls within the same millisecond are independent.
    return pickList[random.nextInt(pickList.length)];
  }
  
  /**
   * Returns null for any id not listed, including 11 and 12, which only createBitmapFilter
   * knows.
   */
  public static FilterCurves createRenderParameters(int filterId, int[] pixels) {
    // Only three result classes appear: PlainFilter for the basic, sepia, warm and cinema ids,
    // InvertFilter for the black-and-white ids, and GradientCurveFilter for the color ids.
    switch (filterId) {
      case 0:
      case 3:
      case 4:
      case 5:
      case 6:
      case 211:
      case 212:
      case 215:
      case 350:
        return new PlainFilter(filterId, pixels);
    
      case 1:
      case 2:
      case 7:
      case 8:
      case 10:
      case 361:
      case 362:
      case 363:
      case 364:
      case 365:
      case 366:
      case 367:
      case 368:
      case 369:
      case 370:
        return new InvertFilter(filterId, pixels);
      
      case 101:
      case 102:
      case 103:
      case 104:
      case 105:
      case 106:
      
      case 125:
      case 126:
      case 127:
      case 128:
      case 129:
      case 130:
      
      case 132:
      case 133:
      case 134:
      
      case 115:
      case 117:
      case 121:
      case 123:
      case 137:
      case 138:
      case 139:
      case 140:
      case 141:
      case 142:
        // Each call builds a fresh 256-entry table, so two filters for the same id never share one
        // array.
        return new GradientCurveFilter(filterId, pixels, buildGradientTable(filterId));

      case 9:

      case 201:
      case 202:
      case 203:
      case 204:
      case 205:
      case 206:
        
      case 210:
      case 213:
      case 214:
      case 216:
      case 217:
      case 218:
      case 219:
      case 220:
      case 221:
      case 222:
      case 223:
      case 224:
        
      case 301:
      case 302:
      case 303:
      case 304:
      case 305:
      case 306:
      
      case 307:
      case 308:
      case 309:
      case 310:
      case 311:
      case 312:

      case 320:
      case 321:
      case 322:
      case 323:
      case 324:
      case 325:
      case 326:
      case 327:
      case 328:
      case 329:
      case 330:
      case 331:
        
      case 341:
      case 342:
      case 343:
      case 344:
      case 345:
      case 346:
      case 347:
        
        // All sepia, warm and cinema ids fall through to here and share the PlainFilter class with
        // the first block; only the id passed in tells them apart.
        return new PlainFilter(filterId, pixels);
        
      default:
        return null;
    }
  }

  /**
   * The int argument before rs is chosen per id range (0, 2, 3 or 4). createBitmapFilter
   * passes the same value per id to YuvFilter, so a change here needs the matching change there.
   * Unknown ids give null.
   */
  public static AdjustableFilter createFilter(int filterId, int[] pixels, Bitmap bitmap, Context context, RenderScript rs) {
    // Ids 9, 201 and 202 sit in the first block with argument 0, unlike the other sepia ids, which
    // get 2 further down.
    switch (filterId) {
      case 0:
      case 3:
      case 4:
      case 5:
      case 6:
      case 9:
      case 201:
      case 202:
      case 211:
      case 212:
      case 215:
      case 350:
        return new HdrFilter(filterId, pixels, bitmap, context, 0, rs);
    
      case 1:
      case 2:
      case 7:
      case 8:
      case 10:
      case 361:
      case 362:
      case 363:
      case 364:
      case 365:
      case 366:
      case 367:
      case 368:
      case 369:
      case 370:
        // Same id set as the InvertFilter branch of createRenderParameters, here built as an
        // HdrColorFilter.
        return new HdrColorFilter(filterId, pixels, bitmap, context, 0, rs);
      
      case 101:
      case 102:
      case 103:
      case 104:
      case 105:
      case 106:
      
      case 125:
      case 126:
      case 127:
      case 128:
      case 129:
      case 130:
      
      case 132:
      case 133:
      case 134:
      
      case 115:
      case 117:
      case 121:
      case 123:
      case 137:
      case 138:
      case 139:
      case 140:
      case 141:
      case 142:

        // Same 25 color ids as the gradient branch of createRenderParameters, each given its own
        // freshly built table.
        return new HdrGradientFilter(filterId, pixels, bitmap, context, 0, rs, buildGradientTable(filterId));

      case 203:
      case 204:
      case 205:
      case 206:
        
      case 210:
      case 213:
      case 214:
      case 216:
      case 217:
      case 218:
      case 219:
      case 220:
      case 221:
      case 222:
      case 223:
      case 224:
        // The remaining sepia ids share argument 2.
        return new HdrFilter(filterId, pixels, bitmap, context, 2, rs);

      case 301:
      case 302:
      case 303:
        // Warm ids 301 to 303 use argument 0, like the basic group; the rest of the warm list uses
        // 3.
        return new HdrFilter(filterId, pixels, bitmap, context, 0, rs);
      
      case 304:
      case 305:
      case 306:
      case 307:
      case 308:
      case 309:
      case 310:
      case 311:
      case 312:
        return new HdrFilter(filterId, pixels, bitmap, context, 3, rs);

      case 320:
      case 321:
      case 322:
      case 323:
      case 324:
      case 325:
      case 341:
          // Cinema-style ids that use argument 0; several of them (320, 322, 323, 341) belong to
          // the default group, not to cinemaFilterIds.
          return new HdrFilter(filterId, pixels, bitmap, context, 0, rs);
      
      case 326:
      case 327:
      case 328:
      case 329:
      case 330:
      case 331:
      case 342:
      case 343:
      case 344:
      case 345:
      case 346:
      case 347:
        // The remaining cinema ids share argument 4.
        return new HdrFilter(filterId, pixels, bitmap, context, 4, rs);
        
      default:
        return null;
    }
  }
  
  /**
   * Same grouping and same int values as createFilter; color ids map to GradientFilter and
   * black-and-white ids to ToneFilter. Ids 11 and 12 exist only here; anything else unlisted gives
   * null.
   */
  public static RenderScriptFilter createBitmapFilter(int filterId, int[] pixels, Bitmap bitmap, Context context) {
      
    // Branch layout and the int argument per id mirror createFilter, so an id moved between
    // branches there needs the same move here.
    switch (filterId) {
      case 0:
      case 3:
      case 4:
      case 5:
      case 6:
      case 9:
      case 201:
      case 202:
      case 211:
      case 212:
      case 215:
      case 350:
        return new YuvFilter(filterId, pixels, bitmap, context, 0);
    
      case 1:
      case 2:
      case 7:
      case 8:
      case 10:
      case 361:
      case 362:
      case 363:
      case 364:
      case 365:
      case 366:
      case 367:
      case 368:
      case 369:
      case 370:
        return new ToneFilter(filterId, pixels, bitmap, context, 0);
      
      case 101:
      case 102:
      case 103:
      case 104:
      case 105:
      case 106:
      
      case 125:
      case 126:
      case 127:
      case 128:
      case 129:
      case 130:
      
      case 132:
      case 133:
      case 134:
      
      case 115:
      case 117:
      case 121:
      case 123:
      case 137:
      case 138:
      case 139:
      case 140:
      case 141:
      case 142:

        return new GradientFilter(filterId, pixels, bitmap, context, 0);

      case 203:
      case 204:
      case 205:
      case 206:
        
      case 210:
      case 213:
      case 214:
      case 216:
      case 217:
      case 218:
      case 219:
      case 220:
      case 221:
      case 222:
      case 223:
      case 224:
        return new YuvFilter(filterId, pixels, bitmap, context, 2);

      case 301:
      case 302:
      case 303:
        return new YuvFilter(filterId, pixels, bitmap, context, 0);
      
      case 304:
      case 305:
      case 306:
      case 307:
      case 308:
      case 309:
      case 310:
      case 311:
      case 312:
        return new YuvFilter(filterId, pixels, bitmap, context, 3);

      case 320:
      case 321:
      case 322:
      case 323:
      case 324:
      case 325:
      case 341:
          return new YuvFilter(filterId, pixels, bitmap, context, 0);
      
      case 326:
      case 327:
      case 328:
      case 329:
      case 330:
      case 331:
      case 342:
      case 343:
      case 344:
      case 345:
      case 346:
      case 347:
        return new YuvFilter(filterId, pixels, bitmap, context, 4);
        
      case 11:
        // Id 11 is not in any group array, so groupOf returns -1 for it and getFilterName returns
        // "Filter 11".
        return new ContrastFilter(filterId, pixels, bitmap, context, 0);
        
      case 12:
        return new ColorCurveFilter(filterId, pixels, bitmap, context, 0);
        
      default:
        return null;
    }
  }

  // A filter is featured when it is among the first three of its group.
  public static boolean isFeaturedFilter(int groupId, int filterId) {
    // getGroupIds never returns null, so an unknown group is checked against the default list.
    int[] groupIds = FilterPresets.getGroupIds(groupId);
    // Caps the scan at the list length so a list shorter than three would not be overrun; example:
    // group 4 checks 321, 324 and 325, so 326 is not featured.
    int count = groupIds.length < 3 ? groupIds.length : 3;
    for (int i = 0; i < count; i++) {
      if (filterId == groupIds[i]) {
        return true;
      }
    }
    return false;
  }

  private static boolean containsId(int[] ids, int id) {
    for (int i = 0; i < ids.length; i++) {
      if (ids[i] == id) {
        return true;
      }
    }
    return false;
  }
  
  public static int[] getGroupIds(int group) {
    switch (group) {
      // Group 0 and any unlisted group number, negative ones included, share the default list.
      case 0: 
      default:
        return defaultFilterIds;
      case 1:
        return colorFilterIds;
      case 2:
        return sepiaFilterIds;
      case 3:
        return warmFilterIds;
      case 4:
        return cinemaFilterIds;
      case 5:
        return bwFilterIds;
    }
  }

  // Mostly picks from the short list; otherwise draws without repetition from all groups.
  public static int nextFilterId() {
    // nextInt(100) yields 0 to 99, so values 0 to 79 (80 of 100 outcomes) take the short list,
    // which may repeat ids.
    if (random.nextInt(100) < 80) {
      return randomFilterId();
    }
    // The bag is built on first use and again each time a round has drawn every id; it then holds
    // 99 ids (15 + 12 + 19 + 24 + 17 + 12).
    if (shuffleBag == null || shuffleBag.size() == 0) {
      shuffleBag = new ArrayList<Integer>();
      for (int i : cinemaFilterIds) {
        shuffleBag.add(i);
      }
      for (int i : warmFilterIds) {
        shuffleBag.add(i);
      }
      for (int i : sepiaFilterIds) {
        shuffleBag.add(i);
      }
      for (int i : colorFilterIds) {
        shuffleBag.add(i);
      }
      for (int i : defaultFilterIds) {
        shuffleBag.add(i);
      }
      for (int i : bwFilterIds) {
        shuffleBag.add(i);
      }
      // Drops spare capacity after the adds; the contents are unchanged.
      shuffleBag.trimToSize();
    }
    // The remainder of nextInt() lies between -(size-1) and size-1, and Math.abs maps it into 0 to
    // size-1; example: nextInt() = -250 with size 99 gives -52, so index 52.
    int index = (shuffleBag.size() > 0) ? Math.abs(random.nextInt() % shuffleBag.size()) : 0;
    // remove(int) removes by position, not by value, so the drawn id leaves the bag and cannot
    // come back until the bag refills; only the bag path is free of repeats within a round.
    return shuffleBag.remove(index).intValue();
  }

  /**
   * Checks the groups in a fixed order with the default list last, returning the number
   * getGroupIds uses; example: 328 gives 4, and 11 or 12 give -1.
   */
  public static int groupOf(int filterId) {
    if (containsId(colorFilterIds, filterId)) {
      return 1;
    } else if (containsId(sepiaFilterIds, filterId)) {
      return 2;
    } else if (containsId(warmFilterIds, filterId)) { 
      return 3;
    } else if (containsId(cinemaFilterIds, filterId)) { 
      return 4;
    } else if (containsId(bwFilterIds, filterId)) { 
      return 5;
    } else if (containsId(defaultFilterIds, filterId)) {
      return 0;
    } 
    return -1;
  }
  
  /**
   * Names are not unique (303 and 330 are both "Mystery", 215 and 331 "Bright", 102 and 344 "Hot",
   * 202 and 345 "Sunny"), so a name cannot be mapped back to one id.
   */
  public static String getFilterName(int filterId) {
    switch (filterId) {
      
      case 0: return "None";
      
      case 1: return "Grayscale";
      case 7: return "1890th";
      case 10: return "Ocean";
      case 3: return "Invert";
      case 2: return "Sepia";
      case 9: return "Flirt";
      case 8: return "Gray mood";
      case 5: return "Lili";
      case 4: return "Warm";
      case 6: return "Treason";
      case 127: return "Retro";
     
      case 350: return "B11";
      case 115: return "Desert";
      case 103: return "Ice";
      case 121: return "Film";
      case 105: return "Greengo";
      case 117: return "Aqua";
      case 132: return "Spark";
      case 104: return "Gold";
      case 123: return "Mars";
      case 101: return "Aurora";
      case 106: return "Desire";
      case 102: return "Hot";
      case 129: return "Deep";
      case 126: return "Romance";
      case 125: return "Shark";
      case 130: return "Cold";
      case 128: return "1900th";
      case 140: return "Capitan";
      case 139: return "Serenity";
      case 137: return "Blue";
      case 138: return "Caramel";
      case 141: return "Avatar";
      case 142: return "Flame";
      case 133: return "Flacco";
      case 134: return "Burst";
          
      case 211: return "Confusion";
      case 212: return "Water";
      case 215: return "Bright";
      
      case 216: return "Flash";
      case 217: return "Evening";
      case 218: return "Losk";
      case 219: return "Cinema";
      case 220: return "Appearance";
      case 221: return "Midday";
      case 222: return "Art";
      case 223: return "Perseverance";
      case 224: return "Canvas";
      
      case 201: return "Fresh";
      case 202: return "Sunny";
      case 203: return "Bold";
      case 204: return "Bold 2";
      case 205: return "Capriccio";
      case 206: return "Last";
      
      case 210: return "Points";
      case 213: return "Emma";
      case 214: return "Emma 2";
      
      case 301: return "Cordia";
      case 302: return "East";
      case 303: return "Mystery";
      case 304: return "Razz";
      case 305: return "Scrim";
      case 306: return "Iris";
      case 307: return "Roily";
      case 308: return "Dash";
      case 309: return "Histoire";
      case 310: return "Souvenirs";
      case 311: return "Frescura";
      case 312: return "Ribellione";      
      
      case 320: return "Cinema 1";
      case 321: return "Cinema 2";
      case 322: return "Cinema 3";
      case 323: return "Cinema 4";
      case 324: return "Cinema 5";
      case 325: return "Cinema 6";
      case 326: return "Cinema 7";
      case 327: return "Can";
      case 328: return "Free";
      case 329: return "Movie";
      case 330: return "Mystery";
      case 331: return "Bright";

      case 342: return "Glom";
      case 341: return "Rainbow";
      case 343: return "Amazing";
      case 344: return "Hot";
      case 345: return "Sunny";
      case 346: return "Dark";
      case 347: return "Shine";
      
      case 361: return "BW 01";
      case 362: return "BW 02";
      case 363: return "BW 03";
      case 364: return "BW 04";
      case 365: return "BW 05";
      case 366: return "BW 06";
      case 367: return "BW 07";
      case 368: return "BW 08";
      case 369: return "BW 09";
      case 370: return "BW 10";
          
      default: 
        // Unlisted ids still get a label; example: 11 returns "Filter 11".
        return "Filter " + filterId;
    }
  }
  
  // Unknown ids get an unfilled table.
  private static int[] buildGradientTable(int filterCode) {
    // Allocated before the switch so every path returns a 256-entry array, never null.
    int[] gradientTable = new int[256];
    GradientEnum ge;
    // The 25 cases match exactly the color ids that the gradient branches of createFilter and
    // createRenderParameters pass in.
    switch (filterCode) {
      case 105: ge = GradientEnum.g105; break;
      case 125: ge = GradientEnum.g125; break;
      case 126: ge = GradientEnum.g126; break;
      case 127: ge = GradientEnum.g127; break;
      case 128: ge = GradientEnum.g128; break;
      case 129: ge = GradientEnum.g129; break;
      case 130: ge = GradientEnum.g130; break;
      case 104: ge = GradientEnum.g104; break;
      case 132: ge = GradientEnum.g132; break;
      case 101: ge = GradientEnum.g101; break;
      case 106: ge = GradientEnum.g106; break;
      case 102: ge = GradientEnum.g102; break;
      case 103: ge = GradientEnum.g103; break;
      case 138: ge = GradientEnum.g138; break;
      case 139: ge = GradientEnum.g139; break;
      case 140: ge = GradientEnum.g140; break;
      case 141: ge = GradientEnum.g141; break;
      case 142: ge = GradientEnum.g142; break;
      case 133: ge = GradientEnum.g133; break;
      case 134: ge = GradientEnum.g134; break;
      case 137: ge = GradientEnum.g137; break;
      case 123: ge = GradientEnum.g123; break;
      case 121: ge = GradientEnum.g121; break;
      case 117: ge = GradientEnum.g117; break;
      case 115: ge = GradientEnum.g115; break;     
          
      default: return gradientTable;
    }
    
    // GradientBuilder writes the chosen gradient into the given array, which is then returned to
    // the caller.
    GradientBuilder.fillGradientTable(gradientTable, ge);
    return gradientTable;
  }
}
