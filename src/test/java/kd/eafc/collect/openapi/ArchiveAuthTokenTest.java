/*
 * Exercises the /archive/auth/token servlet against a RemoteArchiveServer that holds app aws01,
 * plus a local fpy_eafc_collect_app row pointing at that server's url. A request is signed with
 * the MD5 hex of the app id, the secret and the timestamp concatenated. The test reads errcode
 * from the reply and checks which tokens the remote side issued. The server is built before each
 * test and stopped after it.
 */
package kd.eafc.collect.openapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Host;
import standin.RemoteArchiveServer;
import standin.Store;

class ArchiveAuthTokenTest {
    /**
     * A new server is used for each test; its accessTokens map shows which user each issued token
     * belongs to.
     */
    private RemoteArchiveServer remote;

    @BeforeEach
    void start() {
        Store.reset();
        remote = new RemoteArchiveServer();
        remote.addApp("aws01", "s3cret", "t1", "acc1", "archivist");
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject("fpy_eafc_collect_app");
        app.set("fpy_appid", "aws01");
        app.set("fpy_app_secret", "s3cret");
        app.set("fpy_tenantid", "t1");
        app.set("fpy_accountid", "acc1");
        app.set("fpy_user", "archivist");
        app.set("fpy_usertype", "UserName");
        app.set("fpy_status", "1");
        // The base url is the remote server's own url, so the servlet's token request reaches it.
        app.set("fpy_baseurl", remote.url());
        SaveServiceHelper.save(new DynamicObject[]{app});
    }

    @AfterEach
    void stop() {
        remote.stop();
    }

    /**
     * Sends archivesCode, timestamp and sign as one JSON string to the servlet path and parses the
     * reply as JSON.
     */
    private static JSONObject post(String code, Long timestamp, String sign) {
        JSONObject body = new JSONObject().fluentPut("archivesCode", code).fluentPut("timestamp", timestamp).fluentPut("sign", sign);
        return JSON.parseObject(Host.callServlet("/archive/auth/token", body.toJSONString()));
    }

    @Test
    void signedRequestGetsTheRemoteSystemsAccessToken() {
        long now = System.currentTimeMillis();
        // With now equal to 1000, the sign is the MD5 hex of aws01s3cret1000.
        JSONObject answer = post("aws01", now, DigestUtils.md5Hex("aws01s3cret" + now));
        assertEquals("0000", answer.getString("errcode"));
        assertEquals("archivist", remote.accessTokens.get(answer.getString("accessToken")));
        assertEquals("bearer", answer.getString("tokenType"));
    }

    @Test
    void refusesMissingParametersUnknownAppsAndBadSigns() {
        // In order: no timestamp gives 1000, an unknown app code gives 1001, and a sign made with
        // the wrong secret gives 1002.
        assertEquals("1000", post("aws01", null, "x").getString("errcode"));
        assertEquals("1001", post("other", 1L, "x").getString("errcode"));
        assertEquals("1002", post("aws01", 1L, DigestUtils.md5Hex("aws01wrong1")).getString("errcode"));
    }

    @Test
    void aSignedRequestSentAgainAnHourLaterGetsNoToken() {
        // A correctly signed request whose timestamp is one hour (3 600 000 ms) old gets 1003, and
        // no token is issued remotely.
        long anHourAgo = System.currentTimeMillis() - 3600_000L;
        JSONObject answer = post("aws01", anHourAgo, DigestUtils.md5Hex("aws01s3cret" + anHourAgo));
        assertEquals("1003", answer.getString("errcode"));
        assertTrue(remote.accessTokens.isEmpty());
    }

    @Test
    void remoteRefusalIsReported() {
        // The remote side now knows aws01 by a different secret while the local row keeps s3cret.
        // The local sign check passes, the remote request fails, and this is reported as 1009 with
        // a description starting with a fixed prefix.
        remote.addApp("aws01", "changed", "t1", "acc1", "archivist");
        long now = System.currentTimeMillis();
        JSONObject answer = post("aws01", now, DigestUtils.md5Hex("aws01s3cret" + now));
        assertEquals("1009", answer.getString("errcode"));
        assertTrue(answer.getString("description").startsWith("获取token失败"));
    }
}
