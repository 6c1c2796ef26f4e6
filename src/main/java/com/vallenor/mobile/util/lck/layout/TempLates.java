/*
 * Groups PhotoLayouts into categories keyed by their catalog value and keeps categories in the
 * order their first layout was added. Callers add layouts, then fetch categories by position and
 * read each one's layouts, optionally through a LayoutFilter.
 */
package com.vallenor.mobile.util.lck.layout;

import com.vallenor.mobile.util.lck.layout.bean.PhotoLayout;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class TempLates {

	public class Category {
		public String name;
		public List<PhotoLayout> layouts = new LinkedList<PhotoLayout>();

		public Category(String n) {
			name = n;
		}

		public void add(PhotoLayout ph) {
			layouts.add(ph);
		}

		public int getSize() {
			return layouts.size();
		}

		public boolean isSameCategory(String n) {
			// Treats two null names as equal, so layouts with no catalog share one category.
			return ((name == n) || (name != null && name.equals(n)));
		}

		public int size() {
			return layouts.size();
		}

		public List<PhotoLayout> getPhotoLayouts(LayoutFilter filter) {
			// With no filter the category's own list is returned, so changes to it alter the
			// category; a filter yields a new list.
			List<PhotoLayout> mlay = null;
			if (filter == null)
				mlay = layouts;
			else {
				mlay = new LinkedList<PhotoLayout>();
				Iterator<PhotoLayout> iter = layouts.iterator();
				while (iter.hasNext()) {
					PhotoLayout layout = iter.next();
					if (filter.accept(layout))
						mlay.add(layout);
				}
			}
			return mlay;
		}
	}

	LinkedList<Category> cate = new LinkedList<TempLates.Category>();

	/**
	 * Null layouts are ignored; otherwise a linear search finds the matching category or appends a
	 * new one at the end.
	 */
	public void add(PhotoLayout ph) {
		if (ph != null) {
			int sz = cate.size();
			for (int i = 0; i < sz; ++i) {
				Category category = cate.get(i);
				if (category.isSameCategory(ph.getCatalog())) {
					category.add(ph);
					return;
				}
			}
			Category newCategory = new Category(ph.getCatalog());
			newCategory.add(ph);
			cate.add(newCategory);
		}
	}

	public Category get(int i) {
		// Out-of-range indexes, including negatives, return null instead of throwing.
		return (i >= 0 && i < cate.size()) ? cate.get(i) : null;
	}

	public int getSize() {
		return cate.size();
	}

	public interface LayoutFilter {
		boolean accept(PhotoLayout layout);
	}
}
