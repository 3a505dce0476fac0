/*
 * Checks that the company, catalog, component, material, anchor-object and app-list-item services
 * return the expected entities from the sample data. Most of these lookups only work after
 * sign-in, since before it the current catalog is null. Each test begins from a newly initialized
 * B2C SDK, and most then sign in with the shared token. Results are compared by object id through
 * the ids helper. Lists are compared in order where order is part of the contract, and as sets
 * where it is not.
 */
package io.pridevo.sdk;

import static io.pridevo.sdk.SdkTestSupport.TOKEN;
import static io.pridevo.sdk.SdkTestSupport.await;
import static io.pridevo.sdk.SdkTestSupport.init;
import static io.pridevo.sdk.SdkTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.parse.ParseObject;
import com.parse.boltsinternal.Task;

import io.pridevo.sdk.domain.AnchorObjectEntity;
import io.pridevo.sdk.domain.AppListItemEntity;
import io.pridevo.sdk.domain.BaseEntity;
import io.pridevo.sdk.domain.CatalogEntity;
import io.pridevo.sdk.domain.CompanyEntity;
import io.pridevo.sdk.domain.ComponentEntity;
import io.pridevo.sdk.domain.MaterialEntity;
import io.pridevo.sdk.services.AnchorObjectService;
import io.pridevo.sdk.services.AppListItemService;
import io.pridevo.sdk.services.CatalogService;
import io.pridevo.sdk.services.CompanyService;
import io.pridevo.sdk.services.ComponentService;
import io.pridevo.sdk.services.MaterialService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs 12-14: company, catalog, components, materials, anchor objects and app list items. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CatalogDataTest {
    /**
     * Obtained when JUnit constructs the test instance, which happens before setUp runs init.
     */
    private final ComponentService components = ComponentService.getInstance();

    @Before
    public void setUp() {
        // Runs before every test, so each one starts from a newly initialized SDK with catalog
        // subscriptions dropped and the shadow log cleared.
        init(PrideVoSDK.SdkVariant.B2C, 0);
    }

    /**
     * Keeps the list's order, so an assertion comparing two id lists also checks ordering.
     */
    private static List<String> ids(List<? extends BaseEntity> entities) {
        return entities.stream().map(ParseObject::getObjectId).collect(Collectors.toList());
    }

    @Test
    public void companyAndCatalog() {
        // Before any sign-in there is no current catalog, and the task completes with null instead
        // of faulting; a faulted task would make await throw.
        assertNull(await(CatalogService.getInstance().obtainCurrentCatalog()));
        signIn(TOKEN, TOKEN);
        CompanyEntity company = await(CompanyService.getInstance().obtainCurrentCompany());
        assertEquals("Pridevo Demo Furniture", company.getName());
        assertEquals("cat1", await(CatalogService.getInstance().obtainCurrentCatalog()).getObjectId());

        // A Company pointer carrying only an object id is enough for obtainCatalogByCompany to
        // resolve c2 to catalog cat2.
        CompanyEntity other = (CompanyEntity) ParseObject.createWithoutData("Company", "c2");
        assertEquals("cat2", await(CatalogService.getInstance().obtainCatalogByCompany(other)).getObjectId());
    }

    @Test
    public void componentsOfCurrentCatalog() {
        signIn(TOKEN, TOKEN);
        assertEquals("Lounge Chair", await(components.obtainComponentById("comp_chair")).getGenericName());
        // An unknown id completes with null rather than a fault.
        assertNull(await(components.obtainComponentById("missing")));
        assertEquals("comp_lamp", await(components.obtainComponentByCurrentCatalogAndProductNumber("LA-200")).getObjectId());
        assertNull(await(components.obtainComponentByCurrentCatalogAndProductNumber("OT-1")));
        // comp_other is absent from the current catalog's listing below yet is returned here, so
        // lookup by ids is not limited to the current catalog; sets are compared because no order
        // is promised.
        assertEquals(new HashSet<>(Arrays.asList("comp_chair", "comp_other")),
                new HashSet<>(ids(await(components.obtainAllComponentsByIds(Arrays.asList("comp_chair", "comp_other"))))));
        // The exact order of all three current-catalog components is asserted, not just their
        // membership.
        assertEquals(Arrays.asList("comp_chair", "comp_chair_red", "comp_lamp"),
                ids(await(components.obtainAllComponentsByCurrentCatalog())));

        // Each search term must match exactly one component of the current catalog; for example,
        // "cushion" finds the chair but not its red variance.
        assertEquals(Arrays.asList("comp_lamp"), ids(await(components.searchAllComponentsByCurrentCatalog("LAMP"))));
        assertEquals(Arrays.asList("comp_chair"), ids(await(components.searchAllComponentsByCurrentCatalog("cushion"))));
        assertEquals(Arrays.asList("comp_chair_red"), ids(await(components.searchAllComponentsByCurrentCatalog("ch-101"))));
    }

    @Test
    public void variancesAndTotalSize() {
        signIn(TOKEN, TOKEN);
        ComponentEntity chair = await(components.obtainComponentById("comp_chair"));
        assertEquals(Arrays.asList("comp_chair_red"), ids(await(components.obtainAllVariancesByComponent(chair))));
        // The (int) cast unboxes the task result, so the primitive assertEquals overload is used
        // instead of the Object one.
        assertEquals(1, (int) await(components.countVariancesByComponent(chair)));
        // chair.gltf 1093 + chair.bin 168 + cushion anchor 888, and the red variance 888.
        assertEquals(2149L, (long) await(components.obtainTotalSizeByComponent(chair, false)));
        // With true, the red variance's 888 is added: 2149 + 888 = 3037.
        assertEquals(3037L, (long) await(components.obtainTotalSizeByComponent(chair, true)));

        // The lamp holds no variances: nothing is related.
        ComponentEntity lamp = await(components.obtainComponentById("comp_lamp"));
        assertTrue(await(components.obtainAllVariancesByComponent(lamp)).isEmpty());
        assertEquals(0, (int) await(components.countVariancesByComponent(lamp)));
        // With no variances, the include flag must not change the total; the two results are
        // compared as boxed values with equals.
        assertEquals(await(components.obtainTotalSizeByComponent(lamp, false)),
                await(components.obtainTotalSizeByComponent(lamp, true)));
    }

    @Test
    public void pagingGoesPastOneHundred() {
        signIn(TOKEN, TOKEN);
        CatalogEntity catalog = await(CatalogService.getInstance().obtainCurrentCatalog());
        List<Task<Void>> saves = new ArrayList<>();
        // 250 stools plus the 3 sample components give 253, which is more than 100, so more than
        // one page of results is needed.
        for (int i = 0; i < 250; i++) {
            ComponentEntity component = new ComponentEntity();
            // The catalog pointer is what places each stool in the current catalog.
            component.put("catalog", catalog);
            component.put("name", "Stool " + i);
            saves.add(component.saveInBackground());
        }
        // Starts all saves at once and waits for all of them; await fails the test if the combined
        // task faults.
        await(Task.whenAll(saves));

        List<ComponentEntity> all = await(components.obtainAllComponentsByCurrentCatalog());
        assertEquals(253, all.size());
        // A set size equal to the list size shows that no component was returned twice across
        // pages.
        assertEquals(253, new HashSet<>(ids(all)).size());
        // Skipping 10 must give exactly the tail of the full listing, from index 10 to 253, in the
        // same order.
        List<ComponentEntity> skipped = await(components.obtainAllComponentsByCurrentCatalog(10, null));
        assertEquals(ids(all.subList(10, 253)), ids(skipped));
    }

    @Test
    public void materialsAnchorObjectsAndAppListItems() {
        signIn(TOKEN, TOKEN);
        CatalogEntity catalog = await(CatalogService.getInstance().obtainCurrentCatalog());
        List<MaterialEntity> materials = await(MaterialService.getInstance().obtainAllMaterialsByCurrentCatalog());
        assertEquals("Oak", materials.get(0).getName());
        // The listing equals the by-id result for m1 alone, so the current catalog holds exactly
        // one material, m1.
        assertEquals(ids(materials), ids(await(MaterialService.getInstance().obtainAllMaterialsByIds(Arrays.asList("m1")))));
        List<AnchorObjectEntity> anchors = await(AnchorObjectService.getInstance().obtainAllAnchorObjectsByCatalog(catalog));
        assertEquals("models/cushion.glb", anchors.get(0).getAndroidModelFilePath());
        assertEquals(Arrays.asList("a1"), ids(await(AnchorObjectService.getInstance().obtainAllAnchorObjectsByIds(Arrays.asList("a1")))));

        AppListItemService items = AppListItemService.getInstance();
        // A null parent selects the top-level items, expected in the order li_living then li_lamp.
        List<AppListItemEntity> top = await(items.obtainAllAppListItemsByCurrentCatalogAndParent(null));
        assertEquals(Arrays.asList("li_living", "li_lamp"), ids(top));
        assertTrue(top.get(0).isNavigationItem());
        assertEquals("Pendant Lamp", top.get(1).getLabel());
        // Passing the navigation item as the parent returns its children, in order and with their
        // labels.
        List<AppListItemEntity> children = await(items.obtainAllAppListItemsByCurrentCatalogAndParent(top.get(0)));
        assertEquals(Arrays.asList("Lounge Chair", "Lounge Chair Red"),
                children.stream().map(AppListItemEntity::getLabel).collect(Collectors.toList()));
    }
}
