package com.ixlevia.photostudio.utils;

import android.util.Pair;

import com.ixlevia.photostudio.data.Clipart;

import java.util.List;
import java.util.Map;

/**
 * Интерфейс источника стикеров
 */
public interface StickerSource {
    /**
     * Проверяет загружен ли пак из данного источника
     *
     * @param packId идентификатор пака
     * @return true, если пак загружен
     */
    boolean isPackLoaded(int packId);

    /**
     * Проверяет скачивается ли данный пак
     *
     * @param packId идентификатор пака
     * @return true, если пак в текущий момент скачивается, false в другом случае
     */
    boolean isPackInDownload(int packId);

    /**
     * Проверяет приобретен ли данный пак
     *
     * @param packId идентификатор пака
     * @return true, если пак приобретен, false в другом случае
     */
    boolean isPackPurchased(int packId);

    /**
     * Проверяет приобретен ли данный пак
     *
     * @param packId идентификатор пака
     * @return true, если пак приобретен, false в другом случае
     */
    boolean isPackPurchasedBy(int packId);

    /**
     * Проверяет является ли данный пак бесплатным
     *
     * @param packId идентификатор пака
     * @return true, если пак бесплатный, false в другом случае
     */
    boolean isPackFreeOfCharge(int packId);

    /**
     * Возвращает список идентификаторов
     *
     * @return список целочисленных идентификаторов
     */
    List<Integer> getPackIds();

    /**
     * Возвращает список стикеров
     *
     * @return список стикеров
     */
    List<Clipart> getCliparts();

    /**
     * Возвращает список позиций паков стикеров
     *
     * @return список позиций паков стикеров
     */
    Map<Integer, Pair<Integer, Integer>> getPackPositions();

    /**
     * Возвращает общее количество стикеров
     *
     * @return общее количество стикеров
     */
    int getClipartTotal();
}
