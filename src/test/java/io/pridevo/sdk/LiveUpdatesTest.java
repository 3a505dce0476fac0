/*
 * Checks that saving, updating or deleting entities of the current catalog produces the matching
 * EventBus events through live queries. setUp signs in, connects the live-query client, subscribes
 * to the current catalog, and waits for all four "subscribed" log lines. Without that wait, a save
 * could run before its subscription exists and its event would never arrive. Events are read with
 * events.next, which skips and records events of other types. tearDown unregisters the recorder
 * and the SDK from EventBus.
 */
package io.pridevo.sdk;

import static io.pridevo.sdk.SdkTestSupport.TOKEN;
import static io.pridevo.sdk.SdkTestSupport.await;
import static io.pridevo.sdk.SdkTestSupport.awaitLog;
import static io.pridevo.sdk.SdkTestSupport.init;
import static io.pridevo.sdk.SdkTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.parse.ParseObject;

import io.pridevo.sdk.domain.AppListItemEntity;
import io.pridevo.sdk.domain.AppListItemType;
import io.pridevo.sdk.domain.CatalogEntity;
import io.pridevo.sdk.domain.ComponentEntity;
import io.pridevo.sdk.domain.MaterialEntity;
import io.pridevo.sdk.eventbus.AnchorObjectUpdatedEvent;
import io.pridevo.sdk.eventbus.AppListItemCreatedEvent;
import io.pridevo.sdk.eventbus.ComponentCreatedEvent;
import io.pridevo.sdk.eventbus.ComponentDeletedEvent;
import io.pridevo.sdk.eventbus.ComponentUpdatedEvent;
import io.pridevo.sdk.eventbus.MaterialUpdatedEvent;
import io.pridevo.sdk.services.AnchorObjectService;
import io.pridevo.sdk.services.CatalogService;
import io.pridevo.sdk.services.ComponentService;
import io.pridevo.sdk.services.DownloadingService;
import io.pridevo.sdk.services.MaterialService;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 15: live updates of the current catalog reach EventBus. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LiveUpdatesTest {
    /**
     * Registers with EventBus when the test instance is built, so it records everything that
     * happens from setUp onward.
     */
    private final SdkTestSupport.Events events = new SdkTestSupport.Events();
    private CatalogEntity catalog;

    @Before
    public void setUp() {
        init(PrideVoSDK.SdkVariant.B2C, 0);
        signIn(TOKEN, TOKEN);
        catalog = await(CatalogService.getInstance().obtainCurrentCatalog());
        PrideVoSDK.getInstance().getParseLiveQueryClient().connectIfNeeded();
        CatalogService.getInstance().subscribeIfNeeded();
        // init cleared the shadow log, so only this test's subscriptions can satisfy these waits.
        awaitLog("Components - subscribed.");
        awaitLog("Materials - subscribed.");
        awaitLog("AnchorObjects - subscribed.");
        awaitLog("AppListItems - subscribed.");
    }

    @After
    public void tearDown() {
        events.close();
    }

    @Test
    public void changesOfCurrentCatalogBecomeEvents() throws Exception {
        ComponentEntity table = new ComponentEntity();
        table.put("catalog", catalog);
        table.put("name", "Side Table");
        await(table.saveInBackground());
        assertEquals("Side Table", events.next(ComponentCreatedEvent.class).component.getName());

        table.put("androidModelFilePath", "models/side-table.glb");
        await(table.saveInBackground());
        // The updated event carries an entity equal to the saved one.
        assertEquals(table, events.next(ComponentUpdatedEvent.class).component);

        File cached = DownloadingService.getInstance().getLocallyCachedFile("models/side-table.glb");
        cached.getParentFile().mkdirs();
        // A one-byte file planted at the cache path of the component's model, which the deletion
        // must remove.
        Files.write(cached.toPath(), new byte[] {1});
        await(table.deleteInBackground());
        assertEquals(table, events.next(ComponentDeletedEvent.class).component);
        // Checked after the deleted event, so the cached model is gone by the time that event
        // reaches EventBus.
        assertFalse(cached.exists());

        MaterialEntity oak = await(MaterialService.getInstance().obtainMaterialById("m1"));
        oak.put("name", "Oiled Oak");
        await(oak.saveInBackground());
        assertEquals("Oiled Oak", events.next(MaterialUpdatedEvent.class).material.getName());

        // Written with its full name because AnchorObjectEntity is not imported here.
        io.pridevo.sdk.domain.AnchorObjectEntity cushion = await(AnchorObjectService.getInstance().obtainAnchorObjectById("a1"));
        cushion.put("name", "Big Cushion");
        await(cushion.saveInBackground());
        assertEquals("Big Cushion", events.next(AnchorObjectUpdatedEvent.class).anchorObject.getName());

        AppListItemEntity item = new AppListItemEntity();
        item.put("catalog", catalog);
        // No label is set; the event's "Pendant Lamp" label comes from the linked comp_lamp
        // component.
        item.setType(AppListItemType.MAIN_PRODUCT);
        item.setComponent((ComponentEntity) ParseObject.createWithoutData("Component", "comp_lamp"));
        await(item.saveInBackground());
        assertEquals("Pendant Lamp", events.next(AppListItemCreatedEvent.class).appListItem.getLabel());
    }

    @Test
    public void draftsAreFilteredAndAComponentMovedToAnotherCatalogLeavesThisOne() {
        ComponentEntity draft = new ComponentEntity();
        draft.put("catalog", catalog);
        // A component marked inDraftBy must produce no Component event; this is checked through
        // events.skipped below.
        draft.put("inDraftBy", "editor");
        await(draft.saveInBackground());

        ComponentEntity lamp = await(ComponentService.getInstance().obtainComponentById("comp_lamp"));
        // Moving the lamp to catalog cat2 takes it out of the current catalog, so it is reported
        // as a deletion, not an update.
        lamp.put("catalog", ParseObject.createWithoutData("Catalog", "cat2"));
        await(lamp.saveInBackground());
        assertEquals(lamp, events.next(ComponentDeletedEvent.class).component);

        ComponentEntity chair = await(ComponentService.getInstance().obtainComponentById("comp_chair"));
        chair.put("price", 299.0);
        await(chair.saveInBackground());

        assertEquals(chair, events.next(ComponentUpdatedEvent.class).component);
        // Any event passed over while waiting is in skipped, so no Component event, including one
        // for the draft, arrived before the chair update.
        assertTrue(events.skipped.stream().noneMatch(e -> e.getClass().getSimpleName().startsWith("Component")));
        // The short 300 ms wait confirms that no further deletion follows.
        assertNull(events.next(ComponentDeletedEvent.class, 300));
    }
}
