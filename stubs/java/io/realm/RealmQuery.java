// Stand-in for Realm Java's RealmQuery: conditions on model fields, read by reflection by field name
// (a dotted name follows links); or() splits the current group, not() negates the next condition.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Filters the in-memory store's objects of one class by reading model fields through reflection,
 * where Realm Java runs the query in its own database engine. The conditions build a tree of
 * groups that is evaluated for each object only when findAll, findFirst or count runs.
 */
public class RealmQuery<E extends RealmObject> {

    private static final Map<String, Field> FIELDS = new HashMap<String, Field>();

    private final Class<E> clazz;
    /** The open groups; the first is the whole query. */
    private final List<Group> groups = new ArrayList<Group>();
    private boolean negateNext;

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
        groups.add(new Group(false));
    }

    public RealmQuery<E> equalTo(String fieldName, final String value) {
        return add(fieldName, new Test() {
            @Override
            public boolean matches(Object fieldValue) {
                return value == null ? fieldValue == null : value.equals(fieldValue);
            }
        });
    }

    public RealmQuery<E> equalTo(String fieldName, final int value) {
        return add(fieldName, new Test() {
            @Override
            public boolean matches(Object fieldValue) {
                return fieldValue instanceof Number && ((Number) fieldValue).longValue() == value;
            }
        });
    }

    public RealmQuery<E> equalTo(String fieldName, final boolean value) {
        return add(fieldName, new Test() {
            @Override
            public boolean matches(Object fieldValue) {
                return fieldValue instanceof Boolean && ((Boolean) fieldValue).booleanValue() == value;
            }
        });
    }

    public RealmQuery<E> contains(String fieldName, final String value, final boolean caseSensitive) {
        return add(fieldName, new Test() {
            @Override
            public boolean matches(Object fieldValue) {
                if (!(fieldValue instanceof String) || value == null) {
                    return false;
                }
                if (caseSensitive) {
                    return ((String) fieldValue).contains(value);
                }
                return ((String) fieldValue).toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT));
            }
        });
    }

    public RealmQuery<E> beginsWith(String fieldName, final String value) {
        return add(fieldName, new Test() {
            @Override
            public boolean matches(Object fieldValue) {
                return fieldValue instanceof String && value != null && ((String) fieldValue).startsWith(value);
            }
        });
    }

    public RealmQuery<E> or() {
        current().branches.add(new ArrayList<Condition>());
        return this;
    }

    public RealmQuery<E> not() {
        negateNext = true;
        return this;
    }

    public RealmQuery<E> beginGroup() {
        groups.add(new Group(negateNext));
        negateNext = false;
        return this;
    }

    public RealmQuery<E> endGroup() {
        Group group = groups.remove(groups.size() - 1);
        current().lastBranch().add(group);
        return this;
    }

    public RealmResults<E> findAll() {
        List<E> found = new ArrayList<E>();
        for (E object : Realm.allObjects(clazz)) {
            if (groups.get(0).matches(object)) {
                found.add(object);
            }
        }
        return new RealmResults<E>(found);
    }

    public RealmResults<E> findAllSorted(String fieldName, boolean sortAscending) {
        RealmResults<E> results = findAll();
        results.sort(new String[] {fieldName}, new boolean[] {sortAscending});
        return results;
    }

    public E findFirst() {
        for (E object : Realm.allObjects(clazz)) {
            if (groups.get(0).matches(object)) {
                return object;
            }
        }
        return null;
    }

    public long count() {
        return findAll().size();
    }

    private RealmQuery<E> add(String fieldName, Test test) {
        current().lastBranch().add(new FieldCondition(fieldName, test, negateNext));
        negateNext = false;
        return this;
    }

    private Group current() {
        return groups.get(groups.size() - 1);
    }

    /** The value of a field of object, following links for a dotted name; null past a null link. */
    static Object fieldValue(Object object, String fieldName) {
        Object value = object;
        for (String name : fieldName.split("\\.")) {
            if (value == null) {
                return null;
            }
            try {
                value = field(value.getClass(), name).get(value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return value;
    }

    /**
     * A field name that no class in the chain declares throws only when an object is tested, so a
     * wrong name against an empty store passes without error, whereas Realm Java rejects it as
     * soon as the condition is added.
     */
    private static Field field(Class<?> type, String name) {
        String key = type.getName() + "#" + name;
        synchronized (FIELDS) {
            Field field = FIELDS.get(key);
            if (field != null) {
                return field;
            }
            for (Class<?> c = type; c != null; c = c.getSuperclass()) {
                try {
                    field = c.getDeclaredField(name);
                    field.setAccessible(true);
                    FIELDS.put(key, field);
                    return field;
                } catch (NoSuchFieldException e) {
                    // look in the superclass
                }
            }
        }
        throw new IllegalArgumentException("Field '" + name + "' does not exist in " + type.getSimpleName());
    }

    private interface Test {
        boolean matches(Object fieldValue);
    }

    private interface Condition {
        boolean matches(Object object);
    }

    private static final class FieldCondition implements Condition {
        private final String fieldName;
        private final Test test;
        private final boolean negated;

        FieldCondition(String fieldName, Test test, boolean negated) {
            this.fieldName = fieldName;
            this.test = test;
            this.negated = negated;
        }

        @Override
        public boolean matches(Object object) {
            return test.matches(fieldValue(object, fieldName)) != negated;
        }
    }

    /** Conditions joined by and, in branches joined by or. */
    private static final class Group implements Condition {
        private final List<List<Condition>> branches = new ArrayList<List<Condition>>();
        private final boolean negated;

        Group(boolean negated) {
            this.negated = negated;
            branches.add(new ArrayList<Condition>());
        }

        List<Condition> lastBranch() {
            return branches.get(branches.size() - 1);
        }

        @Override
        public boolean matches(Object object) {
            boolean matches = false;
            for (List<Condition> branch : branches) {
                boolean all = true;
                for (Condition condition : branch) {
                    if (!condition.matches(object)) {
                        all = false;
                        break;
                    }
                }
                if (all) {
                    matches = true;
                    break;
                }
            }
            return matches != negated;
        }
    }
}
