/*
 * Tests IPv6Indicator's reports: init's printed summary and the background paint leaves, the local
 * host name, local addresses as filtered inside a private network namespace, DNS lookups, and the
 * error output for unresolvable names. The namespace test starts a child JVM through unshare that
 * runs this class's main, and matches the sorted lists it prints. The printed helper swaps
 * System.out to capture output and restores it afterwards. The expected record sets are shared by
 * the init and lookup tests.
 */
package hu.jaldario.ipv6;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/**
 * Tests of IPv6Indicator, with the DNS stand-in of stubs/ serving google.hu and origo.hu.
 */
public class IPv6IndicatorTest {

    /**
     * Addresses are written in full uncompressed form because the indicator's output is compared
     * to them as strings.
     */
    static final Set<String> GOOGLE_HU_A = set("198.51.100.10", "198.51.100.11", "203.0.113.12");
    static final Set<String> ORIGO_HU_AAAA = set("2001:db8:0:0:0:0:0:10", "2001:db8:1:0:0:0:0:11");

    /** Sets up a network namespace's interfaces; the last line runs main below in it. */
    static final String NAMESPACE = String.join("\n",
        "ip link set lo up",
        "ip link add v0 type veth peer name v1",
        "ip link add v2 type veth peer name v3",
        "ip addr add 198.51.100.7/24 dev v0",
        "ip addr add 10.1.2.3/8 dev v0",
        "ip addr add 2001:db8::7/64 dev v0 nodad",
        "ip addr add fec0::7/64 dev v0 nodad",
        "ip addr add 2001:0:1::7/32 dev v0 nodad",
        "ip addr add 2001:0:2::7/64 dev v0 nodad",
        "ip addr add 203.0.113.9/24 dev v2",
        "ip addr add 2001:db8::9/64 dev v2 nodad",
        "ip link set v0 up",
        "ip link set v1 up",
        "exec \"$0\" -cp \"$1\" " + IPv6IndicatorTest.class.getName());

    /** Prints the local addresses; run by localAddressesFollowTheRules in a network namespace. */
    public static void main(final String[] args) {
        final IPv6Indicator indicator = new IPv6Indicator();
        // TreeSet sorts the addresses, so the printed list has a fixed order that
        // localAddressesFollowTheRules can match exactly.
        System.out.println("IPv4=" + new TreeSet<String>(Arrays.asList(indicator.getLocalIPv4Addresses())));
        System.out.println("IPv6=" + new TreeSet<String>(Arrays.asList(indicator.getLocalIPv6Addresses())));
    }

    @Test
    public void initPrintsAllAndPaintMakesItBlue() throws Exception {
        final IPv6Indicator indicator = new IPv6Indicator();
        final String[] lines = printed(indicator::init).split("\n");

        assertEquals("Local machine hostname: " + hostName(), lines[0]);
        assertTrue(lines[1].startsWith("Local IPv4 addresses:"));
        assertTrue(lines[2].startsWith("Local IPv6 adresses:"));
        // "Remote IPv4 addresses:" is 22 characters long. The rest of the line is trimmed and
        // split on spaces, then compared as a set, so the order of the addresses does not matter.
        assertEquals("Remote IPv4 addresses:", lines[3].substring(0, 22));
        assertEquals(GOOGLE_HU_A, set(lines[3].substring(22).trim().split(" ")));
        assertEquals("Remote IPv6 addresses:", lines[4].substring(0, 22));
        assertEquals(ORIGO_HU_AAAA, set(lines[4].substring(22).trim().split(" ")));

        // A 1x1 image only supplies a Graphics to paint into; the test checks only the background
        // that paint sets.
        indicator.paint(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics());
        assertEquals(Color.BLUE, indicator.getBackground());
    }

    @Test
    public void localHostNameIsThisMachinesName() throws Exception {
        assertEquals(hostName(), new IPv6Indicator().getLocalHostName());
    }

    @Test
    public void localAddressesFollowTheRules() throws Exception {
        // With sh -c, the java path becomes $0 and the class path becomes $1 for the exec line of
        // NAMESPACE. The -e option makes any failing ip command end the script with a nonzero
        // status.
        final Process process = new ProcessBuilder("unshare", "-n", "sh", "-ec", NAMESPACE,
            System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            System.getProperty("java.class.path")).redirectErrorStream(true).start();
        // The "\A" delimiter makes next() return the whole stream as one token; stderr is merged
        // in so that failures appear in assertion messages.
        final String output = new Scanner(process.getInputStream(), "UTF-8").useDelimiter("\\A").next();

        assertEquals(0, process.waitFor(), output);
        assertTrue(output.contains("IPv4=[198.51.100.7]\n"), output);
        // Of v0's four IPv6 addresses only two are expected, and nothing from the down v2. Java's
        // textual form appends the %v0 scope.
        assertTrue(output.contains("IPv6=[2001:0:2:0:0:0:0:7%v0, 2001:db8:0:0:0:0:0:7%v0]\n"), output);
    }

    @Test
    public void remoteAddressesAreTheDnsRecords() {
        final IPv6Indicator indicator = new IPv6Indicator();
        assertEquals(GOOGLE_HU_A, set(indicator.getRemoteIPv4Addresses("google.hu")));
        assertEquals(ORIGO_HU_AAAA, set(indicator.getRemoteIPv6Addresses("origo.hu")));
    }

    @Test
    public void remoteAddressesOfBadNamesAreEmpty() throws Exception {
        final IPv6Indicator indicator = new IPv6Indicator();
        assertArrayEquals(new String[0], indicator.getRemoteIPv4Addresses("unknown.hu"));

        // A one-element array holds the result because the lambda cannot assign a local variable.
        final String[][] result = new String[1][];
        final String output = printed(() -> result[0] = indicator.getRemoteIPv6Addresses("a..hu"));
        assertEquals("Remote IPv6 addresses:\n'a..hu': invalid empty label\n", output);
        assertArrayEquals(new String[0], result[0]);
    }

    static Set<String> set(final String... values) {
        return new HashSet<String>(Arrays.asList(values));
    }

    static String hostName() throws Exception {
        // This is Linux-only; trim drops the trailing newline.
        return new String(Files.readAllBytes(Paths.get("/proc/sys/kernel/hostname")), StandardCharsets.UTF_8).trim();
    }

    /** Runs the action and returns what it printed on System.out. */
    static String printed(final Runnable action) {
        final PrintStream out = System.out;
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush is on, so everything printed reaches the buffer before it is read. The finally
        // block restores the stream even if the action throws.
        System.setOut(new PrintStream(buffer, true));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return new String(buffer.toByteArray());
    }
}
