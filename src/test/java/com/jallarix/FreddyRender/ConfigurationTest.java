/*
 * Builds Configuration objects from argument arrays, as the program does from its command line,
 * and checks what the getters return. The tests cover the mode flags and the defaults applied when
 * a flag is absent. They also cover the aliases for host, port and SSL, that an unknown flag is
 * skipped, that a flag's value is never read as a flag, and that the last of a repeated flag wins.
 */
package com.jallarix.FreddyRender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/** The command line, parsed as the program parses it */
class ConfigurationTest {

    @Test
    void ModeFlagsAndTheMasterDefaultPort() {
        // Both modes can be set together; neither flag selects the client, and a master with no
        // --port gets 8080.
        Configuration config = new Configuration(new String[] {"--master", "--slave"});
        assertTrue(config.IsMaster());
        assertTrue(config.IsSlave());
        assertFalse(config.IsClient());
        assertEquals(8080, config.GetServerPort());

        // An explicit port, even 0, is kept by a master
        assertEquals(0, new Configuration(new String[] {"--master", "--port", "0"}).GetServerPort());
        // Only a master gets the default port
        assertEquals(0, new Configuration(new String[] {"--slave"}).GetServerPort());
    }

    @Test
    void NoModeSelectsTheClientAndAnUnknownFlagIsSkipped() {
        // With no mode flag the client is chosen, and the unknown --bogus does not stop the
        // parsing of --no-purge-temp after it.
        Configuration config = new Configuration(new String[] {"--bogus", "--no-purge-temp"});
        assertTrue(config.IsClient());
        assertFalse(config.IsMaster());
        assertFalse(config.IsSlave());
        assertTrue(config.GetNoPurgeTemp());
    }

    @Test
    void HostAndPortAliasesTakeTheirValues() {
        // Every host alias takes the argument after it; the flag is passed as the assert's message
        // so a failure names it.
        for (String flag : new String[] {"--host", "--hostname", "--master-host", "--master-hostname", "--server-host", "--server-hostname"}) {
            assertEquals("farm.example", new Configuration(new String[] {flag, "farm.example"}).GetServerHostname(), flag);
        }
        for (String flag : new String[] {"--port", "--master-port", "--server-port"}) {
            assertEquals(9123, new Configuration(new String[] {"--master", flag, "9123"}).GetServerPort(), flag);
        }
        for (String flag : new String[] {"--ssl", "--master-ssl", "--server-ssl"}) {
            assertTrue(new Configuration(new String[] {flag}).GetServerSSL(), flag);
        }

        // A value is never read as a flag, and the last of a repeated flag wins
        Configuration config = new Configuration(new String[] {"--host", "--master", "--temp-dir", "/tmp/a", "--temp-dir", "/tmp/b"});
        // "--master" was consumed as the value of --host, so master mode stays off.
        assertEquals("--master", config.GetServerHostname());
        assertFalse(config.IsMaster());
        assertEquals(Paths.get("/tmp/b"), config.GetTempDir());
        // With no arguments the host defaults to localhost.
        assertEquals("localhost", new Configuration(new String[] {}).GetServerHostname());
    }
}
