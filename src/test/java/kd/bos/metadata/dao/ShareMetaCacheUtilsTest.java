/*
 * Checks that entries in ShareMetaCacheUtils are kept apart by account and by app group. It also
 * checks how far each removal reaches: a single entry, a whole number, or the separate app meta
 * cache.
 */
package kd.bos.metadata.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.MetaTestCase;
import kd.bos.context.RequestContext;

class ShareMetaCacheUtilsTest extends MetaTestCase {
    @Test
    void entriesKeptApartByAccountAndAppGroup() {
        // The g1 table copies are made before the test switches the request to group g1.
        createGrayGroup("g1");
        ShareMetaCacheUtils.putDistributeCache("s1", "k", 1, "meta");
        ShareMetaCacheUtils.putAppmetaDistributeCache("s1", "k", 1, "app meta");
        ShareMetaCacheUtils.setFormMetaVersion("s1", "v1");
        assertEquals("meta", ShareMetaCacheUtils.getDistributeCache("s1", "k", 1));
        assertEquals("app meta", ShareMetaCacheUtils.getAppmetaDistributeCache("s1", "k", 1));
        assertEquals("v1", ShareMetaCacheUtils.getFormMetaVersion("s1"));
        // Account a2 sees none of the entries that account a1 wrote.
        RequestContext.get().setAccountId("a2");
        assertNull(ShareMetaCacheUtils.getDistributeCache("s1", "k", 1));
        assertNull(ShareMetaCacheUtils.getAppmetaDistributeCache("s1", "k", 1));
        assertNull(ShareMetaCacheUtils.getFormMetaVersion("s1"));
        RequestContext.get().setAccountId("a1");
        // Even with account a1 back in place, group g1 sees nothing. endRequest clears this
        // property afterwards.
        System.setProperty("appgroup", "g1");
        assertNull(ShareMetaCacheUtils.getDistributeCache("s1", "k", 1));
        assertNull(ShareMetaCacheUtils.getAppmetaDistributeCache("s1", "k", 1));
        assertNull(ShareMetaCacheUtils.getFormMetaVersion("s1"));
    }

    @Test
    void removalByEntryAndByNumber() {
        ShareMetaCacheUtils.putDistributeCache("s1r", "k", 1, "meta k");
        ShareMetaCacheUtils.putDistributeCache("s1r", "j", 1, "meta j");
        ShareMetaCacheUtils.putAppmetaDistributeCache("s1r", "k", 1, "app meta");
        ShareMetaCacheUtils.setFormMetaVersion("s1r", "v1");
        // Removing one entry, k, leaves entry j of the same number in place.
        ShareMetaCacheUtils.removeDistributeCache("s1r", "k", 1);
        assertNull(ShareMetaCacheUtils.getDistributeCache("s1r", "k", 1));
        assertEquals("meta j", ShareMetaCacheUtils.getDistributeCache("s1r", "j", 1));
        // Removing by number drops every entry and the form version, but leaves the app meta
        // entry. That entry goes only with removeAppmetaDistributeCache.
        ShareMetaCacheUtils.removeDistributeCache("s1r");
        assertNull(ShareMetaCacheUtils.getDistributeCache("s1r", "j", 1));
        assertNull(ShareMetaCacheUtils.getFormMetaVersion("s1r"));
        assertEquals("app meta", ShareMetaCacheUtils.getAppmetaDistributeCache("s1r", "k", 1));
        ShareMetaCacheUtils.removeAppmetaDistributeCache("s1r");
        assertNull(ShareMetaCacheUtils.getAppmetaDistributeCache("s1r", "k", 1));
    }
}
