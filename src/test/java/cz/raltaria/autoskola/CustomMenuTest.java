/*
 * Checks CustomMenu without showing it. It covers building items from strings and from source
 * items, the grid the items are laid out in and its rotation, column counts per menu type and
 * orientation, the order of selected items, and loading a menu from an XML resource.
 */
package cz.raltaria.autoskola;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cz.raltaria.autoskola.dlgs.CustomMenu;
import cz.raltaria.autoskola.dlgs.CustomMenuSourceItem;

@RunWith(RobolectricTestRunner.class)
public class CustomMenuTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void itemsFromArraysFillRowsAndColumnsAndKnowTheirSubmenus() {
        CustomMenu menu = new CustomMenu(context);
        assertEquals(context.getString(R.string.customeMenu_Title), menu.getRootTitle());
        menu.setItems(new String[] { "a", "b", "c" });
        CustomMenuSourceItem source = new CustomMenuSourceItem();
        source.mName = "d";
        source.mIconID = R.drawable.back_white;
        menu.setItems(new CustomMenuSourceItem[] { source, source });
        // The asserts below rely on two things. The two setItems calls append, giving five root
        // items. This call puts "b1" under the item with id 1, which is "b". That makes six items
        // in all.
        menu.addMenuItem(10, 1, "b1", "", -1);

        assertEquals(6, menu.getItemNum());
        assertEquals(5, menu.getItemNum(CustomMenu.Item.ROOT_ID));
        assertEquals(R.drawable.back_white, menu.findItemByTitle("d").mIconResID);
        assertEquals("b", menu.findItem(1).mTitle);
        assertNull(menu.getItem(6));

        // Five root items in two columns need three rows, and the second cell of the last row
        // stays null.
        CustomMenu.Item[][] grid = menu.getItemArray(CustomMenu.Item.ROOT_ID, 2);
        assertEquals(3, grid.length);
        assertEquals("a", grid[0][0].mTitle);
        assertEquals("b", grid[0][1].mTitle);
        assertEquals("c", grid[1][0].mTitle);
        assertNull(grid[2][1]);
        assertTrue(grid[0][1].mHasSubmenu);
        assertFalse(grid[0][0].mHasSubmenu);
        // With 3 the grid comes back as 2 rows, and "c" moves from row 1 column 0 to row 0 column
        // 1. With 2, which equals the grid's column count, the very same array is returned.
        CustomMenu.Item[][] turned = menu.turnArray90(grid, 3);
        assertEquals(2, turned.length);
        assertSame(grid[1][0], turned[0][1]);
        assertSame(grid, menu.turnArray90(grid, 2));

        assertEquals("b1", menu.getItemArray(1)[0].mTitle);
        // Item 10 has no children, so both lookups by parent give null rather than an empty array.
        assertNull(menu.getItemArray(10));
        assertNull(menu.getItemArray(10, 2));
    }

    @Test
    public void columnsFollowTheTypeAndItsLimits() {
        CustomMenu menu = new CustomMenu(context);
        // Asked for 3 portrait and 5 landscape columns, the default type gives 2 and 4, and
        // WIDE_ICON_LEFT gives 1 and 2. Under ICON_TOP, intelligent landscape gives landscape the
        // same 2 as portrait.
        menu.setColumnNum(3, 5);
        assertEquals(2, menu.getPortraitColumns());
        assertEquals(4, menu.getLandscapeColumns());
        menu.setType(CustomMenu.WIDE_ICON_LEFT);
        assertEquals(1, menu.getPortraitColumns());
        assertEquals(2, menu.getLandscapeColumns());
        menu.setType(CustomMenu.ICON_TOP);
        menu.setInteligentLandscape(true);
        assertEquals(2, menu.getPortraitColumns());
        assertEquals(2, menu.getLandscapeColumns());
    }

    @Test
    public void selectedItemsAreReportedInListOrder() {
        CustomMenu menu = new CustomMenu(context);
        menu.setItems(new String[] { "a", "b", "c" });
        // With nothing selected the result is null, not an empty array. Selecting "c" before "a"
        // still reports the ids in list order, 0 then 2.
        assertNull(menu.getSelectedItemsID());
        menu.findItem("c").setSelected(true);
        menu.findItem("a").setSelected(true);
        assertArrayEquals(new int[] { 0, 2 }, menu.getSelectedItemsID());
    }

    @Test
    public void menuFromXmlFailsForAMissingResourceAndStartsAfresh() {
        CustomMenu menu = new CustomMenu(context);
        menu.setItems(new String[] { "a" });
        // Resource id 0 fails and keeps the existing item. A real XML resource succeeds and starts
        // the menu afresh, here with no items left.
        assertFalse(menu.createMenu(0));
        assertEquals(1, menu.getItemNum());
        assertTrue(menu.createMenu(R.xml.provider_paths));
        assertEquals(0, menu.getItemNum());
    }
}
