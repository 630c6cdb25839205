package com.ixlevia.photostudio.utils;

import android.support.v7.g.c;

import java.util.List;

public class DiffCallback<T> extends c.a {

	private List<T> oldList;

	private List<T> newList;

	public DiffCallback(List<T> oldList, List<T> newList) {
		this.oldList = oldList;
		this.newList = newList;
	}

	@Override
	public int a() {
		// Size of the list passed first to the constructor.
		return oldList.size();
	}

	@Override
	public int b() {
		return newList.size();
	}

	@Override
	public boolean a(int oldItemPosition, int newItemPosition) {
		return newList.get(newItemPosition).equals(oldList.get(oldItemPosition));
	}

	@Override
	public boolean b(int oldItemPosition, int newItemPosition) {
		// Always false, for every pair of positions.
		return false;
	}

	@Override
	public Object c(int oldItemPosition, int newItemPosition) {
		return super.c(oldItemPosition, newItemPosition);
	}
}
