/*
 * Hands out text-style templates one at a time in a shuffled order. setTemplateSource builds the
 * list from twelve built-in templates plus the templates of every installed pack the source names,
 * and sets aside the ids of packs that are not installed. getNextTemplate walks the list with a
 * cursor. When the list runs out it rebuilds and reshuffles it, and it may instead open a purchase
 * dialog for a missing pack and return null. Calling getNextTemplate on an empty list triggers
 * that rebuild itself.
 */
package com.ixlevia.photostudio.utils;

import android.app.Activity;
import android.graphics.Color;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.billing.BillingBase;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.data.PackWrapper;

import java.util.List;
import java.util.Random;
import java.util.Vector;

/**
 * Список шаблонов надписей
 *
 */
public class MagicTemplateManager {
    private static final MagicTemplateManager instance = new MagicTemplateManager();
    /**
     * getNextTemplate returns templates in this order, and every rebuild reshuffles it.
     */
    private final Vector<TextEditorMagicTemplate> templates = new Vector<>();
    /**
     * Packs the source named that were not installed at the last rebuild; getRandomPack draws from
     * this list.
     */
    private final Vector<Integer> missingPackIds = new Vector<>();
    private MagicTemplateSource templateSource;
    /**
     * Index of the next template to return; it advances only when a template is actually returned.
     */
    private int current;

    private MagicTemplateManager() {
        templateSource = new EmptyTemplateSource();
    }

    public static MagicTemplateManager getInstance() {
        return instance;
    }

    /**
     * Randomly reorders templates.
     */
    private void shuffleTemplates(Vector<TextEditorMagicTemplate> source) {
        // Picks a random remaining element, moves it to a second vector, and repeats until the
        // input is empty, then copies everything back, so the caller's vector is reordered in
        // place. Example: from [A,B,C], draws of 1, 0 and 0 give [B,A,C].
        Vector<TextEditorMagicTemplate> secondSource = new Vector<>();

        // Seeded from the clock, so two shuffles of equal size within the same millisecond produce
        // the same order.
        Random random = new Random(System.currentTimeMillis());
        int max;
        while ((max = source.size()) > 0) {
            int pos = random.nextInt(max);
            TextEditorMagicTemplate t1 = source.elementAt(pos);
            source.removeElementAt(pos);
            secondSource.addElement(t1);
        }

        source.addAll(secondSource);
    }

    /**
     * These are added again on every rebuild, so they appear in each cycle whatever packs are
     * installed.
     */
    private void createDefaultTemplates() {
        TextEditorMagicTemplate template0 = new TextEditorMagicTemplate.Builder()
                .setBorder(40.0f, 0xFFFFF6D2, 100)
                .setFont(15, 0)
                .setColors(Color.BLACK, 100).setGlowParams(0xFFFFD5DD, 100, 100)
                .setShape(DrawFigureBgHelper.ShapeType.NONE, DrawFigureBgHelper.DrawType.COLOR, 0, 100)
                .setLineHeight(1)
                .build();
        templates.add(template0);

        TextEditorMagicTemplate template1 = new TextEditorMagicTemplate.Builder()
                .setBorder(40.0f, 0xFFFFF6D2, 100)
                .setFont(16, 0).setGradientId(1136)
                .setShape(DrawFigureBgHelper.ShapeType.NONE, DrawFigureBgHelper.DrawType.COLOR, 0, 100)
                .setLineHeight(2)
                .build();
        templates.add(template1);

        TextEditorMagicTemplate template2 = new TextEditorMagicTemplate.Builder()
                .setBorder(30.0f, 0xFFFFC5A7, 100)
                .setFont(17, 0)
                .setColors(0xFF611600, 100)
                .setShape(DrawFigureBgHelper.ShapeType.NONE, DrawFigureBgHelper.DrawType.COLOR, 0, 100)
                .setLineHeight(3)
                .build();
        templates.add(template2);

        TextEditorMagicTemplate template3 = new TextEditorMagicTemplate.Builder()
                .setBorder(30.0f, 0xFF2D0600, 100)
                .setFont(17, 0).setGradientId(1126)
                .setGlowParams(0xFFFEE6C8, 100, 100)
                .setShape(DrawFigureBgHelper.ShapeType.NONE, DrawFigureBgHelper.DrawType.COLOR, 0, 100)
                .setLineHeight(4)
                .build();
        templates.add(template3);

        TextEditorMagicTemplate template4 = new TextEditorMagicTemplate.Builder()
                .setColors(0xFFFFAD7B, 90).setBorder(50.0f, 0xFF2D0600, 100)
                .setFont(10, 0)
                .setShape(DrawFigureBgHelper.ShapeType.NONE, DrawFigureBgHelper.DrawType.COLOR, 0, 100)
                .setLineHeight(5)
                .build();
        templates.add(template4);

        TextEditorMagicTemplate template5 = new TextEditorMagicTemplate.Builder()
                .setGradientId(1103).setBorder(40.0f, 0xFFB6B7B2, 100).setShadowOffset(50, 60)
                .setFont(12, 0).setLineHeight(6)
                .setShape(DrawFigureBgHelper.ShapeType.NONE, DrawFigureBgHelper.DrawType.COLOR, 0, 100)
                .build();
        templates.add(template5);

        TextEditorMagicTemplate template6 = new TextEditorMagicTemplate.Builder()
                .setTextureId(2).setBorder(25.0f, Color.BLACK, 100)
                .setGlowParams(0xFFFFE1AA, 100, 25).setFont(13, 0)
                .setLineHeight(7).setShape(DrawFigureBgHelper.ShapeType.NONE, DrawFigureBgHelper.DrawType.COLOR, 0, 100)
                .build();
        templates.add(template6);

        TextEditorMagicTemplate template7 = new TextEditorMagicTemplate.Builder()
                .setTextureId(19).setBorder(75.0f, 0xFFFFE1AA, 100).setShadowOffset(50, 50)
                .setFont(15, 0)
                .setShape(DrawFigureBgHelper.ShapeType.NONE, DrawFigureBgHelper.DrawType.COLOR, 0, 100)
                .setLineHeight(8)
                .build();
        templates.add(template7);

        TextEditorMagicTemplate template8 = new TextEditorMagicTemplate.Builder()
                .setGradientId(1129).setBorder(25.0f, 0xFF797C81, 100).setShadowOffset(50, 50)
                .setFont(17, 0)
                .setShape(DrawFigureBgHelper.ShapeType.RHOMBUS, DrawFigureBgHelper.DrawType.COLOR, Color.BLACK, 60)
                .setLineHeight(9)
                .build();
        templates.add(template8);

        TextEditorMagicTemplate template9 = new TextEditorMagicTemplate.Builder()
                .setLineHeight(10).setFont(7, 0)
                .setColors(Color.BLACK, 0).setBorder(40.0f, 0xFFFFE1AA, 100)
                .setShape(DrawFigureBgHelper.ShapeType.NONE, DrawFigureBgHelper.DrawType.COLOR, 0, 100)
                .build();
        templates.add(template9);

        TextEditorMagicTemplate template10 = new TextEditorMagicTemplate.Builder()
                .setMultiColor(TextEditorMagicTemplate.MultiColorType.RANDOM)
                .setFont(17, 0)
                .setShape(DrawFigureBgHelper.ShapeType.NONE, DrawFigureBgHelper.DrawType.COLOR, 0, 100)
                .setLineHeight(11)
                .build();
        templates.add(template10);

        TextEditorMagicTemplate template11 = new TextEditorMagicTemplate.Builder()
                .setMultiColor(TextEditorMagicTemplate.MultiColorType.POPULARITY)
                .setFont(17, 0)
                .setShape(DrawFigureBgHelper.ShapeType.NONE, DrawFigureBgHelper.DrawType.COLOR, 0, 100)
                .setLineHeight(12)
                .build();
        templates.add(template11);
    }

