/*
 * Drives MFConfigAPIClient end to end. Each test edits the config Properties, and run() writes
 * them to home/config/configcomponents.properties and starts the client's main class in a new java
 * process. The test then checks the exit status, the merged console output and the properties
 * files left in the domain folder. The domain folder is tmp/domains/Domain1, and passing
 * tmp/domains as mf.domains lets DirectoryServiceProxy map an element name such as
 * /Brokers/Broker1 to Brokers/Broker1.properties there. Files persist between runs within one
 * test, so a later run sees what an earlier one stored; only printStackTrace is called in-process.
 */
package com.bradetec.mq.install;

import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mx.config.ConfigServiceException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Runs the installer as its users do, in a child JVM (cleanup() leaves one client a JVM), against
 * a temporary sonicmq.home and a domain folder of the stand-in management domain.
 */
public class MFConfigAPIClientTest {

    /**
     * Exit status expected from every run that fails.
     */
    private static final int FAILED = 255;

    /**
     * A fresh folder per test, so files written by one test's runs never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File home;
    private File domain;
    private final Properties config = new Properties();
    /**
     * Merged stdout and stderr of the latest run(), searched by the assertions that follow it.
     */
    private String output;

    /**
     * Baseline config for a run that succeeds: it stores Container1 and deploys Broker1 with a TCP
     * acceptor on port 2600 and security off. Tests change single keys before calling run().
     */
    @Before
    public void setUp() throws Exception {
        home = tmp.newFolder("home");
        // The folder name must match DOMAIN_NAME, because the domain is found by its folder; with
        // no folder of that name the run fails, as failuresExitWithMinusOne checks.
        domain = tmp.newFolder("domains", "Domain1");
        // run() writes the client's config file into this folder, and FileOutputStream cannot
        // create a file whose parent folder is missing.
        new File(home, "config").mkdir();
        config.setProperty("DOMAIN_NAME", "Domain1");
        config.setProperty("MANAGEMENT_CONNECTION_URL", "tcp://localhost:2506");
        config.setProperty("USER_NAME", "Administrator");
        config.setProperty("PASSWORD", "secret");
        config.setProperty("CONTAINER_VIEWPATH", "/Containers/Container1");
        config.setProperty("MANAGEMENT_NODE", "");
        config.setProperty("BROKER_VIEWPATH", "/Brokers/Broker1");
        config.setProperty("TCP_ACCEPTOR_PORT", "2600");
        config.setProperty("CONTROL_NUMBER", "test-control-number");
    }

