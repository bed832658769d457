/*
 * Robolectric tests for the supporting library code. They cover how BackendRegistry creates and
 * caches backends, the three kinds of value ContextProvider returns, how SequenceLists collects a
 * mapped sequence, how lazy MappedIterable is, and the two orders SortKeyComparator sorts by. The
 * shared upper transform adds one to calls each time it runs, so a test can tell exactly when
 * mapping happens. JUnit builds a new instance for each test, so calls starts at zero every time.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import app.backend.Backend;
import app.backend.BackendContextFactory;
import app.backend.BackendRegistry;
import app.backend.ContextProvider;
import app.sequence.MappedIterable;
import app.sequence.SequenceLists;
import common.EmptyItemList;
import common.Transform;
import id.solravel.tahfidz.SortKeyComparator;
import instances.InstanceHolder;
import persistence.EventSchemaHelper;
import sequencesupport.SourceSequence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private int calls;
    /**
     * Upper-casing makes mapped output differ from the input, and the counter exposes every
     * invocation.
     */
    private final Transform upper = item -> { calls++; return ((String) item).toUpperCase(); };

    @Test
    public void registryCreatesEachKnownBackendOnceAndDoesNotCacheUnknownNames() {
        // Kind 0 returns a BackendContextFactory built around the held context.
        BackendContextFactory factory = (BackendContextFactory) new ContextProvider(new InstanceHolder(context), 0).get();
        BackendRegistry registry = new BackendRegistry(context, factory);
        Backend backend = registry.backendFor("cct");
        assertSame(context, backend.context.context);
        assertSame(factory.wallClock, backend.context.wallClock);
        assertSame(factory.timeSource, backend.context.timeSource);
        assertEquals("cct", backend.context.name);
        // A second lookup of a known name returns the cached instance rather than building a new
        // one.
        assertSame(backend, registry.backendFor("cct"));
        // An unknown name gives null, and no entry for it is left in backends.
        assertNull(registry.backendFor("lain"));
        assertFalse(registry.backends.containsKey("lain"));
    }

    @Test
    public void providerGivesFactoryPackageNameOrEventDatabase() {
        InstanceHolder holder = new InstanceHolder(context);
        BackendContextFactory factory = (BackendContextFactory) new ContextProvider(holder, 0).get();
        assertSame(context, factory.context);
        // Each get with kind 0 builds a new factory, so two calls never return the same object.
        assertNotSame(factory, new ContextProvider(holder, 0).get());
        assertEquals(context.getPackageName(), new ContextProvider(holder, 1).get());
        Context noPackage = new ContextWrapper(context) {
            @Override public String getPackageName() { return null; }
        };
        // Kind 1 returns the package name; a context whose package name is null ends in
        // NullPointerException.
        assertThrows(NullPointerException.class, () -> new ContextProvider(new InstanceHolder(noPackage), 1).get());

        EventSchemaHelper helper = (EventSchemaHelper) new ContextProvider(holder, 2).get();
        // Kind 2 returns the event database helper, opened under this fixed database name.
        assertEquals("com.google.android.datatransport.events", helper.getDatabaseName());
        SQLiteDatabase db = helper.getWritableDatabase();
        assertEquals(EventSchemaHelper.SCHEMA_VERSION, db.getVersion());
        // Inserting a row and reading it back confirms that onCreate built the events table with
        // its backend_name and payload columns.
        db.execSQL("INSERT INTO events (backend_name, payload) VALUES (?, ?)", new Object[] {"cct", new byte[] {1}});
        try (Cursor c = db.rawQuery("SELECT backend_name FROM events", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("cct", c.getString(0));
        }
        helper.close();
    }

    @Test
    public void mappedSequenceCollectsToSharedEmptySingleOrArrayList() {
        // With no items, the result is the shared empty instance rather than a new list.
        assertSame(EmptyItemList.INSTANCE, toList());
        List one = toList("a");
        assertEquals(Collections.singletonList("A"), one);
        // One item gives a single-element list that is not an ArrayList.
        assertFalse(one instanceof ArrayList);
        List several = toList("a", "b", "c");
        assertTrue(several instanceof ArrayList);
        assertEquals(Arrays.asList("A", "B", "C"), several);
    }

    @Test
    public void mappedIteratorIsLazyRepeatableAndReadOnly() {
        MappedIterable mapped = new MappedIterable(new SourceSequence(Arrays.asList("a", "b")), upper);
        Iterator it = mapped.iterator();
        assertTrue(it.hasNext());
        assertTrue(it.hasNext());
        // Calling hasNext twice has still mapped nothing; the transform has only run when next is
        // called.
        assertEquals(0, calls);
        assertEquals("A", it.next());
        assertEquals(1, calls);
        assertThrows(UnsupportedOperationException.class, it::remove);
        SequenceLists.toList(mapped);
        // Collecting walks both items again through a new iterator. The 1 earlier call plus 2 more
        // gives 3, so each iterator maps its items afresh.
        assertEquals(3, calls);
    }

    @Test
    public void sortKeyComparatorOrdersViewsByZDescendingAndItemsByPadaAscending() throws Exception {
        View low = new View(context), high = new View(context), middle = new View(context);
        low.setZ(1f);
        high.setZ(9f);
        middle.setZ(4f);
        List<View> views = new ArrayList<>(Arrays.asList(low, high, middle));
        // Kind 1 sorts views by z, highest first: 9, 4, then 1.
        Collections.sort(views, new SortKeyComparator(1));
        assertEquals(Arrays.asList(high, middle, low), views);

        JSONObject later = new JSONObject().put("pada", 200L), sooner = new JSONObject().put("pada", 100L);
        JSONObject none = new JSONObject();
        List<JSONObject> items = new ArrayList<>(Arrays.asList(later, sooner, none));
        // Kind 0 sorts JSON items by pada ascending. An item with no pada comes ahead of both 100
        // and 200.
        Collections.sort(items, new SortKeyComparator(0));
        assertEquals(Arrays.asList(none, sooner, later), items);
    }

    /**
     * Maps the given strings through upper and collects them with SequenceLists.toList.
     */
    private List toList(String... items) {
        return SequenceLists.toList(new MappedIterable(new SourceSequence(Arrays.asList(items)), upper));
    }
}
