/*
 * Checks the config PIN, whose default is 0000 and which a new ConfigStore sees once it is set,
 * and the URLs built from server, token and database.
 */
package com.evvodor.attendance

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigStoreTest {
    private val cfg = ConfigStore(app)

    @Test
    fun configPin() {
        assertTrue(cfg.checkConfigPin("0000"))
        // Blank and null input never match.
        assertFalse(cfg.checkConfigPin(" "))
        assertFalse(cfg.checkConfigPin(null))
        cfg.configPin = "2468"
        assertTrue(ConfigStore(app).checkConfigPin("2468"))
        assertFalse(cfg.checkConfigPin("0000"))
    }

    @Test
    fun derivedUrlsDropTrailingSlashAndCarryDatabaseAsQuery() {
        cfg.serverUrl = " http://host:8069/ "
        cfg.kioskToken = "tok"
        cfg.database = "prod"
        // The setter trims the value and drops the trailing slash before the URLs are built from
        // it.
        assertEquals("http://host:8069", cfg.serverUrl)
        assertEquals("http://host:8069/hr_attendance/tok?db=prod", cfg.kioskFullUrl)
        assertEquals("http://host:8069/attendance/portal?db=prod", cfg.portalFullUrl)
    }
}
