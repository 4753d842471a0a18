package com.pelnotec.rt;

import com.pelnotec.rt.Records.IpV4Address;

/**
 * IPv4 trie.
 */
class Ipv4PrefixTrie {
    /**
     * Binary trie held in parallel arrays indexed by node number. Each node consumes one address
     * bit, NIL marks a missing child, and a non-null value marks the end of a stored prefix.
     */
    private static final int NIL = -1;
    private static final int ROOT = 0;                   // the ROOT node is always the first node
    private static final long TOP_BIT = 0x80000000L;
    
    // trie arrays indexed by node number
    private int[] zeroChild;
    private int[] oneChild;
    private String[] values;
    
    private int nodeCount; // current number of nodes 
    private int capacity;  // maximum number of nodes

    Ipv4PrefixTrie() {
        init(1024);
    }
    
    /**
     * capacity must be at least 1: init writes the root at index 0, and doubling a zero capacity
     * leaves it zero.
     */
    Ipv4PrefixTrie(int capacity) {
        init(capacity);
    }
    
    private void init(int capacity) {
        this.capacity = capacity;
        oneChild = new int[this.capacity];
        zeroChild = new int[this.capacity];
        values = new String[this.capacity];
        
        nodeCount = 0;
        // Root is node 0 with no children and no value. A /0 prefix stores its value here and so
        // matches every address.
        int node = nodeCount++; // assigns value and then increments
        zeroChild[node] = NIL;
        oneChild[node] = NIL;
        values[node] = null;
    }
    
    void addPrefix(IpV4Address ip, int prefix, String value) {
        this.insert(ip.toLong(), IpV4Address.netmask(prefix), value);
    }
    
    /**
     * Insert a value with an associated bit mask into the trie.
     * 
     * @param bits being indexed
     * @param mask bits to consider
     * @param value being added
     * 
     */
    void insert(long bits, long mask, String value) {
        long topBit = TOP_BIT;
        int next = 0;
        int node = ROOT;
        
        // iterate through existing nodes
        while ((topBit & mask) != 0) {
            next = (bits & topBit) != 0 ? oneChild[node] : zeroChild[node];
            if (next==NIL) break; // no more existing paths to follow
            topBit >>= 1; // shift mask to next node
            node = next;
        }
        // The walk hit NIL before the mask ran out, so one node is created per remaining prefix
        // bit; a /24 into an empty trie adds 24 nodes.
        if (next == NIL) {
            // extend trie
            while ((topBit & mask) != 0) {
                // grow arrays if required
                if (nodeCount == capacity) grow();
                int newNode = nodeCount;
                values[newNode] = null;
                oneChild[newNode] = NIL;
                zeroChild[newNode] = NIL;
                if ((bits & topBit) != 0) {
                    oneChild[node] = newNode;
                } else {
                    zeroChild[node] = newNode;
                }
                topBit >>= 1; // shift mask
                node = newNode;
                nodeCount++; // update current number of nodes
            }
        }
        // Inserting the same prefix again overwrites the earlier value.
        values[node] = value;
    }
    
    
    /**
     * Doubles all three arrays together so they stay the same length. Slots above nodeCount are
     * initialised when a node is created.
     */
    private void grow() {
        int previousCapacity = capacity;
        capacity *= 2;
        int[] newZeroChild = new int[capacity];
        System.arraycopy(zeroChild, 0, newZeroChild, 0, previousCapacity);
        zeroChild = newZeroChild;
        int[] newOneChild = new int[capacity];
        System.arraycopy(oneChild, 0, newOneChild, 0, previousCapacity);
        oneChild = newOneChild;
        String[] newValues = new String[capacity];
        System.arraycopy(values, 0, newValues, 0, previousCapacity);
        values = newValues;
    }
    
    String lookup(IpV4Address ip) {
        return this.lookupBits(ip.toLong());
    }
    
    /**
     * Lookup a value the trie using the specified bits.
     * 
     * @param bits being used to lookup value
     * @return value that maps to specified bits
     */
    String lookupBits(long bits) {
        long topBit = TOP_BIT;
        int node = ROOT;
        String best = null;
        
        while (node != NIL) {
            // remember match if found at each step
            if(values[node] != null) {
                best = values[node];
            }
            node = (bits & topBit) != 0 ? oneChild[node] : zeroChild[node];
            topBit >>= 1; // shift mask
        }
        return best;
   }
    
    /**
     * Includes the root, so an empty trie reports 1.
     */
    int getNodeCount() { return this.nodeCount; }
}
