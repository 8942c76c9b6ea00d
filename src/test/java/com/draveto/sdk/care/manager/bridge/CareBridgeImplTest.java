/*
 * Checks that the bridge's "enter" call with an empty part key fails at once, closing the callback
 * once without showing it.
 */
package com.draveto.sdk.care.manager.bridge;

import static org.junit.Assert.assertEquals;

import com.draveto.sdk.care.CareTestBase;
import com.draveto.sdk.care.api.bridge.CareBridge;
import com.draveto.sdk.care.api.enter.CareEnter;

import java.util.Collections;

import org.junit.Test;

public class CareBridgeImplTest extends CareTestBase {

    // "enter" with an empty part key closes the callback once.
    @Test
    public void enterWithEmptyPartKeyClosesOnce() throws Exception {
        start(answer("[]"));
        awaitCheckDone();
        events.clear();
        // The close is asserted right after the call without waiting, so it happens synchronously,
        // and "show" never comes first.
        CareBridge.call("enter", new CareEnter(app, 302L, "", PLUGIN_ACTIVITY, null, callback()));
        assertEquals(Collections.singletonList("close"), events);
    }
}
