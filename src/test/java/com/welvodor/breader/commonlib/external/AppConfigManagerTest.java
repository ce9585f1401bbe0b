/*
 * Checks that AppConfigManager applies a fetched app config and also saves it as JSON in
 * preferences under "key_app_config", and that a failed fetch falls back to the saved JSON
 * instead. Each test starts a new StubServer in setUp and stops it in tearDown. fetchAppConfig
 * returns before its reply is applied, so each test uses await to poll a getter until the expected
 * value shows, and only then asserts.
 */
package com.welvodor.breader.commonlib.external;

import static com.welvodor.breader.commonlib.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.colossus.common.utils.PreferenceUtils;
import com.welvodor.breader.commonlib.TestServer;
import com.welvodor.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppConfigManagerTest {
    private StubServer server;
    private final AppConfigManager manager = AppConfigManager.getInstance();

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void fetchedConfigIsAppliedAndStored() throws Exception {
        String rechargeUrl = server.baseUrl() + "/store/recharge.html";
        manager.fetchAppConfig(null);
        // The recharge URL is built from this server's base URL, so only this test's fetch can
        // make the condition true.
        await(() -> rechargeUrl.equals(manager.getRechargeUrl()));
        assertFalse(manager.isVipListenBookEnabled());
        assertTrue(manager.isVipVolumeFlipEnabled());
        assertEquals(4, manager.getTtsResources().size());
        assertEquals(rechargeUrl, new JSONObject(PreferenceUtils.getString("key_app_config")).getString("rechargeUrl"));
    }

    @Test
    public void failedFetchFallsBackToTheStoredConfig() throws Exception {
        // The saved config with listenSwitch 1 is written first, so after the 500 reply this JSON
        // is all the manager has to apply; isVipListenBookEnabled turning true shows it was read.
        PreferenceUtils.put("key_app_config", "{\"listenSwitch\":1,\"rechargeUrl\":\"http://localhost/r\"}");
        server.route("/api/config/appConfig", r -> StubServer.Response.fail(500, "down"));
        manager.fetchAppConfig(null);
        await(manager::isVipListenBookEnabled);
        assertEquals("http://localhost/r", manager.getRechargeUrl());
        // The saved JSON has no WeChat service field, so this name is what the manager reports
        // when the config lacks it.
        assertEquals("示例阅读服务号", manager.getWechatService());
    }
}
