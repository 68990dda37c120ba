package com.quamerix.app;

import static org.junit.Assert.assertNotNull;

import com.quamerix.app.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherStartsTheBridgeWithThePlugin() throws Exception {
        Phone phone = Phone.start();
        assertNotNull(phone.main.get().getBridge().getPlugin("BtThermalPrinter"));
        System.out.println(phone.js("listPrinters", "{}"));
        phone.grant(Phone.BLUETOOTH);
        System.out.println(phone.js("listPrinters", "{}"));
    }
}
