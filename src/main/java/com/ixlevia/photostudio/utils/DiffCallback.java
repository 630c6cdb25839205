/*
 * Adapts an old and a new list of the same element type to DiffUtil's callback, so it can compute
 * insertions, removals and moves between them.
 */
package com.ixlevia.photostudio.utils;

import android.support.v7.util.DiffUtil;

import java.util.List;

public class DiffCallback<T> extends DiffUtil.Callback {

	private List<T> oldList;

	private List<T> newList;

	public DiffCallback(List<T> oldList, List<T> newList) {
		this.oldList = oldList;
		this.newList = newList;
	}

	@Override
	public int getOldListSize() {
		return oldList.size();
	}

	@Override
	public int getNewListSize() {
		return newList.size();
	}

	@Override
	public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
		// Sameness is the element's equals(), so the element type decides which old and new
		// positions match.
		return newList.get(newItemPosition).equals(oldList.get(oldItemPosition));
	}

	@Override
	public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
		// Returning false makes DiffUtil report every matched item as changed, so each is rebound.
		return false;
	}

	@Override
	public Object getChangePayload(int oldItemPosition, int newItemPosition) {
		return super.getChangePayload(oldItemPosition, newItemPosition);
	}
}
