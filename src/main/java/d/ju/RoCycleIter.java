/*
 * Walks a collection in an endless read-only cycle: hasNext stays true while the collection is
 * non-null and non-empty, and next starts a fresh iterator whenever the current one is used up.
 * The last returned element is kept for currentOrNext, and remove always throws.
 */
package d.ju;

import java.util.Collection;
import java.util.Iterator;

public final class RoCycleIter<T> implements Iterator<T>, Iterable<T> {
	private static final String ID = "RoCycleIter";

	private final Collection<T> collection;
	private       Iterator<T>   iter;
	private       T             curr;

	public
	RoCycleIter(final Collection<T> iterable_collection) {
		this.collection = iterable_collection;
	}

	@Override public boolean
	hasNext() {
		return this.collection != null
			&& !this.collection.isEmpty();
	}

	@Override public T
	next() {
		if (this.collection == null
		||  this.collection.isEmpty()) {
			// Null stands for an empty or missing collection instead of a NoSuchElementException.
			return null;
		}

		if (this.iter == null
		||  !this.iter.hasNext()) {
			this.iter = this.collection.iterator();
		}

		this.curr = this.iter.next();

		return this.curr;
	}

	@Override public final void
	remove() {
		throw new UnsupportedOperationException(D.TAG + "::" + ID + "::remove() -> not supported");
	}

	@Override public Iterator<T>
	iterator() {
		// Returns a plain one-pass iterator over the collection, not this cycling one.
		return this.collection == null ? null : this.collection.iterator();
	}

	public T
	currentOrNext() {
		return this.curr != null
			 ? this.curr
			 : this.next();
	}

}
