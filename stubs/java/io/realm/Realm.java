// Stand-in for Realm Java's Realm: one in-memory object store for the whole process, shared by every
// instance; write transactions take one lock, each commit tells every change listener, and closing
// an instance in a write transaction puts back the objects the store held when the transaction began.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import io.realm.internal.Table;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public final class Realm {

    private static volatile RealmConfiguration defaultConfiguration;

    /** Guards OBJECTS and TABLES. Held only for one store operation at a time. */
    private static final Object STORE_LOCK = new Object();
    private static final Map<Class<?>, List<RealmObject>> OBJECTS = new HashMap<Class<?>, List<RealmObject>>();
    private static final Map<String, Table> TABLES = new HashMap<String, Table>();

    /** Held from beginTransaction to commitTransaction, so one thread writes at a time. */
    private static final ReentrantLock WRITE_LOCK = new ReentrantLock();

    private static final List<Registration> LISTENERS = new ArrayList<Registration>();

    /** Counts deleteRealm calls, so a transaction begun before one puts nothing back after it. */
    private static int deletions;

    private final RealmConfiguration configuration;
    private int transactionDepth;
    private boolean closed;
    /** The stored objects when this instance's write transaction began; null outside one. */
    private Map<Class<?>, List<RealmObject>> storedBeforeTransaction;
    private int deletionsBeforeTransaction;

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    /**
     * Each call makes a new instance, even with no default configuration set; Realm throws without
     * one and hands each thread its cached, reference-counted instance.
     */
    public static Realm getDefaultInstance() {
        return new Realm(defaultConfiguration);
    }

    /** Empties the store, as deleting the realm file would. */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        synchronized (STORE_LOCK) {
            for (List<RealmObject> objects : OBJECTS.values()) {
                for (RealmObject object : objects) {
                    object.managed = false;
                }
            }
            OBJECTS.clear();
            TABLES.clear();
            deletions++;
        }
        synchronized (LISTENERS) {
            LISTENERS.clear();
        }
        return true;
    }

    public String getPath() {
        return configuration != null ? configuration.getPath() : null;
    }

    /**
     * Closing gives up a write transaction this instance still holds, and its change listeners.
     */
    public void close() {
        if (storedBeforeTransaction != null) {
            restore(storedBeforeTransaction, deletionsBeforeTransaction);
            storedBeforeTransaction = null;
        }
        while (transactionDepth > 0 && WRITE_LOCK.isHeldByCurrentThread()) {
            transactionDepth--;
            WRITE_LOCK.unlock();
        }
        transactionDepth = 0;
        synchronized (LISTENERS) {
            for (int i = LISTENERS.size() - 1; i >= 0; i--) {
                if (LISTENERS.get(i).realm == this) {
                    LISTENERS.remove(i);
                }
            }
        }
        closed = true;
    }

    void checkIfValid() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed.");
        }
    }

    public boolean isClosed() {
        return closed;
    }

    public void beginTransaction() {
        checkIfValid();
        WRITE_LOCK.lock();
        if (transactionDepth++ == 0) {
            synchronized (STORE_LOCK) {
                storedBeforeTransaction = new HashMap<Class<?>, List<RealmObject>>();
                deletionsBeforeTransaction = deletions;
                for (Map.Entry<Class<?>, List<RealmObject>> entry : OBJECTS.entrySet()) {
                    storedBeforeTransaction.put(entry.getKey(), new ArrayList<RealmObject>(entry.getValue()));
                }
            }
        }
    }

    public void commitTransaction() {
        if (transactionDepth > 0 && WRITE_LOCK.isHeldByCurrentThread()) {
            if (--transactionDepth == 0) {
                storedBeforeTransaction = null;
            }
            WRITE_LOCK.unlock();
        }
        notifyListeners();
    }

    /** Gives up the write transaction: the store holds again what it held when the transaction began. */
    public void cancelTransaction() {
        if (transactionDepth > 0 && WRITE_LOCK.isHeldByCurrentThread()) {
            if (--transactionDepth == 0) {
                restore(storedBeforeTransaction, deletionsBeforeTransaction);
                storedBeforeTransaction = null;
            }
            WRITE_LOCK.unlock();
        }
    }

    /** Makes the store hold the given objects again (field values set since are kept). */
    private static void restore(Map<Class<?>, List<RealmObject>> stored, int deletionsBefore) {
        synchronized (STORE_LOCK) {
            if (deletions != deletionsBefore) {
                return;
            }
            for (List<RealmObject> objects : OBJECTS.values()) {
                for (RealmObject object : objects) {
                    object.managed = false;
                }
            }
            OBJECTS.clear();
            for (Map.Entry<Class<?>, List<RealmObject>> entry : stored.entrySet()) {
                for (RealmObject object : entry.getValue()) {
                    object.managed = true;
                }
                OBJECTS.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Needs no write transaction and gives an instance of the class itself; Realm throws outside a
     * transaction and returns a generated proxy subclass.
     */
    public <E extends RealmObject> E createObject(Class<E> clazz) {
        E object;
        try {
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            object = constructor.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Could not create an instance of " + clazz.getName(), e);
        }
        object.realm = this;
        synchronized (STORE_LOCK) {
            List<RealmObject> objects = OBJECTS.get(clazz);
            if (objects == null) {
                objects = new ArrayList<RealmObject>();
                OBJECTS.put(clazz, objects);
            }
            objects.add(object);
            object.managed = true;
        }
        return object;
    }

    /**
     * Works on a closed instance too, where Realm checks validity first and throws.
     */
    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<E>(clazz);
    }

    public Table getTable(Class<? extends RealmObject> clazz) {
        String name = "class_" + clazz.getSimpleName();
        synchronized (STORE_LOCK) {
            Table table = TABLES.get(name);
            if (table == null) {
                table = new Table(name);
                TABLES.put(name, table);
            }
            return table;
        }
    }

    /** The object at rowIndex among the stored objects of clazz, in the order they were made. */
    <E extends RealmObject> E get(Class<E> clazz, long rowIndex) {
        return allObjects(clazz).get((int) rowIndex);
    }

    public void addChangeListener(RealmChangeListener listener) {
        Looper looper = Looper.myLooper();
        Registration registration = new Registration(this, listener, looper != null ? new Handler(looper) : null);
        synchronized (LISTENERS) {
            LISTENERS.add(registration);
        }
    }

    public void removeChangeListener(RealmChangeListener listener) {
        synchronized (LISTENERS) {
            for (int i = LISTENERS.size() - 1; i >= 0; i--) {
                Registration registration = LISTENERS.get(i);
                if (registration.realm == this && registration.listener == listener) {
                    LISTENERS.remove(i);
                }
            }
        }
    }

    /** A copy of the stored objects of clazz, in the order they were made. */
    @SuppressWarnings("unchecked")
    static <E extends RealmObject> List<E> allObjects(Class<E> clazz) {
        synchronized (STORE_LOCK) {
            List<RealmObject> objects = OBJECTS.get(clazz);
            return objects != null ? new ArrayList<E>((List<E>) objects) : new ArrayList<E>();
        }
    }

    static void removeObject(RealmObject object) {
        List<RealmObject> one = new ArrayList<RealmObject>();
        one.add(object);
        removeObjects(one);
    }

    static void removeObjects(List<? extends RealmObject> removed) {
        Map<RealmObject, Boolean> gone = new IdentityHashMap<RealmObject, Boolean>();
        for (RealmObject object : removed) {
            gone.put(object, Boolean.TRUE);
        }
        synchronized (STORE_LOCK) {
            for (RealmObject object : gone.keySet()) {
                List<RealmObject> objects = OBJECTS.get(object.getClass());
                if (objects == null) {
                    continue;
                }
                for (int i = objects.size() - 1; i >= 0; i--) {
                    if (objects.get(i) == object) {
                        objects.remove(i);
                        object.managed = false;
                        break;
                    }
                }
            }
        }
    }

    private static void notifyListeners() {
        List<Registration> registrations;
        synchronized (LISTENERS) {
            registrations = new ArrayList<Registration>(LISTENERS);
        }
        for (final Registration registration : registrations) {
            if (registration.handler == null) {
                registration.listener.onChange();
            } else {
                registration.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        boolean registered;
                        synchronized (LISTENERS) {
                            registered = LISTENERS.contains(registration);
                        }
                        if (registered) {
                            registration.listener.onChange();
                        }
                    }
                });
            }
        }
    }

    private static final class Registration {
        final Realm realm;
        final RealmChangeListener listener;
        final Handler handler;

        Registration(Realm realm, RealmChangeListener listener, Handler handler) {
            this.realm = realm;
            this.listener = listener;
            this.handler = handler;
        }
    }
}
