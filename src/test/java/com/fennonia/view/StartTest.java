package com.fennonia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ImageView;
import android.view.ViewGroup;

import org.junit.Test;

import java.util.List;

public class StartTest extends AppTest {

    @Test
    public void firstStartListsTheShippedPlacesNearestFirst() {
        OneDayOutingActivity activity = startApp();
        List<String> rows = rows(activity);
        System.out.println(rows);
        assertEquals(9, rows.size());
        assertEquals("Bannerghatta National Park|22 km|Safari, Zoo, Butterfly park|false", rows.get(0));
        assertEquals("Belur|220 km|Temple, Sculpture|false", rows.get(8));
    }
}
