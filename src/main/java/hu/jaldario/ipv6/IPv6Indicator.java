package hu.jaldario.ipv6;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

/**
 * IPv6 indicator with network interface information. 
 */
public class IPv6Indicator extends Applet {
    
    static final long serialVersionUID = 1L;
    
    /** The init function initalize the applet. */
    @Override
    public void init() {
        
        // Each call runs only for its console output; the returned values are discarded. The two
        // remote calls send DNS queries and block init until they finish.
        getLocalHostName();
        getLocalIPv4Addresses();
        getLocalIPv6Addresses();
        getRemoteIPv4Addresses("google.hu");
        getRemoteIPv6Addresses("origo.hu");
        
    }
    
    /** The paint function. */
    @Override
    public void paint(final Graphics g) {
        setBackground(Color.BLUE);
    }
    
    /**
     * Retreive the local machine's hostname.
     * @return localhost hostname's, null if not found
     */
    public String getLocalHostName() {
 
        String localHostnameString = null;
        
        try {
            final InetAddress localMachine = InetAddress.getLocalHost();

            localHostnameString = localMachine.getHostName();
            System.out.printf("Local machine hostname: %s\n", localHostnameString);
        
        } catch (UnknownHostException e) {
            
        }

        // This stays null when the local host name cannot be resolved.
        return localHostnameString;
        
    }
    
    /**
     * Get IPv4 addresses of the local machine.     
     * @return local machine's IPv4 addresses, empty list if not found
     */
    public String[] getLocalIPv4Addresses() {
        
        // The header has no newline because getLocalAddresses prints the addresses on the same
        // line and ends it.
        System.out.printf("Local IPv4 addresses:");
        return getLocalAddresses(4);
        
    }

    /**
     * Get IPv6 addresses of the local machine.     
     * @return local machine's IPv6 addresses, empty list if not found
     */
    public String[] getLocalIPv6Addresses() {

        System.out.printf("Local IPv6 adresses:");
        // The addressLength argument is compared with getAddress().length, which is the address length
        // in bytes, so 16 selects IPv6 and 4 selects IPv4.
        return getLocalAddresses(16);

    }
    
    /**
     * Get local ip address from network interface.
     * @param addressLength Number of ip address bytes
     * @return local addresses, empty list if not found
     */
    public String[] getLocalAddresses(final int addressLength) {

        final ArrayList<String> localAddresses = new ArrayList<String>();

        try {
            
            final Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            
            for (final NetworkInterface networkInterface : Collections.list(networkInterfaces)) {
                                
                // Interfaces that are down or loopback are skipped entirely, before any of their
                // addresses are examined.
                if (networkInterface.isUp() == false ||
                    networkInterface.isLoopback() == true) {
                    
                    continue;
                    
                }
                
                final List<InterfaceAddress> interfaceAddresses = networkInterface.getInterfaceAddresses();
                
                for (final InterfaceAddress interfaceAddress : interfaceAddresses) {
                    
                    final InetAddress inetAddress = interfaceAddress.getAddress();
                    
                    // keep addresses of the requested length, skip local, loopback, multicast and site-local ones
                    if (inetAddress.getAddress().length == addressLength &&
                        !inetAddress.isAnyLocalAddress() &&
                        !inetAddress.isLinkLocalAddress() &&
                        !inetAddress.isLoopbackAddress() &&
                        !inetAddress.isMCGlobal() &&
                        !inetAddress.isMCLinkLocal() &&
                        !inetAddress.isMCNodeLocal() &&
                        !inetAddress.isMCOrgLocal() &&
                        !inetAddress.isMCSiteLocal() &&
                        !inetAddress.isMulticastAddress() &&
                        !inetAddress.isSiteLocalAddress()) {

                        // filter Teredo addresses
                        boolean isTeredo = false;

                        // 2001:0000::/32 is the Teredo prefix. An address is treated as Teredo
                        // only when the interface also reports a prefix length of 32, so an
                        // address in that range with another prefix length is kept.
                        if (interfaceAddress.getNetworkPrefixLength() == 32) {

                            // The first four bytes are compared directly. All four constants are
                            // below 0x80, so the signed byte values match without masking.
                            if (inetAddress.getAddress()[0] == 0x20 &&
                                inetAddress.getAddress()[1] == 0x01 &&
                                inetAddress.getAddress()[2] == 0x00 &&
                                inetAddress.getAddress()[3] == 0x00) {

                                isTeredo = true;
                            }
                        }

                        if (!isTeredo) {

                            localAddresses.add(inetAddress.getHostAddress());
                            System.out.printf(" %s", inetAddress.getHostAddress());
                        }
                    }
                }                
                
            }
            
            System.out.printf("\n");
            
        }
        catch (SocketException e) {
            
            // Addresses gathered before the exception are still returned. The newline closes the
            // header line the caller started.
            System.out.printf("\n");
            System.out.println(e.getMessage());
            
        }
        
        // The result is never null; when nothing matches it is an empty array.
        final String []localAddressesArray = new String[localAddresses.size()];
        return localAddresses.toArray(localAddressesArray);
        
    }
    
    /**
     * Get IPv4 addresses of the remote machine.
     * @param hostname hostname of the remote machine
     * @return remote machine's addresses, empty list if not found
     */
    public String[] getRemoteIPv4Addresses(final String hostname) {
    
        System.out.printf("Remote IPv4 addresses:");
        return getRemoteAddresses(hostname, Type.A);
    
    }
    
    /**
     * Get IPv6 addresses of the remote machine.
     * @param hostname hostname of the remote machine
     * @return remote machine's addresses, empty list if not found
     */
    public String[] getRemoteIPv6Addresses(final String hostname) {
    
        System.out.printf("Remote IPv6 addresses:");
        return getRemoteAddresses(hostname, Type.AAAA);
    
    }
    
    /**
     * Get addresses of the remote machine.
     * @param hostName hostname of the remote machine
     * @param type DNS query type
     * @return remote machine's addresses, empty list if not found
     */
    public String[] getRemoteAddresses(final String hostName, final int type) {
    
        final ArrayList<String> remoteAddresses = new ArrayList<String>();

    	try {
    	
    	    final Lookup lookup = new Lookup(hostName, type);
    	    lookup.run();
    	    
    	    // Any result other than SUCCESSFUL leaves the list empty, and no message is printed.
    	    if (lookup.getResult() == Lookup.SUCCESSFUL) {
    	        
    	        for (int i = 0; i < lookup.getAnswers().length; i++) {
    	            
    	            // For A and AAAA records the rdata text is the address in its usual printed
    	            // form.
    	            remoteAddresses.add(lookup.getAnswers()[i].rdataToString());
    	            System.out.printf(" %s", lookup.getAnswers()[i].rdataToString());
    	        }
    	        
    	    }
    	    
    	    System.out.printf("\n");
    	    
    	}
    	catch (TextParseException e) {
    	
    	    System.out.printf("\n");
    	    System.out.println(e.getMessage());
    	    
    	}

        final String []remoteAddressesArray = new String[remoteAddresses.size()];
        return remoteAddresses.toArray(remoteAddressesArray);
        
    }
    
}