    /**
     * Rewrites the config file before every start, so changes made to config between runs reach
     * the next run.
     */
    private int run(boolean withHome) throws Exception {
        File file = new File(home, "config/configcomponents.properties");
        try (OutputStream out = new FileOutputStream(file)) {
            config.store(out, null);
        }
        // The folder or jar that MFConfigAPIClient was loaded from is the child's whole classpath,
        // so every class the child loads must be found there.
        File classes = new File(MFConfigAPIClient.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<String> command = new ArrayList<String>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", classes.getPath(),
            "-Dmf.domains=" + domain.getParent()));
        // Without sonicmq.home, the client reports that no install path is given.
        if (withHome) {
            command.add("-Dsonicmq.home=" + home);
        }
        command.add(MFConfigAPIClient.class.getName());
        File log = tmp.newFile();
        // stderr joins stdout in one log file, so [echo] lines, [error] lines and stack traces can
        // all be searched in one string. The file is read only after waitFor, so it holds the
        // whole run.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        int exit = process.waitFor();
        output = new String(Files.readAllBytes(log.toPath()));
        return exit;
    }

    /**
     * Loads a stored element by name: Brokers/Broker1 reads
     * tmp/domains/Domain1/Brokers/Broker1.properties. A missing element throws
     * FileNotFoundException and fails the test.
     */
    private Properties stored(String name) throws Exception {
        Properties element = new Properties();
        try (InputStream in = new FileInputStream(new File(domain, name + ".properties"))) {
            element.load(in);
        }
        return element;
    }

    /**
     * Creates an empty element file; getElement then returns an element with no attributes, which
     * is enough for a lookup to find it.
     */
    private void store(String name) throws Exception {
        new File(domain, name + ".properties").getParentFile().mkdirs();
        new File(domain, name + ".properties").createNewFile();
    }

    @Test
    public void storesContainerAndWritesContainerXml() throws Exception {
        // An empty broker view path makes the run store only the container, as the final assertion
        // checks.
        config.setProperty("BROKER_VIEWPATH", "");
        // A plain file named Containers stops mkdirs from making that folder, so writing
        // Containers/Container1.properties fails. The run must then fail without writing
        // container.xml.
        File blocked = new File(domain, "Containers");
        assertTrue(blocked.createNewFile());
        assertEquals(output, FAILED, run(true));
        assertFalse(output, output.contains("Container configuration is stored"));
        assertFalse(new File(home, "container.xml").exists());

        // With the blocking file gone, the same config succeeds.
        assertTrue(blocked.delete());
        assertEquals(output, 0, run(true));
        assertTrue(output.contains("[echo]Container configuration is stored: /Containers/Container1"));
        assertEquals("tcp://localhost:2506", stored("Containers/Container1").getProperty("CONNECTION_URLS"));
        String xml = new String(Files.readAllBytes(new File(home, "container.xml").toPath()));
        assertTrue(xml, xml.contains("tcp://localhost:2506") && xml.contains("Administrator"));
        assertFalse(new File(domain, "Brokers").exists());
    }

    @Test
    public void deploysBrokerIntoContainer() throws Exception {
        assertEquals(output, 0, run(true));
        assertTrue(output.contains("[echo]Successfully connected to MF Domain: Domain1"));
        assertTrue(output.contains("[echo]Broker succesfully deployed."));
        assertTrue(output.contains("[echo]Finished successfully"));
        Properties broker = stored("Brokers/Broker1");
        assertEquals("test-control-number", broker.getProperty("CONTROL_NUMBER"));
        assertEquals("tcp://localhost:2600", broker.getProperty("ACCEPTOR_URL"));
        assertEquals(null, broker.getProperty("ENABLE_SECURITY"));
        Properties container = stored("Containers/Container1");
        assertEquals("/Brokers/Broker1", container.getProperty("COMPONENTS.Broker1.CONFIG_REF"));
        assertEquals("true", container.getProperty("COMPONENTS.Broker1.AUTO_START"));
    }

    /**
     * Turns on security, naming an authentication domain and an authorization policy; the tests
     * below show the run fails unless both are stored.
     */
    private void enableSecurity() {
        config.setProperty("ENABLE_SECURITY", "TRUE");
        config.setProperty("AUTH_DOMAIN", "/Security/AuthDomain1");
        config.setProperty("AUTH_POLICY", "/Security/Policy1");
    }

    @Test
    public void securedBrokerKeepsDomainAndPolicy() throws Exception {
        enableSecurity();
        store("Security/AuthDomain1");
        store("Security/Policy1");
        assertEquals(output, 0, run(true));
        Properties broker = stored("Brokers/Broker1");
        assertEquals("true", broker.getProperty("ENABLE_SECURITY"));
        assertEquals("/Security/AuthDomain1", broker.getProperty("AUTHENTICATION_DOMAIN"));
        assertEquals("/Security/Policy1", broker.getProperty("AUTHORIZATION_POLICY"));
    }

    @Test
    public void securityNeedsStoredDomainAndPolicy() throws Exception {
        enableSecurity();
        // Only the policy is stored, so the authentication domain lookup fails.
        store("Security/Policy1");
        assertEquals(output, FAILED, run(true));
        assertTrue(output, output.contains("[error]Authentication Domain /Security/AuthDomain1 doesn't exist."));
        assertTrue(output.contains("Failed to store configuration."));

        // Now the domain exists and the policy is removed, which checks the policy lookup on its
        // own.
        store("Security/AuthDomain1");
        assertTrue(new File(domain, "Security/Policy1.properties").delete());
        assertEquals(output, FAILED, run(true));
        assertTrue(output, output.contains("[error]Authorization Policy /Security/Policy1 doesn't exist."));
        assertTrue(output.contains("Failed to store configuration."));
        // Neither failing run left a broker file behind.
        assertFalse(new File(domain, "Brokers").exists());
    }

    @Test
    public void sameBrokerTwiceFails() throws Exception {
        assertEquals(output, 0, run(true));
        // The broker file from the first run is still there, so the second run fails.
        assertEquals(output, FAILED, run(true));
        assertTrue(output, output.contains("[error]Broker </Brokers/Broker1> already exists."));
        assertTrue(output.contains("Failed to store configuration."));
    }

    @Test
    public void versionConflictIsRecordedAndRerunReusesBroker() throws Exception {
        config.setProperty("BROKER_VIEWPATH", "");
        // Stores only the container, leaving its file at VERSION 1.
        assertEquals(output, 0, run(true));
        config.setProperty("BROKER_VIEWPATH", "/Brokers/Broker1");
        // Now with a broker, the run fails on a container store that the proxy rejects because its
        // VERSION differs from the stored one.
        assertEquals(output, FAILED, run(true));
        assertTrue(output, output.contains("VersionOutofSyncException"));
        // Reloading from the file the client rewrote replaces the test's config, so the next run()
        // writes VERSION_OUTOFSYNC=true back out.
        config.clear();
        try (InputStream in = new FileInputStream(new File(home, "config/configcomponents.properties"))) {
            config.load(in);
        }
        assertEquals("true", config.getProperty("VERSION_OUTOFSYNC"));

        // With the container file gone, its next store starts again from VERSION 0.
        assertTrue(new File(domain, "Containers/Container1.properties").delete());
        assertEquals(output, 0, run(true));
        // Broker1 was stored by the failed run. With VERSION_OUTOFSYNC set, the rerun reports the
        // broker with [echo] and reuses it instead of failing as in sameBrokerTwiceFails.
        assertTrue(output, output.contains("[echo]Broker </Brokers/Broker1> already exists."));
        assertTrue(output.contains("[echo]Broker succesfully deployed."));
        assertEquals("/Brokers/Broker1", stored("Containers/Container1").getProperty("COMPONENTS.Broker1.CONFIG_REF"));
    }

    @Test
    public void failuresExitWithMinusOne() throws Exception {
        assertEquals(output, FAILED, run(false));
        assertTrue(output, output.contains("[error]Install path isn't specified"));
        assertTrue(output.contains("Failed to store configuration."));

        // No Domain2 folder exists under tmp/domains, so the proxy throws ConnectException with
        // the message checked below.
        config.setProperty("DOMAIN_NAME", "Domain2");
        assertEquals(output, FAILED, run(true));
        assertTrue(output, output.contains("[error]Management domain Domain2 cannot be reached"));
        assertTrue(output.contains("Failed to store configuration."));
    }

    @Test
    public void printStackTraceShowsTheWrappedCauses() {
        StringWriter trace = new StringWriter();
        // The trace begins with the wrapped cause rather than with ConfigUpdateException itself.
        MFConfigAPIClient.printStackTrace(new PrintWriter(trace, true),
            new ConfigUpdateException(new IllegalStateException("original")));
        assertTrue(trace.toString(), trace.toString().startsWith("java.lang.IllegalStateException: original"));

        trace = new StringWriter();
        // With linked exceptions nested two deep, the innermost one is printed and the middle
        // one's message is not.
        MFConfigAPIClient.printStackTrace(new PrintWriter(trace, true), new MgmtException("outer",
            new ConfigServiceException("middle", new VersionOutofSyncException("innermost"))));
        assertTrue(trace.toString(), trace.toString().contains("VersionOutofSyncException: innermost"));
        assertFalse(trace.toString().contains("middle"));
    }
}
