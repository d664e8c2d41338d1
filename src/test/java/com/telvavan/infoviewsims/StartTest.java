package com.telvavan.infoviewsims;

import static org.junit.Assert.*;

import android.widget.ListView;

import com.telvavan.infoviewsims.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
    }

    @After
    public void tearDown() {
        TestApp.stopServer();
    }

    @Test
    public void loginReachesDashboardWithDrawerRows() {
        MainActivity main = TestApp.login();
        TestApp.waitUntil(() -> true);
        ListView drawer = main.findViewById(R.id.left_drawer);
        assertNotNull(drawer);
        assertTrue(drawer.getAdapter().getCount() > 5);
    }
}
