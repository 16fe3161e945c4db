/*
 * Calls getToken of ArchiveAuthTokenService through DispatchServiceHelper.invokeBizService and
 * checks the map it returns against a RemoteArchiveServer holding app aws01. remoteWithApp resets
 * the Store and saves the matching fpy_eafc_collect_app row pointing at the server's url, so each
 * test calls it first. Each test stops the server in finally, which runs even when an assertion
 * fails.
 */
package kd.eafc.collect.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.eafc.collect.common.Rows;
import standin.RemoteArchiveServer;
import standin.Store;

/** The micro-service ArchiveAuthTokenService as another app calls it (eafc/ecollect). */
class ArchiveAuthTokenServiceTest {

    @SuppressWarnings("unchecked")
    private static Map<String, Object> getToken(String code, long timestamp, String sign) {
        Map<String, Object> body = new HashMap<>();
        body.put("archivesCode", code);
        body.put("timestamp", timestamp);
        body.put("sign", sign);
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("eafc", "ecollect", "ArchiveAuthTokenService", "getToken", body);
    }

    /** A remote archive system holding app aws01, and its config row here. */
    private static RemoteArchiveServer remoteWithApp() {
        Store.reset();
        RemoteArchiveServer remote = new RemoteArchiveServer();
        remote.addApp("aws01", "s3cret", "t1", "acc1", "archivist");
        Rows.save("fpy_eafc_collect_app", "fpy_appid", "aws01", "fpy_app_secret", "s3cret", "fpy_tenantid", "t1",
                "fpy_accountid", "acc1", "fpy_user", "archivist", "fpy_status", "1", "fpy_baseurl", remote.url());
        return remote;
    }

    @Test
    void signedCallGetsTheRemoteSystemsTokenAndABadSignIsRefused() {
        RemoteArchiveServer remote = remoteWithApp();
        try {

            long now = System.currentTimeMillis();
            // With now equal to 1000, the sign is the MD5 hex of aws01s3cret1000.
            Map<String, Object> answer = getToken("aws01", now, DigestUtils.md5Hex("aws01s3cret" + now));
            assertEquals("0000", answer.get("errcode"));
            assertEquals("archivist", remote.accessTokens.get(answer.get("accessToken")));
            // The reply carries expiresTime 43200, and the remote side maps the returned token to
            // user archivist.
            assertEquals(43200, answer.get("expiresTime"));
            // Reusing the sign made for now with timestamp now + 1 no longer matches, giving 1002.
            assertEquals("1002", getToken("aws01", now + 1, DigestUtils.md5Hex("aws01s3cret" + now)).get("errcode"));
        } finally {
            remote.stop();
        }
    }

    @Test
    void aSignedCallMadeAgainAnHourLaterGetsNoToken() {
        RemoteArchiveServer remote = remoteWithApp();
        try {

            long anHourAgo = System.currentTimeMillis() - 3600_000L;
            // An hour-old but correctly signed timestamp is refused with 1003, and no remote token
            // is issued.
            assertEquals("1003", getToken("aws01", anHourAgo, DigestUtils.md5Hex("aws01s3cret" + anHourAgo)).get("errcode"));
            assertTrue(remote.accessTokens.isEmpty());
        } finally {
            remote.stop();
        }
    }
}
