/*
 * Tests the filter rules held by CallsManager and RadiusFilter without opening any screen. Filters
 * are added to the application's shared callsManager, and its URL parameters and region choices
 * are read back. The zoom test drives a table of zoom, range and zoom-back triples through one
 * RadiusFilter per case.
 */
package nl.p2000.alarmfase1.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import nl.p2000.alarmfase1.AppTestBase;

/**
 * The rules the filters rest on: the fetch parameters, the regions left to pick and
 * the map zoom that sets a radius.
 */
public class FilterRulesTest extends AppTestBase {

    /**
     * Builds a region filter that carries only a name.
     */
    static RegionFilter region(String name) {
        RegionFilter filter = new RegionFilter();
        filter.setName(name);
        return filter;
    }

    @Test
    public void fetchParametersListEveryFilterWithATrailingCommaAndAnUnsetRangeAsEight() {
        CallsManager calls = app().callsManager;
        // With no region filters the parameter is the empty string, not a lone comma.
        assertEquals("", calls.getRegionFilterURL());
        calls.addRegionFilter(region("Utrecht"));
        calls.addRegionFilter(region("Zeeland"));
        for (String capcode : new String[] { "1300101", "0900211" }) {
            CapcodeFilter filter = new CapcodeFilter();
            filter.setName(capcode);
            calls.addCapcodeFilter(filter);
        }
        // A range of 0 must be sent as 8, the value of an unset range, while 16 is sent unchanged.
        for (int range : new int[] { 0, 16 }) {
            RadiusFilter filter = new RadiusFilter();
            filter.setLat(52.1);
            filter.setLng(4.3);
            filter.setRange(range);
            calls.addRadiusFilter(filter);
        }
        assertEquals("Utrecht,Zeeland,", calls.getRegionFilterURL());
        assertEquals("1300101,0900211,", calls.getCapcodeFilterURL());
        // Each radius is sent as lat|lng|range followed by a comma, in the order the filters were
        // added.
        assertEquals("52.1|4.3|8,52.1|4.3|16,", calls.getRadiusFilterURL());
    }

    @Test
    public void usedRegionsLeaveTheChoiceExceptTheOneBeingEdited() {
        CallsManager calls = app().callsManager;
        calls.addRegionFilter(region("Utrecht"));
        calls.addRegionFilter(region("Zeeland"));
        // Passing the region being edited keeps it in the choice. Of the two used regions only
        // Zeeland drops out, so the list is one shorter than REGIONS.
        List<String> forUtrecht = Arrays.asList(calls.getAvailableRegions("Utrecht"));
        assertEquals(CallsManager.REGIONS.length - 1, forUtrecht.size());
        assertTrue(forUtrecht.contains("Utrecht"));
        assertFalse(forUtrecht.contains("Zeeland"));
    }

    @Test
    public void eachZoomFromEightToTwelveHalvesTheRangeAndMapsBackOutsideItTheNearestEndAndBetweenItTheZoomBetween() {
        // zoom, range it sets, zoom that range shows
        int[][] cases = { { 6, 32, 8 }, { 8, 32, 8 }, { 9, 16, 9 }, { 10, 8, 10 }, { 11, 4, 11 }, { 12, 2, 12 }, { 15, 2, 12 } };
        // From zoom 8 to 12 each step halves the range, from 32 down to 2 km. Zoom 6 clamps to the
        // 32 km of zoom 8 and zoom 15 to the 2 km of zoom 12, and those ranges map back to zooms 8
        // and 12.
        for (int[] c : cases) {
            RadiusFilter filter = new RadiusFilter();
            filter.setFloatZoomRange(c[0]);
            assertEquals("zoom " + c[0], c[1], filter.getRange());
            assertEquals("zoom " + c[0], c[2], filter.getZoomRange(), 0);
        }
        // A new filter shows zoom 10, the zoom of an 8 km range.
        assertEquals(10, new RadiusFilter().getZoomRange(), 0);

        // The slider's 0.3 gives a range of 10 km, shown between the zooms of 16 and 8 km
        RadiusFilter slid = new RadiusFilter();
        slid.setFloatRange(0.3f);
        assertEquals(10, slid.getRange());
        // 16 km shows at zoom 9 and 8 km at zoom 10, so 10 km must give a zoom strictly between
        // them rather than snap to either end.
        assertTrue(slid.getZoomRange() > 9 && slid.getZoomRange() < 10);
    }
}