    /**
     * Returns 0 when no pack is missing. Callers read 0 as "nothing to offer", so a pack with id 0
     * could never be offered here.
     */
    private int getRandomPack() {
        int packId = 0;

        if (missingPackIds.size() > 0) {
            Random random = new Random(System.currentTimeMillis());
            int max = missingPackIds.size();
            int pos = random.nextInt(max);
            packId = missingPackIds.elementAt(pos);
        }

        return packId;
    }

    /**
     * Gets the next template.
     *
     * @return TextEditorMagicTemplate object
     */
    public TextEditorMagicTemplate getNextTemplate(Activity activity) {
        // The end of the list was reached, or the list was never built. The first reset rebuilds
        // and reshuffles, and it also refreshes missingPackIds from the current install state.
        if (current >= templates.size()) {
            current = 0;
            reset();
            int packId = getRandomPack();
            // Check if there is a pack that is not installed
            if (packId != 0) {
                // The method returns null with current at 0, so the next call starts the fresh
                // list instead of offering a pack again.
                showPurchaseDialog(activity, packId);
                return null;
            } else {
                // Reset the list and check again
                reset();
            }
        }
        TextEditorMagicTemplate t = templates.elementAt(current);
        // The template's pack id is looked up in the pack store. An unknown pack lets the
        // template through.
        Pack pack = AppContextProvider.getPackageStore().getPack(t.getPackId());
        // A pack that exists but is not installed blocks its template. current does not advance,
        // so the next call comes back to the same template and offers the same pack until it is
        // installed.
        if (pack != null && !pack.isInstalled()) {
            // Offer to purchase the template's pack
            showPurchaseDialog(activity, pack.getId());
            return null;
        }
        current++;

        return t;
    }

    /**
     * Builds the dialog from the store's pack for packId and passes an empty callback, so nothing
     * runs here after the dialog closes.
     */
    public void showPurchaseDialog(Activity activity, final int packId) {
        BillingBase.getInstance(activity)
                .showPackDialog(new PackWrapper(AppContextProvider.getPackageStore().getPack(packId)), new BillingBase.Callback() {},
                        R.string.additional_content, false);
    }

    /**
     * Sets the magic templates source for text templates.
     * @param templateSource source for text templates
     */
    public void setTemplateSource(MagicTemplateSource templateSource) {
        // Appends without clearing. reset clears both lists before calling this, and each direct
        // call adds the built-in templates again.
        this.templateSource = templateSource;

        createDefaultTemplates();
        for (int packId : templateSource.getPackIds()) {
            // Install state is read at build time; a pack installed later is picked up only by the
            // next reset.
            if (AppContextProvider.getPackageStore().isPackInstalled(packId)) {
                List<TextEditorMagicTemplate> tmp = templateSource.getTemplates(packId);
                // A null list from the source is skipped.
                if(tmp != null) {
                    templates.addAll(tmp);
                }
            } else {
                missingPackIds.addElement(Integer.valueOf(packId));
            }
        }

        shuffleTemplates(templates);
    }

    /**
     * Resets the template list.
     */
    public void reset() {
        // Clears both lists and rebuilds from the same source, so the template order changes each
        // time.
        current = 0;
        clearTemplates();
        setTemplateSource(templateSource);
    }

    public void clearTemplates() {
        templates.clear();
        missingPackIds.clear();
    }

}
