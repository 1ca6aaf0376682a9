package com.pelrara.sametime.core.util;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UtilLibrary {

    //
    /////////////////////////////////////////////////////////////////
    // private
    /////////////////////////////////////////////////////////////////
    //

    static private Logger m_logger = Logger.getLogger("com.pelrara.sametime.core.util");

    /**
     * These fields stay null unless the initializer finds both methods, so they are used only
     * after s_isAddressScopeSupported has been checked.
     */
    static private Method s_methodGetByAddressScope;
    static private Method s_methodGetByAddressIface;
    static private boolean s_isAddressScopeSupported;

    static private final String METHOD_NAME_GETBYADDRESS = "getByAddress";

    /**
     *  Static initializer block
     */
    static {
        try {
            final Class[] getByAddress_scopeArgs = new Class[] {
                String.class, byte[].class, Integer.TYPE };

            final Class[] getByAddress_ifaceArgs = new Class[] {
                String.class, byte[].class, NetworkInterface.class };

            s_methodGetByAddressScope = Inet6Address.class.getDeclaredMethod(
                    METHOD_NAME_GETBYADDRESS, getByAddress_scopeArgs);

            s_methodGetByAddressIface = Inet6Address.class.getDeclaredMethod(
                    METHOD_NAME_GETBYADDRESS, getByAddress_ifaceArgs);
            // The flag is set only when both reflective methods are found; if either lookup fails,
            // it stays false.
            s_isAddressScopeSupported = true;
        }
        catch (NoSuchMethodException e) {
            // do nothing
            // it means that the underlying JDK doesn't support
            // methods: java.net.Inet6Address.getByAddress(String, byte[], int)
            // and java.net.Inet6Address.getByAddress(String, byte[], NetworkInterface)
        }
    }

    //
    /////////////////////////////////////////////////////////////////
    // public
    /////////////////////////////////////////////////////////////////
    //

    /**
     * Uniqify an array of Strings.
     * The Strings are considered identical if the .equals method returns true.
     * @param arr the array of Strings.
     * @return a new uniqified array of Strings.
     */
    static public String[] uniqify(String arr[]) {
        // A null element makes Hashtable.put throw NullPointerException; an empty input returns an
        // empty array.
        Hashtable h = new Hashtable();

        for (int i = 0; i < arr.length; i++) {
            h.put(arr[i], arr[i]);
        }

        String uarr[] = new String[h.size()];
        
        // Second pass in input order: each distinct string is removed from the table on its first
        // occurrence, so later duplicates find nothing and are skipped. The result keeps
        // first-seen order, e.g. {"a","b","a","c"} gives {"a","b","c"}.
        for (int j = 0, i = 0; i < arr.length; i++) {
            if (h.remove(arr[i]) != null) {
                uarr[j++] = arr[i];
            }
        }
        return uarr;
    }

    /**
     * Returns the index of the target in the ordered array.
     * @param target the number to look for in the array.
     * @param arr the ordered array to search in.
     * @param start must be greater or equal to 0.
     * @param end must be less than arr.length.
     * @return the index of the found value or -1 if the target is not found in the array.
     */
    static public int bsearch(Integer target, Integer[] arr, int start, int end) {
        // When start equals end a single slot remains; end is inclusive, so arr[end] must be a
        // valid index.
        if (start >= end) {// end of search  
            if (target.equals(arr[start])) { // found
                return start;
            } else {
                return -1; // not found
            }
        } else {
            // Unsigned shift keeps the midpoint correct even if start + end overflows int.
            int i = (start + end) >>> 1;

            // With only two slots left the midpoint equals start, and recursing on (start, end) or
            // (i, end) would not shrink the range, so both slots are checked directly. For
            // start=4, end=5 the midpoint is 4.
            if (i == start) { // search 2 slots left (start, end)
                if (target.equals(arr[start])) { // found
                    return start;
                }
                if (target.equals(arr[end])) { // found
                    return end;
                }
                return -1; // not found
            }
            if (target.equals(arr[i])) {
                return i;
            }
            // Recursion keeps i in the range rather than i-1 or i+1; termination relies on the
            // two-slot case above. The array must be sorted ascending for the halves to be chosen
            // correctly.
            if (target.intValue() < arr[i].intValue()) { // search in the lower part of the array
                return bsearch(target, arr, start, i);
            } else { // search in the upper part of the array
                return bsearch(target, arr, i, end);
            }
        }
    }

    /**
     * Converts the string to modified UTF-8 bytes, without the two-byte length prefix.
     * @param theString a String
     * @return a byte array
     */
    public static byte[] byteArrayFromString(String theString) {
        byte[] bytes = null;
        NdrOutputStream out = new NdrOutputStream();

        try {
            out.writeUTF(theString);
            bytes = out.toByteArray();
        }
        catch (IOException e) {
            // writeUTF refuses a string whose encoded form is over 65535 bytes
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        finally {
            try {
                out.close();
            } catch (IOException e) { }
        }

        // drop the two-byte length prefix written by writeUTF
        byte[] utfBytes = new byte[bytes.length - 2];
        System.arraycopy(bytes, 2, utfBytes, 0, utfBytes.length);
        return utfBytes;
    }

    /**
     * Converts the UTF short to a byte array of two bytes
     * @param s the short value to int byte array
     * @return a byte array of length 2
     */
    public static byte[] byteArrayFromShort(short s) {
        byte[] bytes = new byte[2];
        // Big-endian order: the high byte comes first. For s = 0x1234 the result is {0x12, 0x34}.
        bytes[0] = (byte)(s >> 8);
        bytes[1] = (byte)(s & 0xff);
        return bytes;
    }

    /**
     * Converts the a byte array (4 length) into Integer
     * @param bytes the byte array
     * @return an int value
     */
    public static int intFromByteArray(byte[] bytes) {
        int intVal = 0;
        for (int i = 0; i < 4; i++) {
            intVal <<= 8;
            // The mask stops sign extension of negative bytes from setting high bits.
            // {0x00,0x00,0x01,0xFF} gives 511. Only the first four bytes are read; a shorter array
            // throws ArrayIndexOutOfBoundsException.
            intVal |= bytes[i] & 0xff;
        }
        return intVal;
    }

    /**
     * Converts the a byte array (8 length) into long
     * @param bytes the byte array
     * @return a long value
     */
    public static long longFromByteArray(byte[] bytes) {
        long longVal = 0;
        NdrInputStream in = new NdrInputStream(bytes);
        try {
            // Any failure to read eight bytes only triggers the assertion, and the method then
            // returns 0.
            longVal = in.readLong();
        }
        catch (IOException e) {
            Debug.stAssert(false); // shouldn't happen
        }
        finally {
            try {
                in.close();
            } catch (IOException e) { }
        }
        return longVal;
    }

    /**
     *  Runs the runnable, logging any Throwable it raises.
     *  The given permissions are not applied.
     * @param permissions - an array of permissions (ignored).
     * @param runnable - the runnable to run.
     */
    static public void runWithPermissions(String[] permissions, Runnable runnable) {
        try {
            runnable.run();
        }
        catch (Throwable e) {
            if (m_logger.isLoggable(Level.FINER)) {
              m_logger.logp (Level.FINER, UtilLibrary.class.getName(), "runWithPermissions",
               "runWithPermissions: exception in runnable", e);
            }
        }
    }

    /**
     *  Runs the runnable, logging any Throwable it raises.
     *  The given permission is not applied.
     * @param permission - a single permission (ignored).
     * @param runnable - the runnable to run.
     */
    static public void runWithPermissions(String permission, Runnable runnable) {
        runWithPermissions( new String[] { permission }, runnable );
    }

    // Returns a copy of the first table with all entries of the second table added;
    // for a key present in both tables the value of the second table is used.
    static public Hashtable joinTables(Hashtable table1, Hashtable table2){
        // The clone is shallow: keys and values are shared with table1, and neither input is
        // modified.
        Hashtable newTable = (Hashtable)table1.clone();
        for(Enumeration keys = table2.keys(); keys.hasMoreElements(); ){
            Object key = keys.nextElement();
            newTable.put(key, table2.get(key));
        }
        return newTable;
    }

    // Check if a key exist in both tables
    // if so execlude it
    static public Hashtable subtractTables(Hashtable table1, Hashtable table2){
        Hashtable newTable = new Hashtable();
        // Keys of table2 are only tested for presence; their values are ignored.
        for(Enumeration keys = table1.keys(); keys.hasMoreElements(); ){
            Object key = keys.nextElement();
            if (table2.containsKey(key) == false)
                newTable.put(key, table1.get(key));
        }
        return newTable;
    }

    // Check if a key exist in both tables
    // if so add it to the new table
    static public Hashtable existInBothTables(Hashtable table1, Hashtable table2){
        Hashtable newTable = new Hashtable();
        // The values always come from table1, even for keys that are also present in table2.
        for(Enumeration keys = table1.keys(); keys.hasMoreElements(); ){
            Object key = keys.nextElement();
            if (table2.containsKey(key) == true)
                newTable.put(key, table1.get(key));
        }
        return newTable;
    }

    /**
     * Any non-IPv4 address, including IPv6, counts as needing the other format; null also returns
     * true.
     */
    static public boolean useNgFormat(InetAddress ia) {
        // return true if ia is not an IPv4 address
        return !(ia instanceof Inet4Address);
    }
    
    /**
     * resolve a scoped address if one is given, otherwise resolve by name
     * (taking the "local ip" property into account if it exists)
     */
    static public InetAddress getInetAddress(String host) throws UnknownHostException {
        // A literal containing '%' is resolved only as a scoped address, and its failures are
        // thrown rather than falling back to name lookup.
        InetAddress ia = getScopedInetAddress(host);
        return  (ia == null ? getInetAddressByName(host) : ia);
    }
    /**
     * if the "local ip" property exists (ucm is running)
     * resolve according to the "local ip" in order to be able to connect
     * to correct "ucm-server" group member
     */
    private static InetAddress getInetAddressByName(String host) throws UnknownHostException {
        InetAddress ia = null;
        if (StaticProps.m_ucm_local_ip != null) {
            // When a local IP is configured, the address of host that equals it is preferred, so
            // the local member is chosen among multiple records.
            InetAddress[] allIAs = InetAddress.getAllByName(host);
            InetAddress localIA = InetAddress.getByName(StaticProps.m_ucm_local_ip);
            for (int i = 0; i < allIAs.length; i++) {
                if (allIAs[i].equals(localIA)) {
                    ia = allIAs[i];
                    break;
                }
            }
            // If no resolved address matches the local IP, the default single-address lookup is
            // used.
            if (ia == null) {
                ia = InetAddress.getByName(host);
            }                
        } else {
            ia = InetAddress.getByName(host);
        }
        return ia;
    }
    

    /**
     * to be used for the configured self address. 
     */
    static public InetAddress getAddressForLocalHost() throws UnknownHostException {
        if (m_logger.isLoggable(Level.FINEST)) {
            m_logger.logp(Level.FINEST, "UtilLibrary", "getAddressForLocalHost", "ENTRY");
        }
        InetAddress localAddress = null;
        String localFixed =  StaticProps.m_ucm_local_ip;
        if (localFixed != null) {
            // First, try to create scoped address:
            localAddress = getScopedInetAddress(localFixed);
            if (localAddress == null) {
                if (m_logger.isLoggable(Level.FINEST)) {
                    m_logger.logp(Level.FINEST, "UtilLibrary", "getAddressForLocalHost", 
	                    "not scoped Inet address, calling InetAddress.getByName");
                }
                localAddress = InetAddress.getByName(localFixed);
            }
        } else {
            if (m_logger.isLoggable(Level.FINEST)) {
                m_logger.logp(Level.FINEST, "UtilLibrary", "getAddressForLocalHost", 
                    "caling InetAddress.getLocalHost");
            }
            localAddress = InetAddress.getLocalHost();
        }
        if (m_logger.isLoggable(Level.FINEST)) {
            m_logger.logp(Level.FINEST, "UtilLibrary", "getLocalHost", 
                    "address = " + localAddress.toString());
        }
        return localAddress;
    }

    /**
     * instead of InetAddress.getAllByName() for machines other than itself
     */
    static public InetAddress[] getAllInetAddresses(String host) throws UnknownHostException {

        if (m_logger.isLoggable(Level.FINEST)) {
            m_logger.logp(Level.FINEST, "UtilLibrary", "getAllInetAddresses", 
                    "host = " + host);
        }
        InetAddress scopedInetAddress  = getScopedInetAddress(host);
        if (scopedInetAddress != null) {
            InetAddress[] iaArray = new InetAddress[1];
            iaArray[0] = scopedInetAddress;
            return iaArray;
        } else {
            // Without a scope, this is plain resolution that may return several addresses.
            return InetAddress.getAllByName(host);
        }
    }

    /**
     * Returns a scoped IPv6 address, or null if the host is not scoped.
     * @throws UnknownHostException if the scope cannot be resolved
     */
    private static InetAddress getScopedInetAddress(String scopedHost) throws UnknownHostException {
    	InetAddress addr = null;
    	if (m_logger.isLoggable(Level.FINEST)) {
    	    m_logger.logp(Level.FINEST, "UtilLibrary", "getScopedInetAddress", 
    	        "scopedHost = " + scopedHost);
    	}
        if (scopedHost != null) {
            /* Check if this is a scoped IPv6 literal address. This is in the form: ip%scope. The "%scope" is the scope part here. */
            int scopeIndex = scopedHost.indexOf('%');
            if (scopeIndex == -1) {
                if (m_logger.isLoggable(Level.FINEST)) {
                    m_logger.logp(Level.FINEST, "UtilLibrary", "getScopedInetAddress", "not scoped");
                }
            } else if (!s_isAddressScopeSupported) { 
                UnknownHostException e = new UnknownHostException(scopedHost + " (no support for scoped addresses)");
                m_logger.logp (Level.SEVERE, 
                        "UtilLibrary", "getScopedInetAddress", scopedHost + "(no support for scoped addresses)", e);
                throw e;
            } else {
                if (m_logger.isLoggable(Level.FINEST)) {
                    m_logger.logp(Level.FINEST, "UtilLibrary", "getScopedInetAddress", "getting address by name");
                }
                String ip = scopedHost.substring(0, scopeIndex);
                String scope = scopedHost.substring(scopeIndex + 1);
                // The ip part is resolved by name, so it should be a literal; the scope is then
                // reapplied to the raw address bytes.
                byte[] addressBytes = InetAddress.getByName(ip).getAddress();
                
                if (m_logger.isLoggable(Level.FINEST)) {
                    m_logger.logp(Level.FINEST, "UtilLibrary", "getScopedInetAddress", 
                        "try numeric scope, addressBytes = " + addressBytes);
                }
                try {
                    // Check if the given scope is "NN" - a scope id
                    int scopeId = Integer.parseInt(scope, 10);
                    
                    if (m_logger.isLoggable(Level.FINEST)) {
                        m_logger.logp(Level.FINEST, "UtilLibrary", "getScopedInetAddress", 
                            "try numeric scope, scopeId = " + scopeId);
                    }
                    addr = getScopedInetAddress(scopedHost, addressBytes, scopeId);
                    
                } catch (NumberFormatException nfe) {
                    try {
                        // Check if the scope is a network interface name - eth0, etc.
                        NetworkInterface nif = NetworkInterface.getByName(scope);
        
                        if (m_logger.isLoggable(Level.FINEST)) {
                           m_logger.logp(Level.FINEST, "UtilLibrary", "getScopedInetAddress", 
                               "try NIC scope, addressBytes = " + addressBytes);
                        }
                        // An unknown interface name, or a SocketException during the lookup, falls
                        // through to UnknownHostException.
                        if (nif != null) {
                            return getScopedInetAddress(scopedHost, addressBytes, nif);
                        }
                    } catch (SocketException se) {// do nothing
                    }
                    m_logger.logp (Level.SEVERE, 
                            "UtilLibrary", "getScopedInetAddress", 
                            "throwing unknown host exception");
                    throw new UnknownHostException(scopedHost + " (unknown scope)");
                }
    	    }
        }
        return addr;
    }

    /**
     * Invokes the Inet6Address.getByAddress(String host, byte[] addressbytes, int scopeId)
     * method and returns the resulting InetAddress.
     * @throws UnknownHostException if the invocation fails
     */
    private static InetAddress getScopedInetAddress(String scopedHost, byte[] addressBytes, int scopeId)
    throws UnknownHostException {
        if (m_logger.isLoggable(Level.FINEST)) {
            m_logger.logp(Level.FINEST, "UtilLibrary", "getScopedInetAddress(string,byte[],int)", "ENTRY");
        }
    	try {
        	// The int is boxed because Method.invoke takes its arguments as Objects.
        	Object[] args = new Object[] { scopedHost, addressBytes, new Integer(scopeId) };
        	return (InetAddress)s_methodGetByAddressScope.invoke(null, args);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            // the scoped address can't be resolved through reflection
            m_logger.logp (Level.SEVERE, 
                "UtilLibrary", "getScopedInetAddress(string,byte[],int)", "throwing unknown host exception");
            // A failing invocation, including a rejected address inside the reflective call, is
            // reported only as UnknownHostException; the cause is not attached.
            throw new UnknownHostException(scopedHost);
        }
    }

    /**
     * Invokes the Inet6Address.getByAddress(String host, byte[] addressbytes, NetworkInterface nif)
     * method and returns the resulting InetAddress. If it fails, falls back to the
	 * numeric scope id taken from the interface index.
     * @throws UnknownHostException
     */
    private static InetAddress getScopedInetAddress(String scopedHost, byte[] addressBytes, NetworkInterface nif)
    throws UnknownHostException {
        if (m_logger.isLoggable(Level.FINEST)) {
            m_logger.logp(Level.FINEST, "UtilLibrary", "getScopedInetAddress(string,byte[],NetworkInterface)", "ENTRY");
        }
    	InetAddress address = null;
    	try {
    		Object[] args = new Object[] { scopedHost, addressBytes, nif };
    		address = (InetAddress)s_methodGetByAddressIface.invoke(null, args);
    	} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
    		// try with the interface index as an int scope id; if it can't be
    		// determined, the scoped address can't be resolved
    		int scopeId = getInterfaceIndex(nif);
    		if (scopeId != -1) {
                address = getScopedInetAddress(scopedHost, addressBytes, scopeId);
    		} else {
                m_logger.logp (Level.SEVERE, 
                    "UtilLibrary", "getScopedInetAddress(string,byte[],NetworkInterface)", "throwing unknown host exception");
                throw new UnknownHostException(scopedHost + "(cannot get interface index)");
    		}
    	}
    	return address;
    }

    /**
     * Returns the interface index by getting it from the <code>NetworkInterface.toString()</code> method.
     * @param nif the <code>NetworkInterface</code>
     * @return the index of the interface. If if failed, returns -1
     */
    private final static int getInterfaceIndex(NetworkInterface nif) {
        int indx = -1;
        // This depends on toString containing " index: " followed by the number and a space, e.g.
        // "name:eth0 (eth0) index: 2 addresses:" gives 2. Any other layout yields -1.
        String value = nif.toString();
        final String prefix = " index: ";
        int i = value.indexOf(prefix);
        // If it found the " index: ", then take the text between the next two spaces:
        if (i != -1) {
            // After skipping the leading space, j lands on the space that follows "index:", so the
            // number lies between j and the next space.
            i++; // skip the leading space of the prefix
            int j = value.indexOf(' ', i);
            if (j != -1) {
                // j is index of the space before the int index
                int k = value.indexOf(' ', j + 1);
                if (k != -1) {
                    // k is index of the space after the int index
                    try {
                        indx = Integer.parseInt(value.substring(j + 1, k), 10);
                    } catch (IndexOutOfBoundsException e) {
                        // this shouldn't have been thrown if we checked the indexes before calling substring
                        // just catch it if it is thrown
                    } catch (NumberFormatException nfe) {
                        // do nothing
                    }
                }
            }
        }
        return indx;
    }
    
    static public boolean isInetAddressValid(InetAddress ia){
        boolean res = true;
        
        if (ia == null)
            return false;
        
        if (ia.getHostAddress() ==null)
            return false;
        
        // Loopback and link-local addresses are rejected, and so are the wildcard forms below.
        if (ia.isLoopbackAddress() || ia.isLinkLocalAddress())
            res = false;

        // check that we don't have '0.0.0.0' or :: or '0:0:0:0:0:0:0:0' as the address
        else if (
                ia.getHostAddress().equals("0.0.0.0") || 
                ia.getHostAddress().equals("::") ||
                ia.getHostAddress().equals("0:0:0:0:0:0:0:0")
            )
            res = false;
        return res;
    }

}
