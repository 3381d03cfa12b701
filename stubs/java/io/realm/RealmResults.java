// Stand-in for Realm Java's RealmResults: a list of the objects a query found, taken when it ran;
// clear() removes them from the store.
package io.realm;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    /**
     * A fixed list: unlike Realm's live results, it does not change after later writes, except
     * through clear() and sort() here.
     */
    private final List<E> objects;

    RealmResults(List<E> objects) {
        this.objects = objects;
    }

    @Override
    public E get(int location) {
        return objects.get(location);
    }

    @Override
    public int size() {
        return objects.size();
    }

    public E first() {
        return objects.get(0);
    }

    /** Removes every object in these results from the store. */
    @Override
    public void clear() {
        Realm.removeObjects(objects);
        objects.clear();
    }

    public void sort(final String[] fieldNames, final boolean[] sortAscending) {
        Collections.sort(objects, new Comparator<E>() {
            @Override
            @SuppressWarnings({"unchecked", "rawtypes"})
            public int compare(E a, E b) {
                for (int i = 0; i < fieldNames.length; i++) {
                    Comparable x = (Comparable) RealmQuery.fieldValue(a, fieldNames[i]);
                    Comparable y = (Comparable) RealmQuery.fieldValue(b, fieldNames[i]);
                    int order;
                    if (x == null || y == null) {
                        order = x == y ? 0 : (x == null ? -1 : 1);
                    } else {
                        order = x.compareTo(y);
                    }
                    if (order != 0) {
                        return sortAscending[i] ? order : -order;
                    }
                }
                return 0;
            }
        });
    }
}
